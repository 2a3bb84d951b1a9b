/*
 * Reports device and app facts through static getters, while a lazily created singleton holds the
 * application context that some getters read. init must be called on that singleton before an
 * uncached deviceID call or any packageName call, because both go through getContext, which
 * returns null until then.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SXDevAppInfoManager {
    private static final String DID_PREF_KEY = "VPNU_DID_PREF_KEY";

    private static SXDevAppInfoManager mInstance;

    private Context context = null;

    private SXDevAppInfoManager() {
    }

    public void init(Context context) {
        // Keeping the application context rather than the passed one means an Activity passed here
        // is not retained.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return this.context;
    }

    public static synchronized SXDevAppInfoManager getInstance() {
        if (mInstance == null) {
            mInstance = new SXDevAppInfoManager();
        }
        return mInstance;
    }

    public static String deviceID() {
        // The ID is cached in preferences. A missing value, or one shorter than three characters,
        // is replaced by ANDROID_ID and saved, so later calls read the stored value.
        String result = KSPreferencesManager.getInstance().getPreference(DID_PREF_KEY);
        if (result == null || result.length() < 3) {
            result = Settings.Secure.getString(getInstance().getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            KSPreferencesManager.getInstance().savePreference(DID_PREF_KEY, result);
        }
        return result;
    }

    public static String deviceName() {
        return Build.MODEL;
    }

    public static String osVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String platform() {
        return "Android";
    }

    public static String packageName() {
        return getInstance().getContext().getPackageName();
    }

    /**
     * For example, manufacturer "acme" with model "X1" gives "Acme X1". Model "acme X1" already
     * starts with the manufacturer, so it also gives "Acme X1" without repeating the name.
     */
    public static String deviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String androidGMT() {
        Date date = Calendar.getInstance().getTime();
        // The Z pattern yields the zone offset, such as +0200, and the English locale keeps its
        // digits in ASCII.
        SimpleDateFormat dateFormat = new SimpleDateFormat("Z", new Locale("en"));
        return dateFormat.format(date);
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

}
