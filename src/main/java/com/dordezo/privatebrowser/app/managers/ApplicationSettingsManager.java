/*
 * Singleton that reads and writes the app's settings. Salt, flags, the database hash, the last
 * login and JSON arrays go through KSPreferencesManager, while the local security type and bundle
 * hash go to the current user's records through RecordAction. init() must run before
 * clearApplicationCache, because the context is set only there. clearApplicationCache works on a
 * new thread: it deletes the cache directory tree, the WebView databases and the user's hashed
 * database, clears all records and cookies, and then reports to the listener.
 */
package com.dordezo.privatebrowser.app.managers;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.privatebrowser.Database.RecordAction;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.security.local.LocalSecurity;
import com.dordezo.privatebrowser.app.util.HashManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class ApplicationSettingsManager {

    private static final String DB_HASH = "dbhash";
    public static final String LAST_LOGIN_PREF = "sdg-dfdgKdk-PsSAlwiqglsfa-az";
    private static final String SALT = "balergo5gj-4tj-34fjepwdkp4fj-39fj2u1efb-192e8ufbvn";
    private static final String WAS_RUNNING = "qepirng0p3ienvoqingo32i4nx234itn4f";
    private static final String TRIAL_SHOWN = "d7a6dc122e1aa6-4aceaa254284a5-c774";
    private static final String LOCAL_SECURITY = "9875fh-23g9h=0g23rg23d-0fi5";
    private static final String LOCAL_SECURITY_BUNDLE_HASH = "02839hg=2idvn[o2uvbr=9823";

    /**
     * Null until init() is called.
     */
    private Context context;


    private ApplicationSettingsManager() {
    }

    private static ApplicationSettingsManager mInstance;

    /**
     * Lazily creates the instance; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized ApplicationSettingsManager getInstance() {
        if (mInstance == null) {
            mInstance = new ApplicationSettingsManager();
        }
        return mInstance;
    }

    public void init() {
        this.context = PrivateBrowserApplication.getInstance().getApplicationContext();
    }

    public void clearApplicationCache(final AsyncOperationListener<Boolean> pListener) {

        // Each call starts its own thread, and the listener is called on that thread, not on the
        // main thread.
        new Thread(() -> {

            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                try {
                    // Deletes the cache tree without recursion, using this list as a stack with
                    // the last entry handled first. A directory that fails to delete stays on the
                    // stack with its children pushed above it, so they go first and the directory
                    // is retried afterwards, once: a directory that fails again is popped.
                    List<File> files = new ArrayList<>();
                    // Holds directories whose children have already been pushed. For example, with
                    // cache/a holding b.txt: a fails to delete and is expanded, giving [a, b.txt];
                    // b.txt is deleted and popped; then a deletes and is popped.
                    Set<File> expanded = new HashSet<>();
                    Collections.addAll(files, dir.listFiles());
                    while (files.size() > 0) {
                        File file = files.get(files.size() - 1);
                        if (file.isDirectory()) {
                            // The delete is tried first. The entry is popped if the delete
                            // succeeds, or if it fails on a directory that was already expanded.
                            if (!file.delete() && expanded.add(file)) {
                                File[] dirChildren = file.listFiles();
                                if (dirChildren.length != 0) {
                                    for (File child : dirChildren) {
                                        files.add(child);
                                    }
                                }
                            } else {
                                files.remove(files.size() - 1);
                            }
                        } else {
                            file.delete();
                            files.remove(files.size() - 1);
                        }
                    }
                } catch (Exception pE) {
                    pE.printStackTrace();
                }
            }
            context.deleteDatabase("webview.db");
            context.deleteDatabase("webviewCache.db");
            // The user's database file is named after the stored hash.
            context.deleteDatabase(getDBHash() + ".db");
            RecordAction.getInstance().clearAll();
            // Creates the sync manager before using CookieManager, as older Android releases
            // require.
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();

            if (pListener != null) {
                // Always reports true, even if the cache walk threw.
                pListener.onCompleted(true);
            }
        }).start();
    }

    /**
     * Matches the stored string against each type's name hash, and the first match wins. A missing
     * value or no match gives NONE.
     */
    public LocalSecurity.SecurityType getLocalSecurityType() {

        String securityString = getFromCurrentUsersDB(LOCAL_SECURITY);
        LocalSecurity.SecurityType securityType = LocalSecurity.SecurityType.NONE;

        if (securityString != null) {

            for (LocalSecurity.SecurityType type : LocalSecurity.SecurityType.values()) {

                if (type.getNameHash().equals(securityString)) {
                    securityType = type;
                    break;
                }
            }
        }

        return securityType;
    }

    public void setLocalSecurity(LocalSecurity.SecurityType type) {
        // Stores the type's hash rather than its name, which is why reading it back means matching
        // hashes.
        writeToCurrentUsersDB(LOCAL_SECURITY, type.getNameHash());
    }

    public void setLocalBundleHash(String hash) {
        writeToCurrentUsersDB(LOCAL_SECURITY_BUNDLE_HASH, hash);
    }

    public String getLocalSecurityHash() {
        return getFromCurrentUsersDB(LOCAL_SECURITY_BUNDLE_HASH);
    }

    public String getSalt() {
        return KSPreferencesManager.getInstance().getPreference(SALT);
    }

    public void setSalt(String salt) {
        KSPreferencesManager.getInstance().savePreference(SALT, salt);
    }

    public void setLaunched(boolean launched) {
        KSPreferencesManager.getInstance().saveBooleanPreference("lnch", launched);
    }

    public boolean wasLaunched() {
        return KSPreferencesManager.getInstance().getBooleanPreference("lnch");
    }

    /**
     * Writes under the WAS_RUNNING key, which tipsShown() reads back.
     */
    public void setTipsShown(boolean wasRunning) {
        KSPreferencesManager.getInstance().saveBooleanPreference(WAS_RUNNING, wasRunning);
    }

    public void setTrialShown(boolean wasRunning) {
        KSPreferencesManager.getInstance().saveBooleanPreference(TRIAL_SHOWN, wasRunning);
    }

    public boolean isTrialShown() {
        return KSPreferencesManager.getInstance().getBooleanPreference(TRIAL_SHOWN);
    }

    /**
     * Stores the MD5 of the argument, so getDBHash() returns MD5(hash), not the value passed in.
     */
    public void setDBHash(String hash) {
        KSPreferencesManager.getInstance().savePreference(DB_HASH, HashManager.MD5(hash));
    }

    public String getDBHash() {
        return KSPreferencesManager.getInstance().getPreference(DB_HASH);
    }

    public boolean tipsShown() {
        return KSPreferencesManager.getInstance().getBooleanPreference(WAS_RUNNING);
    }

    /**
     * Values are stored in the current user's database through RecordAction.
     */
    public void writeToCurrentUsersDB(String key, String value) {
        RecordAction.getInstance().setValue(key, value);
    }

    public String getFromCurrentUsersDB(String key) {
        return RecordAction.getInstance().getValue(key);
    }

    public void removeFromCurrentUsersDB(String key) {
        RecordAction.getInstance().removeValue(key);
    }


    /**
     * Returns null when the value is missing, empty or not a valid JSON array. Uses the
     * multi-process read that matches saveJSONArrayPreference.
     */
    public JSONArray getJSONArrayPreference(String key) {
        String prefString = KSPreferencesManager.getInstance().getPreferenceMultiProcess(key);
        JSONArray jsonArray = null;

        if (prefString != null && !prefString.isEmpty()) {
            try {
                jsonArray = new JSONArray(prefString);
            } catch (JSONException pE) {
                jsonArray = null;
                LogUtil.e("prefs", "Can not get JSON Array preference! " + key + ", " + pE.getMessage());
                pE.printStackTrace();
            }
        }

        return jsonArray;
    }

    public String getLastLogin() {
        return KSPreferencesManager.getInstance().getPreference(LAST_LOGIN_PREF);
    }

    public void saveLastLogin(String login) {
        KSPreferencesManager.getInstance().savePreference(LAST_LOGIN_PREF, login);
    }

    /**
     * The array must be non-null. It is stored as its JSON text through the multi-process
     * preference.
     */
    public void saveJSONArrayPreference(String key, JSONArray jsonArray) {
        String jsonString = jsonArray.toString();
        KSPreferencesManager.getInstance().savePreferenceMultiProcess(key, jsonString);
    }
}
