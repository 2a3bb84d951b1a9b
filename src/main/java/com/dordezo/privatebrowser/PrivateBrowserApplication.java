/*
 * Keeps the single Application object available for static access. At process start it initialises
 * the shared preference store, the notification manager and the background job system, and it also
 * offers helpers that write screen views and events to the log.
 */
package com.dordezo.privatebrowser;

import android.app.Application;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.services.google.cloud.PBNotificationManager;
import com.dordezo.privatebrowser.app.util.PrivateBrowserJobCreator;
import com.evernote.android.job.JobManager;

/**
 * The process-wide set-up that every screen, service and job relies on.
 */
public class PrivateBrowserApplication extends Application {
    private static final String LOG_TAG = PrivateBrowserApplication.class.getSimpleName();

    private static PrivateBrowserApplication instance;

    /**
     * Null until onCreate has run.
     */
    public static PrivateBrowserApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the init calls, so anything run during them, and every later caller, finds
        // getInstance non-null.
        instance = this;
        KSPreferencesManager.getInstance().init(this);
        PBNotificationManager.getInstance().init(this);
        // android-job needs its manager created in Application.onCreate, so that jobs scheduled
        // earlier find this creator when the process restarts.
        JobManager.create(this).addJobCreator(new PrivateBrowserJobCreator());
    }

    /**
     * Analytics has no service here: events are only logged.
     */
    public void trackEvent(String category, String action) {
        LogUtil.i(LOG_TAG, "event " + category + ": " + action);
    }

    public void trackScreenView(String screenName) {
        LogUtil.i(LOG_TAG, "screen " + screenName);
    }
}
