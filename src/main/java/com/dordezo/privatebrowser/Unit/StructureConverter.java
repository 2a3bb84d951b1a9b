/*
 * Converts between string-to-string maps and JSON objects so that a map can be stored as JSON
 * text.
 */
package com.dordezo.privatebrowser.Unit;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StructureConverter {

    public static JSONObject convertMapToJSON(Map<String, String> map) {
        return new JSONObject(map);
    }

    /**
     * Returns null for a null object, as stored preferences that are absent come back as null.
     */
    public static Map<String, String> convertJSONToMap(JSONObject json) {
        if (json == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        // Each value goes through getString, which returns numbers and booleans as their text; a
        // key it rejects is logged and left out, and the remaining keys are still copied.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                map.put(key, json.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }
}
