/*
 * Opens the rate-us screen from a notification. When the launch extras carry a push identifier, it
 * fires that notification through NotificationCollector and clears the pending rate-us
 * notification id, then shows the layout.
 */
package com.dordezo.privatebrowser.app.activity;

import android.os.Bundle;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.managers.RateUsManager;
import com.dordezo.privatebrowser.app.services.google.cloud.NotificationCollector;

public class RateUsActivity extends AbstractActivity {

    public static final String PUSH_IDENTIFIER = "PUSH_IDENTIFIER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get push id and pass it to push manager
        Bundle intentBundle = this.getIntent().getExtras();
        if (intentBundle.containsKey(PUSH_IDENTIFIER)) {
            String pushID = intentBundle.getString(PUSH_IDENTIFIER);

            NotificationCollector notificationCollector = NotificationCollector.getInstance();
            // The collector is initialized here only when it has no context yet, so that
            // fireNotification below has one to work with.
            if (notificationCollector.getContext() == null) {
                notificationCollector.init();
            }

            notificationCollector.fireNotification(pushID, false);
            try {
                RateUsManager.clearNotShownYetNotificationID();
            } catch (NullPointerException npe) {
                // preferences manager not initialized yet, init it and retry
                KSPreferencesManager.getInstance().init(getApplicationContext());
                RateUsManager.clearNotShownYetNotificationID();
            }
        }

        setContentView(R.layout.activity_rate_us);
    }
}
