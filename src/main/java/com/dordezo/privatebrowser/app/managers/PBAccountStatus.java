/*
 * Holds the account and VPN connection details that the app displays, and fills them from a
 * KSAccountStatus through update. Several setters keep the previous value when given empty or
 * placeholder input, so a field changes only when a usable value arrives. When KSAsyncFacade
 * reports a current server, update also fills a missing server IP and may push the chosen location
 * back to that server.
 */
package com.dordezo.privatebrowser.app.managers;

import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountStatus;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSLocationCoordinate2D;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.util.DateConverter;

public class PBAccountStatus {
    private static final String LOG_TAG = PBAccountStatus.class.getSimpleName();

    private String realIP;
    private String serverIP;
    private String serverRegionDescription;
    private String expiredDate;

    private boolean isUseOptimal;
    private boolean isTrial;

    private KSLocationCoordinate2D realLocation;
    private KSLocationCoordinate2D vpnServerLocation;


    public String getRealIP() {
        return realIP;
    }

    public void setRealIP(String realIP) {
        // The comparison is case-insensitive, so "Unknown" or an empty string leaves the earlier
        // real IP in place.
        if (!TextUtils.isEmpty(realIP) && !realIP.toLowerCase().equals("unknown")) {
            this.realIP = realIP;
        }
    }

    /**
     * Copies the server fields from the status, with the expiry stored as the decimal text of its
     * long value; the real IP and real location are not touched here.
     */
    public void update(KSAccountStatus status) {
        setServerIP(status.getServerIP());
        setServerRegionDescription(status.getVpnRegionDescription());
        setExpiredDate(Long.toString(status.getExpiredDate()));
        this.isTrial = status.isTrialPeriod();
        this.isUseOptimal = status.isUseOptimal();

        if (KSAsyncFacade.getInstance().getCurrentServer() != null) {
            // Falls back to the status's real IP when the server IP came back empty.
            if (serverIP == null || serverIP.isEmpty()) {
                setServerIP(status.getRealIP());
            }

            // For the "default" region, virtual coordinates are preferred. When they are null or
            // (0,0) the setter ignores them and the plain coordinates are tried; if both are
            // rejected, the previous location is kept and sent to the server.
            if (KSAsyncFacade.getInstance().getCurrentServer().getRegion().equals("default")) {
                setVpnServerLocation(status.getVirtualCoordinates());

                if (getVpnServerLocation() == null) {
                    setVpnServerLocation(status.getCoordinates());
                }

                KSAsyncFacade.getInstance().getCurrentServer().setLocation(getVpnServerLocation());
            }
        }
    }

    public boolean isUseOptimal() {
        return isUseOptimal;
    }

    public void setUseOptimal(boolean useOptimal) {
        isUseOptimal = useOptimal;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    /**
     * Returns localized fetching text instead of null or empty, so callers can display the value
     * directly.
     */
    public String getServerIP() {
        if(!TextUtils.isEmpty(serverIP)) {
            return serverIP;
        }

        return PrivateBrowserApplication.getInstance().getApplicationContext().getString(R.string.S_FETCHING);
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public String getServerRegionDescription() {
        return serverRegionDescription;
    }

    public void setServerRegionDescription(String serverRegionDescription) {
        if (serverRegionDescription != null) {
            this.serverRegionDescription = serverRegionDescription;
        }
    }

    public KSLocationCoordinate2D getRealLocation() {
        return realLocation;
    }

    public void setRealLocation(KSLocationCoordinate2D realLocation) {
        // Rejects null and the exact point (0,0); a point at latitude 0 and longitude 30 is still
        // accepted.
        if (realLocation != null && (realLocation.getLatitude() != 0 || realLocation.getLongitude() != 0)) {
            this.realLocation = realLocation;
        }
    }

    public KSLocationCoordinate2D getVpnServerLocation() {
        return vpnServerLocation;
    }

    public void setVpnServerLocation(KSLocationCoordinate2D vpnServerLocation) {
        if (vpnServerLocation != null && (vpnServerLocation.getLatitude() != 0 || vpnServerLocation.getLongitude() != 0)) {
            this.vpnServerLocation = vpnServerLocation;
        }
    }

    /**
     * True when DateConverter.yearBetween on the stored expiry text returns more than 50.
     */
    public boolean isLifeTime() {
        return DateConverter.yearBetween(getExpiredDate()) > 50;
    }

    public boolean isTrial() {
        return isTrial;
    }
}
