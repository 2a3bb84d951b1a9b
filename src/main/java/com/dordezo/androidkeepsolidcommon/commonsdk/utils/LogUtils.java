/*
 * Formats JSON object text so it is readable in log output.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtils {

    /**
     * JSON text indented for a log line; any other text is returned as it is.
     */
    public static String prepareJson(String json) {
        try {
            // Uses a two-space indent; a JSON array is not an object, so it fails to parse and
            // comes back unchanged.
            return new JSONObject(json).toString(2);
        } catch (JSONException | NullPointerException e) {
            return json;
        }
    }
}
