/*
 * Reads the login and the autologin address from the userinfo object once and keeps them final.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import org.json.JSONObject;

/**
 * The "userinfo" object that the server returns on sign-in: the account's login and the address
 * of its web cabinet, which signs the user in by itself.
 */
public class KSAccountUserInfo {

    private final String userName;
    private final String autologinUrl;

    public KSAccountUserInfo(JSONObject userInfo) {
        // A missing key gives null, not an empty string.
        this.userName = userInfo.optString("login", null);
        this.autologinUrl = userInfo.optString("autologin_url", null);
    }

    public String getUserName() {
        return userName;
    }

    public String getAutologinUrl() {
        return autologinUrl;
    }

    @Override
    public String toString() {
        // Prints only the login, so the autologin address stays out of anything that prints this
        // object.
        return "KSAccountUserInfo " + userName;
    }
}
