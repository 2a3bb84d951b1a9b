/*
 * Wraps the system NotificationManager in a lazily created shared instance. `init` must run once
 * with a Context before any other call, because it stores the Context that the builders use and
 * the manager that `send` and `cancel` use. On API 26 and later it also registers three channels
 * with high importance. Callers get a Builder already set up with icons, the default sound and
 * auto-cancel, fill in the title, body and tap intent through `getNotification` or
 * `buildNotification`, post the result under an id with `send`, and later remove it by that id or
 * remove all of them.
 */
package com.dordezo.privatebrowser.app.services.google.cloud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import com.dordezo.privatebrowser.R;

import java.util.ArrayList;
import java.util.List;

public class PBNotificationManager {

    private NotificationManager notificationManager;
    private boolean isInited;
    private Context context;

    /**
     * The single shared instance, created on the first `getInstance` call.
     */
    private static PBNotificationManager instance;

    public static final String MARKETING_CHANNEL_ID = "marketing_channel_id";
    public static final String INFO_CHANNEL_ID = "info_channel_id";
    public static final String RATE_US_CHANNEL_ID = "rate_us_channel_id";

    static public PBNotificationManager getInstance() {
        if (instance == null)
            instance = new PBNotificationManager();
        return instance;
    }

    /**
     * Only the first call has any effect: later calls, even with a different Context, keep the
     * first Context and manager. Until this runs, the context and manager fields are null, so the
     * builder and send/cancel methods depend on it having been called.
     */
    public void init(Context context) {
        if (!isInited) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            isInited = true;
            this.context = context;
            createNotificationChannels(context);
        }
    }

    private void createNotificationChannels(Context context) {

        // Channels exist only from API 26, so older versions register nothing and rely on the
        // priority set on each notification instead.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> notificationChannels = new ArrayList<>();

            CharSequence name = context.getString(R.string.S_CHANNEL_NAME_RATE_US);
            String description = context.getString(R.string.S_CHANNEL_DESC_RATE_US);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(RATE_US_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            // Only the rate-us channel hides the launcher badge; the other two keep the default
            // badge setting.
            mChannel.setShowBadge(false);
            notificationChannels.add(mChannel);


            name = context.getString(R.string.S_CHANNEL_NAME_MARKETING);
            description = context.getString(R.string.S_CHANNEL_DESC_MARKETING);
            importance = NotificationManager.IMPORTANCE_HIGH;
            mChannel = new NotificationChannel(MARKETING_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            notificationChannels.add(mChannel);

            name = context.getString(R.string.S_CHANNEL_NAME_INFO);
            description = context.getString(R.string.S_CHANNEL_DESC_INFO);
            importance = NotificationManager.IMPORTANCE_HIGH;
            mChannel = new NotificationChannel(INFO_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            notificationChannels.add(mChannel);

            // Lights, vibration and high importance are applied to all three channels before
            // registration, because the system ignores most later changes an app makes to an
            // existing channel's behaviour.
            for (NotificationChannel channel :
                    notificationChannels) {
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            }
            notificationManager.createNotificationChannels(notificationChannels);
        }
    }

    /**
     * The channel id is passed on only for API 26 and later; the older Builder constructor has no
     * channel. The large icon is decoded from resources again on every call.
     */
    public Notification.Builder getDefaultNotificationBuilder(String channelId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }

        return builder.setSmallIcon(R.drawable.icon_pb_service)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_pb_notification))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true);
    }

    /**
     * A null or empty title or body is simply not set, and a null intent leaves the notification
     * with no tap action, so callers can pass any of these as optional.
     */
    public Notification getNotification(String title, String body, PendingIntent pendingIntent, String channelId) {
        Notification.Builder builder = getDefaultNotificationBuilder(channelId);

        if (!TextUtils.isEmpty(title))
            builder.setContentTitle(title);

        if (!TextUtils.isEmpty(body))
            builder.setContentText(body);

        if (pendingIntent != null)
            builder.setContentIntent(pendingIntent);
        // Priority only matters below API 26, where it matches the channels' high importance; from
        // 26 the channel's importance applies.
        builder.setPriority(Notification.PRIORITY_HIGH);

        return builder.build();
    }

    /**
     * Works on a builder the caller supplies, for example one from
     * `getDefaultNotificationBuilder`. It sets the same optional fields but uses minimum priority,
     * which ranks the notification lowest on devices before API 26; on later versions the
     * builder's channel importance decides instead.
     */
    public Notification buildNotification(String title, String body, PendingIntent pendingIntent, Notification.Builder builder) {

        if (!TextUtils.isEmpty(title))
            builder.setContentTitle(title);

        if (!TextUtils.isEmpty(body))
            builder.setContentText(body);

        if (pendingIntent != null)
            builder.setContentIntent(pendingIntent);

        builder.setPriority(Notification.PRIORITY_MIN);
        return builder.build();
    }


    /**
     * Posting again with an id that is already shown replaces that notification instead of adding
     * a second one.
     */
    public synchronized void send(int notificationID, Notification notification) {
        notificationManager.notify(notificationID, notification);
    }

    /**
     * Removes every notification this app has posted, whatever its id or channel.
     */
    public void cancelAll() {
        notificationManager.cancelAll();
    }

    public void cancel(int notificationID) {
        notificationManager.cancel(notificationID);
    }
}
