/*
 * Wraps Firebase Remote Config. reloadConfig starts a fetch and then activates fetched values,
 * logging and swallowing any exception. getWelcomeOnBoardPurchaseId reads the "welcome_purchase"
 * value as a JSON string and returns its "id" field.
 */
package com.dordezo.privatebrowser.app.managers;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dordezo.privatebrowser.Unit.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigManager {
    private static final String LOG_TAG = RemoteConfigManager.class.getSimpleName();

    public static void reloadConfig() {
        LogUtil.v(LOG_TAG, "reloadConfig");

        try {
            FirebaseRemoteConfig.getInstance().fetch();
            // fetch only starts an asynchronous task, so this activates values from a fetch that
            // has already completed, not necessarily the one just started.
            boolean activated = FirebaseRemoteConfig.getInstance().activateFetched();
            LogUtil.v(LOG_TAG, "reloadConfig activateFetched " + activated);
        } catch (Exception e) {
            LogUtil.v(LOG_TAG, "reloadConfig " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static String getWelcomeOnBoardPurchaseId() {
        String id = null;

        String welcomePurchaseName = "welcome_purchase";
        String jsonPurchaseInfo = FirebaseRemoteConfig.getInstance().getString(welcomePurchaseName);

        LogUtil.v(LOG_TAG, "getWelcomeOnBoardPurchaseId = " + jsonPurchaseInfo);

        // Returns null for an empty value, JSON without "id", or malformed JSON; e.g. {"id":"abc"}
        // yields "abc".
        if (jsonPurchaseInfo != null && !jsonPurchaseInfo.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(jsonPurchaseInfo);

                if (jsonObject.has("id")) {

                    return jsonObject.getString("id");

                } else {
                    return id;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return id;
    }
}
