/*
 * Scheduled job that raises a rate-us prompt. When run, it records PUSH_ID with RateUsManager as a
 * not-yet-shown notification. It then broadcasts a push-received intent carrying the title and
 * message, and posts a notification whose tap opens RateUsActivity.
 */
package com.dordezo.privatebrowser.app.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.evernote.android.job.Job;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.activity.RateUsActivity;
import com.dordezo.privatebrowser.app.managers.RateUsManager;
import com.dordezo.privatebrowser.app.services.google.cloud.KPFcmListenerService;
import com.dordezo.privatebrowser.app.services.google.cloud.PBNotificationManager;

public class RateUsNotifyJob extends Job {

    /**
     * Used as the saved ID, the push identifier extra and the notification ID, so all three refer
     * to the same notification.
     */
    public static final int PUSH_ID = 42664266;
    public static final String TAG = "job_rate_us_notify_tag";

    @Override
    protected Result onRunJob(Params params) {
        LogUtil.d(TAG, "Job is running!");

        sendSelfNotification();

        // Success is returned whenever sending finishes without throwing.
        return Result.SUCCESS;
    }

    public void sendSelfNotification(){
        String aTitle = getContext().getResources().getString(R.string.app_name);
        String aMessage = getContext().getResources().getString(R.string.S_RATE_US_LIKE_APP);

        try {
            RateUsManager.saveNotShownYetNotificationID(PUSH_ID);
        } catch (NullPointerException e){
            KSPreferencesManager.getInstance().init(getContext());
            RateUsManager.saveNotShownYetNotificationID(PUSH_ID);
        }

        Intent intent = new Intent(KPFcmListenerService.PUSH_RECEIVED);
        intent.putExtra(KPFcmListenerService.PUSH_KEYS.MESSAGE.toString(), aMessage);
        intent.putExtra(KPFcmListenerService.PUSH_KEYS.TITLE.toString(), aTitle);
        // HTML is sent empty, so receivers get only the title and message.
        intent.putExtra(KPFcmListenerService.PUSH_KEYS.HTML.toString(), "");
        intent.putExtra(KPFcmListenerService.PUSH_KEYS.PUSH_IDENTIFIER.toString(), String.format("%d", PUSH_ID));

        getContext().sendBroadcast(intent);

        intent = new Intent(getContext(), RateUsActivity.class);

        // NEW_TASK lets the activity start from the non-activity job context; CLEAR_TASK empties
        // that task first, and NO_HISTORY keeps RateUsActivity off the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        intent.putExtra("PUSH_IDENTIFIER", String.format("%d", PUSH_ID));

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
        // its extras with these.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(getContext(),
                        0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = PBNotificationManager.getInstance().getNotification(aTitle, aMessage, pendingIntent, PBNotificationManager.RATE_US_CHANNEL_ID);

        PBNotificationManager.getInstance().send(PUSH_ID, n);
    }
}
