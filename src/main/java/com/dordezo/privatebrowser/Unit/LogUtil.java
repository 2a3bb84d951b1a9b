/*
 * Forwards each log level unchanged to the SDK's Log, so the SDK's on/off setting also governs the
 * app's own log output.
 */
package com.dordezo.privatebrowser.Unit;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;

/**
 * The app's logging calls. They go through the SDK's Log, which is switched off by default.
 */
public class LogUtil {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void wtf(String tag, String msg) {
        Log.wtf(tag, msg);
    }
}
