/*
 * Keeps two sales-banner values in the default shared preferences: whether a new banner exists,
 * and the last viewed banner URL. The static accessors read and write them directly. Changing the
 * flag or clearing both values also notifies, on the UI thread, the listeners registered on the
 * singleton, passing the current flag. Setting the URL notifies no one.
 */
package com.dordezo.privatebrowser.app.util;

import android.preference.PreferenceManager;

import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.Unit.UIThreadHelper;
import com.dordezo.privatebrowser.app.interfaces.SalesBannerStateChanged;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SalesBannerManager {

    private final static String NEW_BANNER_EXIST = "NEW_BANNER_EXIST";
    private final static String LAST_VIEWED_BANNER_URL = "LAST_VIEWED_BANNER_URL";

    private static SalesBannerManager salesBannerManager;
    private static final Object syncObject = new Object();

    /**
     * Backed by a ConcurrentHashMap, so listeners can be added or removed while a notification
     * loops over them; null listeners are rejected.
     */
    private Set<SalesBannerStateChanged> mListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<SalesBannerStateChanged, Boolean>());

    public static SalesBannerManager getInstance(){
        if (salesBannerManager == null) {
            synchronized (syncObject) {
                if (salesBannerManager == null) {
                    salesBannerManager = new SalesBannerManager();
                }
            }
        }
        return salesBannerManager;
    }

    public static boolean isNewBannerExist() {
        // Defaults to false when the flag has never been written or after clear.
        return PreferenceManager.getDefaultSharedPreferences(PrivateBrowserApplication.getInstance())
                .getBoolean(NEW_BANNER_EXIST, false);
    }

    public static void setNewBannerExist(boolean flag) {
        PreferenceManager.getDefaultSharedPreferences(PrivateBrowserApplication.getInstance())
                .edit()
                .putBoolean(NEW_BANNER_EXIST, flag)
                .commit();
        getInstance().notifyListeners();
    }

    public static String getLastViewedBannerUrl(){
        return PreferenceManager.getDefaultSharedPreferences(PrivateBrowserApplication.getInstance())
                .getString(LAST_VIEWED_BANNER_URL, null);
    }

    public static void setLastViewedBannerUrl(String url){
        PreferenceManager.getDefaultSharedPreferences(PrivateBrowserApplication.getInstance())
                .edit()
                .putString(LAST_VIEWED_BANNER_URL, url)
                .commit();
    }

    public static void clear(){
        PreferenceManager.getDefaultSharedPreferences(PrivateBrowserApplication.getInstance())
                .edit()
                .remove(NEW_BANNER_EXIST)
                .remove(LAST_VIEWED_BANNER_URL)
                .commit();
        getInstance().notifyListeners();
    }



    public void addListener(SalesBannerStateChanged stateChanged) {
        if (mListeners.contains(stateChanged)) return;
        mListeners.add(stateChanged);
    }

    public void removeListener(SalesBannerStateChanged stateChanged) {
        mListeners.remove(stateChanged);
    }


    public void notifyListeners(){
        UIThreadHelper.runOnUIThread(PrivateBrowserApplication.getInstance(), () -> {
                    for (SalesBannerStateChanged stateChanged : mListeners) {
                        // The flag is read when the runnable runs on the UI thread, not when
                        // notify was called, so several quick changes can each deliver only the
                        // latest value.
                        stateChanged.OnNewBannerExistChanged(isNewBannerExist());
                    }
        });
    }

}
