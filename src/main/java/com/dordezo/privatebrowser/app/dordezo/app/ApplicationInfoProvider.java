/*
 * A lazily created singleton holds the application Context, and static helpers report device, OS,
 * app and time-zone details. init must run before any helper that reads the Context (getColor,
 * deviceID, appVersion and pakageName), because context stays null until then. The other helpers
 * read Build fields or the clock directly and need no setup.
 */
package com.dordezo.privatebrowser.app.dordezo.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.dordezo.privatebrowser.PrivateBrowserApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * <p>The class provides some information about application.</p>
 */
public class ApplicationInfoProvider {

    private final static String LOG_TAG = ApplicationInfoProvider.class.getSimpleName();
    private static ApplicationInfoProvider mInstance = null;
    /**
     * init sets this to the application-wide Context rather than an Activity, so keeping it in a
     * singleton does not hold on to a screen.
     */
    private Context context = null;

    private ApplicationInfoProvider() { }

    public void init() {
        context = PrivateBrowserApplication.getInstance().getApplicationContext();
    }

    public int getColor(int id) {
        return ContextCompat.getColor(context, id);
    }

    public Context getContext() {
        return context;
    }

    /**
     * The method is synchronized so that two threads calling it first at the same moment cannot
     * create two instances. It does not call init; that remains a separate step.
     */
    public static synchronized ApplicationInfoProvider getInstance() {
        if (null == mInstance) {
            mInstance = new ApplicationInfoProvider();
        }
        return mInstance;
    }

    /**
     * <p>Retrieve device ID.</p>
     * @return device ID
     */
    public static String deviceID() {
        return Settings.Secure.getString(getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * <p>Retrieve device name.</p>
     * @return device name
     */
    public static String deviceName() {
        return Build.MODEL;
    }

    /**
     * <p>Retrieve Android version name.</p>
     * @return Android version name
     */
    public static String OsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * <p>Retrieve application version name.</p>
     * @return application version name
     */
    public static String appVersion() {
        Context context = getInstance().getContext();
        PackageManager pm = context.getPackageManager();
        PackageInfo pInfo = null;
        try {
            // Flag 0 asks only for the basic package info, which already includes versionName.
            pInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pInfo.versionName;
    }

    /**
     * <p>Retrieve application package name.</p>
     * @return application package name
     */
    public static String pakageName() {
        return getInstance().getContext().getPackageName();
    }

    /**
     * <p>Retrieve device model.</p>
     * @return device model
     */
    public static String deviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already begins with the manufacturer, the maker is not repeated. For
        // example, manufacturer "Google" with model "Google Pixel" gives "Google Pixel", while
        // "samsung" with "SM-G991B" gives "Samsung SM-G991B". The check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String androidGMT() {
        Date date = Calendar.getInstance().getTime();
        // Pattern "Z" formats the current zone offset as sign, hours and minutes, for example
        // "+0300". The English locale keeps the digits Latin on every device.
        DateFormat df = new SimpleDateFormat("Z", new Locale("en"));
        return df.format(date);
    }

    /**
     * Only the first character is uppercased and the rest is left as it is; null or empty input
     * gives an empty string.
     */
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

    public static String platform() {
        return "Android";
    }
}
