/*
 * Holds UI update providers and, when asked, calls onUpdate on each of them on the main thread
 * through a Handler bound to the main looper.
 */
package com.dordezo.privatebrowser.app.util;

import android.os.Handler;

import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.app.interfaces.UIUpdateProvider;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UIUpdateManager {

    private final Set<UIUpdateProvider> providerList =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    private Handler handler;

    private static UIUpdateManager ourInstance = new UIUpdateManager();

    public static UIUpdateManager getInstance() {
        return ourInstance;
    }

    private UIUpdateManager() {
    }

    /**
     * Must run before updateUI, which otherwise has no handler to post to.
     */
    public void init() {
        handler = new Handler(PrivateBrowserApplication.getInstance().
                getApplicationContext().
                getMainLooper());
    }


    /**
     * Providers already subscribed are ignored, since the set holds each once.
     */
    public void subscribe(UIUpdateProvider... array) {
        Collections.addAll(providerList, array);
    }

    public void unsubscribe(UIUpdateProvider uiupdateProvider) {
        providerList.remove(uiupdateProvider);
    }


    public void updateUI() {
        // Every call posts the same runnable, so each call runs one full pass over the providers.
        handler.post(updateRunnable);
    }


    private Runnable updateRunnable = () -> {
        for (UIUpdateProvider provider : providerList) {
            provider.onUpdate();
        }
    };

}
