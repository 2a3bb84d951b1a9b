/*
 * Receives Firebase Cloud Messaging pushes and registration tokens. For a logged-in user, each
 * push's data map is read for message, title, HTML body and a numeric id. That data is broadcast
 * inside the app under PUSH_RECEIVED, where NotificationsProxy picks it up for
 * NotificationCollector. It is also posted as a system notification through PBNotificationManager,
 * whose tap opens either the HTML viewer or the rate-us screen. One integer identifier serves as
 * the notification id, the pending intent's request code and the broadcast's PUSH_IDENTIFIER, so
 * all three match for later cancelling. A new token is saved locally and then sent to the server.
 */
package com.dordezo.privatebrowser.app.services.google.cloud;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.activity.NotifBrowserActivity;
import com.dordezo.privatebrowser.app.activity.RateUsActivity;
import com.dordezo.privatebrowser.app.managers.AuthManager;

import java.util.Map;

public class KPFcmListenerService extends FirebaseMessagingService {

    public static final String LOG_TAG = KPFcmListenerService.class.getSimpleName();

    /**
     * Action of the in-app broadcast sent for each displayed push; NotificationsProxy registers
     * its receiver for exactly this action.
     */
    public static final String PUSH_RECEIVED = "push_notification_received";

    /**
     * The constant names, through toString(), are the extra keys of that broadcast;
     * NotificationsProxy reads them back by the same names, and its getBundle splits stored text
     * on these exact names, so renaming a constant means changing that pattern too.
     */
    public enum PUSH_KEYS {
        MESSAGE,
        TITLE,
        HTML,
        PUSH_IDENTIFIER
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The preference manager gets the application context before the login check and the rest
        // of the handler run.
        KSPreferencesManager.getInstance().init(getApplicationContext());
        LogUtil.i(LOG_TAG, "Message received!");

        // Without a logged-in user the push is dropped entirely: no broadcast, no system
        // notification and nothing stored by NotificationCollector.
        if (!AuthManager.getInstance().isLoggedIn()) {
            LogUtil.e(LOG_TAG, "User isn't logged in! Message won't be displayed.");
            return;
        }
        sendNotification(message);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushNotificationsRegistration push = new PushNotificationsRegistration(getApplicationContext());

        // store the new token locally
        push.savePushToken(getApplicationContext(), token);

        // register the new token on the server
        push.send();
    }

    private void sendNotification(RemoteMessage message) {
        // get notification params
        Map<String, String> data = message.getData();

        // push id
        String pushId = data.get("message_id");
        // The message_id value itself is parsed: "42" gives 42, while a missing, non-numeric or
        // out-of-int-range value gives -1.
        int identifier = getInt(pushId, -1);
        String messageStr = data.get("message");
        String titleStr = data.get("title");

        // -1 doubles as the "no id" marker, so a push whose message_id is literally "-1" also gets
        // a generated identifier from NotificationID.
        if (identifier == -1) {
            identifier = NotificationID.getID();
        }

        // get html body
        String htmlBody = data.get("html_body");
        // htmlStr is never null from here on; an empty string is what later routes the tap to
        // RateUsActivity instead of the HTML viewer.
        String htmlStr = htmlBody != null ? htmlBody : "";
        LogUtil.d(LOG_TAG, "title " + titleStr);
        LogUtil.d(LOG_TAG, "MESSAGE = '" + messageStr + "' (" + data.toString() + ")");

        // fill intent
        Intent intent = new Intent(PUSH_RECEIVED);
        // Limiting the broadcast to this package keeps it inside the app, which matches the
        // not-exported receiver that NotificationsProxy registers.
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtra(PUSH_KEYS.MESSAGE.toString(), messageStr);
        intent.putExtra(PUSH_KEYS.TITLE.toString(), titleStr);
        intent.putExtra(PUSH_KEYS.HTML.toString(), htmlStr);
        intent.putExtra(PUSH_KEYS.PUSH_IDENTIFIER.toString(), String.format("%d", identifier));
        LogUtil.d(LOG_TAG, "SXBroadcastSender.getInstance().sendBroadcast");

        // send intent and create notification
        getApplicationContext().sendBroadcast(intent);
        showMyNotify(messageStr, titleStr, htmlStr, identifier);
    }

    /**
     * Any parse failure, including NumberFormatException for null input, returns defaultValue
     * instead of throwing, so a malformed id never stops the notification.
     */
    private int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(key);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "No value for key " + key);
            return defaultValue;
        }
    }

    /**
     * Create and show a simple notification containing the received push message.
     *
     * @param message
     *            push message received.
     */
    private void showMyNotify(String message, String title, String html, int identifier) {

        LogUtil.v(LOG_TAG, "showMyNotify \n "+message + ", " + title + ", \n " + html + ", \n " + identifier);
        // Fill intent to notifier activity
        Intent browserIntent = new Intent(getApplicationContext(), NotifBrowserActivity.class);
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Null or empty HTML opens RateUsActivity; otherwise NotifBrowserActivity receives the
        // HTML. Both carry the identifier as a decimal string under "PUSH_IDENTIFIER".
        if (html == null || html.isEmpty()) {
            browserIntent = new Intent(getApplicationContext(), RateUsActivity.class);
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.putExtra("PUSH_IDENTIFIER",
                    String.format("%d", identifier));
        } else if (html.length() > 0) {
            LogUtil.v(LOG_TAG, "put html");
            browserIntent.putExtra(NotifBrowserActivity.HTML_INTENT_KEY, html);
            browserIntent.putExtra("PUSH_IDENTIFIER",
                    String.format("%d", identifier));
        }
        // The request code is the notification's identifier, so each notification keeps its own
        // pending intent; a new one with the same identifier cancels and replaces the old one. From
        // API 23 it is immutable, so no one who is handed it can change the intent it opens.
        int pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, identifier, browserIntent, pendingFlags);

        Notification notification = PBNotificationManager.getInstance().getNotification(title, message, resultPendingIntent,
                PBNotificationManager.MARKETING_CHANNEL_ID);

        // Notifier id
        PBNotificationManager.getInstance().send(identifier, notification);

        PrivateBrowserApplication.getInstance().trackEvent(getResources().getString(
                R.string.notifications_category), getResources().getString(R.string.notification_success_action)
        );
    }
}
