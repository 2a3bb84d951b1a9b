/*
 * Builds and launches a support email and reads the app's version name. sendToSupport does nothing
 * without an activity. Otherwise it fills the body with device, app and user details, taking the
 * user name from AuthManager or falling back to "Trial user", and opens a chooser. If no app can
 * take the intent, a dialog offers to open a new browser tab at an app-store search page instead.
 * getVersionName supplies the version for that body and for RateUsManager's version comparisons,
 * returning an empty string on failure.
 */
package com.dordezo.privatebrowser.app.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SXDevAppInfoManager;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.browser.BrowserTabsManager;
import com.dordezo.privatebrowser.app.util.Constants;

import java.util.Locale;

/**
 * Class for sharing message to support
 */

public final class SharingManager {

    public static void sendToSupport(Activity activity, String subject, String email) {
        if (activity == null) {
            return;
        }
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        // The mailto data limits the chooser to email apps; EXTRA_EMAIL repeats the address for
        // apps that read the extra instead of the URI.
        emailIntent.setData(Uri.parse("mailto:" + email));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        String userName = "Trial user";
        if (AuthManager.getInstance().isLoggedIn() && AuthManager.getInstance().isAuthorized()) {
            userName = AuthManager.getInstance().getUserInfo().getUserName();
        }
        // The leading blank lines leave room for the user to type above the device details.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n" +
                "Device: " + SXDevAppInfoManager.deviceName() + "\n" +
                "Android version: " + Build.VERSION.RELEASE + '\n' +
                "App name: Private Browser\n" +
                "App version: " + getVersionName(activity) + "\n" +
                "User name: " + userName + "\n" +
                "Device language: " + Locale.getDefault().getDisplayLanguage());
        try {
            activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.SEND_EMAIL_WITH)));

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();

            // The Cancel handler does nothing; only Open acts.
            DialogManager.getInstance().showDialog(activity,
                    0,
                    R.string.EMAIL_APPS_NOT_FOUND_ANDROID,
                    R.string.S_CANCEL,
                    R.string.S_OPEN, (dialog, which) -> {
                    },
                    (dialog, which) -> {
                        // Clears the fragment back stack before opening the search page in a new
                        // tab and loading it.
                        PrivateBrowserFragmentManager.getInstance().popBackStack(-1);
                        BrowserTabsManager.getInstance().addNewTab(true, Constants.EMAIL_APP_SEARCH_GOOGLE_PLAY);
                        BrowserTabsManager.getInstance().showWebPage(Constants.EMAIL_APP_SEARCH_GOOGLE_PLAY);
                    });
        }
    }

    public static String getVersionName(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An empty string on failure keeps version comparisons in RateUsManager free of null
        // checks.
        return "";
    }
}
