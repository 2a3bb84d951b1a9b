/*
 * Immutable point, built either from two numbers or from a JSON object.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import org.json.JSONObject;

/**
 * A point on the map. In server answers it is given by the keys "longitude" and "latitude" of an
 * object; absent keys read as 0.
 */
public class KSLocationCoordinate2D {

    private final double longitude;
    private final double latitude;

    /**
     * Arguments are longitude first, then latitude.
     */
    public KSLocationCoordinate2D(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public KSLocationCoordinate2D(JSONObject jsonObject) {
        this.longitude = jsonObject.optDouble("longitude", 0);
        this.latitude = jsonObject.optDouble("latitude", 0);
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    @Override
    public String toString() {
        // Longitude comes first: longitude 30.5 with latitude 50.4 prints as "30.5, 50.4".
        return longitude + ", " + latitude;
    }
}
