package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Fabric Crashlytics (crash reporting, a service that is not served): the reports
 * that the app sends go to the log instead.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }
}
