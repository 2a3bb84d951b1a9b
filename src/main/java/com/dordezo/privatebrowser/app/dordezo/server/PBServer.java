/*
 * Describes one server entry parsed from a JSON object: display texts, a priority, an icon URL or
 * resource id, and a location. Missing name, description, region or domain default to "Unknown", a
 * missing priority to 0 and missing coordinates to 0. Equality and hashing use only domain and
 * region through toString, while isSame compares descriptions instead. The location is held as an
 * inner Coordinate2D and converted to and from KSLocationCoordinate2D at the accessors.
 */
package com.dordezo.privatebrowser.app.dordezo.server;

import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSLocationCoordinate2D;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PBServer implements Serializable {
    private String domain;
    private String iconUrl;
    private String region;
    private String description;
    private String name;
    private Coordinate2D location;
    private int priority;
    /**
     * The JSON is never read for this field; it stays 0 until setIconResId is called, and copy
     * carries it over.
     */
    private int iconResId;

    public PBServer(String domain, String iconUrl, String region, String description, String name, Coordinate2D location, int priority) {
        this.domain = domain;
        this.iconUrl = iconUrl;
        this.region = region;
        this.description = description;
        this.name = name;
        this.location = location;
        this.priority = priority;
    }

    public PBServer(JSONObject serverObject) throws JSONException {

        // Longitude and latitude are read from this same server object, not from a nested one.
        this.location = new Coordinate2D(serverObject);
        this.name = serverObject.has("name") ? serverObject.getString("name") : "Unknown";
        this.description = serverObject.has("description") ? serverObject.getString("description") : "Unknown";
        this.region = serverObject.has("region") ? serverObject.getString("region") : "Unknown";
        this.domain = serverObject.has("domain") ? serverObject.getString("domain") : "Unknown";
        this.priority = serverObject.has("priority") ? serverObject.getInt("priority") : 0;
        String iconPathKey = null;
        // Icon keys are tried in a fixed order, 2x before 1x and http before https within each
        // size, and the first key present wins. With none present the icon URL stays null. Unlike
        // extractIconPath, the URL is stored unchanged.
        if (serverObject.has("flag_http_2x")) {
            iconPathKey = "flag_http_2x";
        } else if (serverObject.has("flag_https_2x")) {
            iconPathKey = "flag_https_2x";
        } else if (serverObject.has("flag_http_1x")) {
            iconPathKey = "flag_http_1x";
        } else if (serverObject.has("flag_https_1x")) {
            iconPathKey = "flag_https_1x";
        }

        this.iconUrl = null;
        if (iconPathKey != null) {
            this.iconUrl = serverObject.getString(iconPathKey);
        }
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A new KSLocationCoordinate2D is built on each call from the stored doubles, so changing the
     * returned object leaves this server untouched. Without a location it returns null.
     */
    public KSLocationCoordinate2D getLocation() {
        return location != null ? new KSLocationCoordinate2D(location.longitude, location.latitude) : null;
    }

    public void setLocation(KSLocationCoordinate2D location) {
        if (location == null) {
            this.location = null;
        } else {
            // The values are copied into a fresh Coordinate2D instead of keeping a reference to
            // the caller's object.
            this.location = new Coordinate2D(location.getLongitude(), location.getLatitude());
        }
    }

    @Override
    public boolean equals(Object server) {
        // Equality agrees with hashCode: only domain and region count, through the "Server <domain>
        // at <region>" string. Name, description, priority and icon are ignored.
        return server instanceof PBServer && server.toString().equals(this.toString());
    }

    /**
     * This is a looser match than equals: two servers count as the same when their descriptions
     * are equal, whatever their domain or region.
     */
    public boolean isSame(Object server) {
        return server instanceof PBServer && ((PBServer)server).getDescription().equals(this.getDescription());
    }

    @Override
    public String toString() {
        return "Server " + this.domain + " at " + this.region;
    }

    public PBServer copy() {
        // iconResId is set in a separate step because this constructor has no parameter for it.
        PBServer server = new PBServer(this.domain, this.iconUrl, this.region, this.description, this.name, this.location, this.priority);
        server.setIconResId(this.iconResId);
        return server;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * This is an inner, non-static class, so each instance keeps a reference to its enclosing
     * PBServer. Serializing a Coordinate2D therefore also serializes that server.
     */
    public class Coordinate2D implements Serializable {
        private double longitude;
        private double latitude;

        public Coordinate2D(double longitude, double latitude) {
            this.longitude = longitude;
            this.latitude = latitude;
        }

        public Coordinate2D(JSONObject jsonObject) {
            // A value that is not a number makes getDouble throw. The exception is printed and
            // swallowed, and any field not yet assigned stays 0.
            try {
                this.longitude = jsonObject.has("longitude") ? jsonObject.getDouble("longitude") : 0;
                this.latitude = jsonObject.has("latitude") ? jsonObject.getDouble("latitude") : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The coordinates are written as flat keys, the same two keys the JSON constructor reads.
         */
        public void appendToJson(JSONObject jsonObject) throws JSONException {
            jsonObject.put("longitude", this.longitude);
            jsonObject.put("latitude", this.latitude);
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        @Override
        public String toString() {
            return longitude + ", " + latitude;
        }
    }

    /**
     * The icon key is chosen in the same order as the constructor. Then every occurrence of
     * "large", or failing that of "small", is replaced with "XXHDPI", for example
     * "icons/large/x.png" becomes "icons/XXHDPI/x.png". "large" is checked first, so a URL
     * containing both words has only "large" replaced.
     */
    public static String extractIconPath(JSONObject serverObject) throws JSONException {
        String iconPathKey = null;
        if (serverObject.has("flag_http_2x")) {
            iconPathKey = "flag_http_2x";
        } else if (serverObject.has("flag_https_2x")) {
            iconPathKey = "flag_https_2x";
        } else if (serverObject.has("flag_http_1x")) {
            iconPathKey = "flag_http_1x";
        } else if (serverObject.has("flag_https_1x")) {
            iconPathKey = "flag_https_1x";
        }

        String iconUrl = null;
        if (iconPathKey != null) {
            iconUrl = serverObject.getString(iconPathKey);
        }

        if (iconUrl != null) {
            if (iconUrl.contains("large")) {
                iconUrl = iconUrl.replace("large", "XXHDPI");
            } else if (iconUrl.contains("small")) {
                iconUrl = iconUrl.replace("small", "XXHDPI");
            }
        }
        return iconUrl;
    }
}
