/*
 * Runs the tunnel connection as an Android foreground service that clients drive through the
 * binder rather than through start intents. performStartAction builds a notification title from
 * the server fields in the bundle, goes to the foreground, and passes the serialized connection
 * params to the ConnectionManager that onCreate took from KSAsyncFacade. performStopAction reuses
 * the same title and notification builder, posts a "Disconnecting..." notice, disconnects, and
 * leaves the foreground. onCreate must therefore run before either action, and a stop relies on
 * state left by an earlier start.
 */
package com.dordezo.privatebrowser.app.security.networking;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.managers.service_controller.LocalBinder;
import com.dordezo.privatebrowser.app.managers.service_controller.ServiceActor;
import com.dordezo.privatebrowser.app.services.google.cloud.PBNotificationManager;

public class TunnelService extends Service implements ServiceActor {

    private static final int  NOTIFICATION_ID = 101;
    public static final String TUNNEL_PARAMS_NAME = "tunnel_params";
    public static final String SERVER_NAME = "server_name";
    public static final String SERVER_DESC = "server_desc";
    public static final String SERVER_REGION = "server_region";
    public static final String DISCONNECT_ACTION = "com.dordezo.privatebrowser.DISCONECT_ACTION";

    private final TunnelBinder mBinder = new TunnelBinder();

    private Notification.Builder notificationBuilder;

    private String title;
    private ConnectionManager connectionManager;

    public TunnelService() {}

    @Override
    public void performStartAction(Bundle args) {
        String serverName = args.getString(SERVER_NAME, "");
        String serverDesc = args.getString(SERVER_DESC, "");
        if(!args.getString(SERVER_REGION, "").contains("default")) {
            title = serverName + ", " + serverDesc;
        } else {
            title = serverName;
        }
        // The builder is created here rather than in onCreate, so performStopAction can only reuse
        // it after at least one start.
        initNotificationBuilder();
        // Goes to the foreground before the connect call, so the ongoing notification is already
        // up while the tunnel is being set up.
        startForeground(NOTIFICATION_ID, getNotification(title, "Click here to stop connection", true));
        // The bundle must hold a Serializable ConnectionParams under TUNNEL_PARAMS_NAME, or this
        // cast fails.
        ConnectionParams params = (ConnectionParams) args.getSerializable(TUNNEL_PARAMS_NAME);
        connectionManager.connect(params);
    }

    private void initNotificationBuilder() {
        notificationBuilder = PBNotificationManager.getInstance()
                .getDefaultNotificationBuilder(PBNotificationManager.INFO_CHANNEL_ID);
        // The builder is shared by every notification posted under NOTIFICATION_ID, so later
        // updates replace the current one without alerting again.
        notificationBuilder.setOnlyAlertOnce(true);
    }

    @Override
    public void performStopAction() {
        PBNotificationManager.getInstance().send(NOTIFICATION_ID,
                getNotification(title, "Disconnecting...", false));
        connectionManager.disconnect();
        // Passing true also removes the foreground notification, including the "Disconnecting..."
        // one posted above.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        connectionManager = KSAsyncFacade.getInstance().getConnectionManager();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the disconnect action does anything here. Any other start intent, or a null intent,
        // is ignored, because connecting goes only through performStartAction.
        if(intent != null && DISCONNECT_ACTION.equals(intent.getAction())) {
            KSAsyncFacade.getInstance()
                    .closeConnection();
        }
        // START_NOT_STICKY keeps the system from recreating the service on its own after it has
        // been killed.
        return START_NOT_STICKY;
    }

    private Notification getNotification(String title, String text, boolean isNeedIntent) {
        Notification notification;
        // With isNeedIntent false, the notification has no tap action, is flagged as a foreground
        // service, and gets minimum priority. Otherwise, tapping it opens PrivateBrowserActivity
        // with DISCONNECT_ACTION.
        if (!isNeedIntent) {
            notification = PBNotificationManager.getInstance().buildNotification(title, text, null, notificationBuilder);
            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            notification.priority = Notification.PRIORITY_MIN;
        } else {
            Intent intent = new Intent(getApplicationContext(), PrivateBrowserActivity.class);
            intent.setAction(DISCONNECT_ACTION);
            // Request code 0 with FLAG_UPDATE_CURRENT means every build reuses and updates one
            // PendingIntent instead of creating new ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            notification = PBNotificationManager.getInstance().buildNotification(title, text, pendingIntent, notificationBuilder);
        }
        return notification;
    }

    /**
     * Hands binder clients the service itself as a ServiceActor, so they can call
     * performStartAction and performStopAction directly.
     */
    public class TunnelBinder extends LocalBinder {
        @Override
        public ServiceActor getService() {
            return TunnelService.this;
        }
    }
}
