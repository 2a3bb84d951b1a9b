/*
 * Holds the three endpoint URLs (auth, API, simplex) chosen by the rotator and converts them to
 * and from a JSONObject so they can be stored. Any field may be null, and isEmptyResults tells
 * callers whether all three are usable.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.transport.entities;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlRotatorResults {

    private String authUrl;
    private String apiUrl;
    private String simplexUrl;

    public UrlRotatorResults(String authUrl, String apiUrl, String simplexUrl) {
        this.authUrl = authUrl;
        this.apiUrl = apiUrl;
        this.simplexUrl = simplexUrl;
    }

    /**
     * A null object leaves all three fields null. A missing key also gives null, because null is
     * the optString fallback.
     */
    public UrlRotatorResults(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        authUrl = jsonObject.optString("authUrl", null);
        apiUrl = jsonObject.optString("apiUrl", null);
        simplexUrl = jsonObject.optString("simplexUrl", null);
    }

    /**
     * org.json drops a key whose value is null, so null fields are left out here and come back as
     * null through the JSON constructor.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("authUrl", authUrl);
        jsonObject.put("apiUrl", apiUrl);
        jsonObject.put("simplexUrl", simplexUrl);

        return jsonObject;
    }

    public String getUrlByType(UrlType type) {

        String result = null;

        // Switching on a null type throws NullPointerException before any case runs.
        switch (type) {
            case AUTH:
                result = authUrl;
                break;
            case API:
                result = apiUrl;
                break;
            case SIMPLEX:
                result = simplexUrl;
                break;
            default:
                result = null;
                break;
        }

        return result;
    }

    /**
     * True when any one URL is null or empty, not only when all are, so a result with just two
     * URLs counts as empty.
     */
    public boolean isEmptyResults() {
        return TextUtils.isEmpty(authUrl) || TextUtils.isEmpty(apiUrl) || TextUtils.isEmpty(simplexUrl);
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getSimplexUrl() {
        return simplexUrl;
    }

    public void setSimplexUrl(String simplexUrl) {
        this.simplexUrl = simplexUrl;
    }
}
