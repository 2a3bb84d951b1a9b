/*
 * Reads its fields once from the "account" JSON object and keeps them final. Missing keys never
 * throw: strings read as null, numbers as 0 and flags as false.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import org.json.JSONObject;

/**
 * The "account" object of the account status answer: subscription expiry (unix seconds), trial
 * flag, the address the server sees and the protection server in use, with their coordinates.
 */
public class KSAccountStatus {

    private final String serverIP;
    private final String vpnRegionDescription;
    private final long expiredDate;
    private final boolean trialPeriod;
    private final boolean useOptimal;
    private final String realIP;
    private final KSLocationCoordinate2D coordinates;
    private final KSLocationCoordinate2D virtualCoordinates;

    public KSAccountStatus(JSONObject account) {
        serverIP = account.optString("server_ip", null);
        vpnRegionDescription = account.optString("vpn_region_description", null);
        // A missing expired_date reads 0, which as unix seconds is the start of the epoch.
        expiredDate = account.optLong("expired_date", 0);
        trialPeriod = account.optBoolean("trial_period", false);
        useOptimal = account.optBoolean("use_optimal", false);
        realIP = account.optString("ip_address", null);
        // The real coordinates come from keys directly on the account object, so absent keys give
        // the point 0, 0 rather than null.
        coordinates = new KSLocationCoordinate2D(account);

        JSONObject virtual = account.optJSONObject("virtual_coordinates");
        // The virtual coordinates, by contrast, are null when the nested object is missing.
        virtualCoordinates = virtual != null ? new KSLocationCoordinate2D(virtual) : null;
    }

    public String getServerIP() {
        return serverIP;
    }

    public String getVpnRegionDescription() {
        return vpnRegionDescription;
    }

    public long getExpiredDate() {
        return expiredDate;
    }

    public boolean isTrialPeriod() {
        return trialPeriod;
    }

    /**
     * True when the account may use the optimal server without a subscription.
     */
    public boolean isUseOptimal() {
        return useOptimal;
    }

    public String getRealIP() {
        return realIP;
    }

    public KSLocationCoordinate2D getCoordinates() {
        return coordinates;
    }

    public KSLocationCoordinate2D getVirtualCoordinates() {
        return virtualCoordinates;
    }
}
