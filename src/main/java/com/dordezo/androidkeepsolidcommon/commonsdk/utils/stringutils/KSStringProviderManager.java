/*
 * Lazily creates one shared manager whose provider looks up the application label each time it is
 * asked.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.stringutils;

import android.content.Context;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SXDevAppInfoManager;

/**
 * Holds the string provider used by StringUtils. The provider answers from the application that
 * SXDevAppInfoManager was initialised with: the project name is the application's label.
 */
public class KSStringProviderManager {

    private static KSStringProviderManager instance;

    // PROJECT_NAME is the only key.
    private final KSStringProvider stringProvider = key -> {
        // The context must already be set in SXDevAppInfoManager because it is used at once; the
        // label is read anew on every call and is not cached.
        Context context = SXDevAppInfoManager.getInstance().getContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    };

    private KSStringProviderManager() {
    }

    /**
     * synchronized, so two threads cannot create two instances.
     */
    public static synchronized KSStringProviderManager getInstance() {
        if (instance == null) {
            instance = new KSStringProviderManager();
        }
        return instance;
    }

    public KSStringProvider getStringProvider() {
        return stringProvider;
    }
}
