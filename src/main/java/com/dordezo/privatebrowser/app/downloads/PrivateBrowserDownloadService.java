/*
 * Runs downloads through the multithread download library as a foreground service, with one
 * notification per download. It stops itself once its list of active URIs is empty. onStartCommand
 * turns a START_DOWNLOAD_ACTION intent's extras into startDownload arguments, wrapping any proxy
 * address as an HTTP proxy. startDownload refuses URIs already in the list, derives a file name,
 * goes foreground and updates the notification from library callbacks. Completion, cancel and
 * failure each clean up after a 500 ms delay on the main thread. The static isRunning flag lets
 * the manager decide whether to bind.
 */
package com.dordezo.privatebrowser.app.downloads;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import com.aspsine.multithreaddownload.CallBack;
import com.aspsine.multithreaddownload.DownloadConfiguration;
import com.aspsine.multithreaddownload.DownloadException;
import com.aspsine.multithreaddownload.DownloadManager;
import com.aspsine.multithreaddownload.DownloadRequest;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.services.google.cloud.NotificationID;
import com.dordezo.privatebrowser.app.services.google.cloud.PBNotificationManager;
import com.dordezo.privatebrowser.app.views.BrowserToast;

import java.io.File;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class PrivateBrowserDownloadService extends Service {

    public static final String START_DOWNLOAD_ACTION = "com.dordezo.privatebrowser.app.downloads.START_DOWNLOAD";
    public static final String PAUSE_DOWNLOAD_ACTION = "com.dordezo.privatebrowser.app.downloads.PAUSE_DOWNLOAD";
    public static final String CANCEL_DOWNLOAD_ACTION = "com.dordezo.privatebrowser.app.downloads.CANCEL_DOWNLOAD";

    public static final String DOWNLOAD_TAG = "tagOrUri";
    public static final String DOWNLOAD_DESC = "desc";
    public static final String DOWNLOAD_MIME = "MIME";
    /**
     * Key for the proxy SocketAddress, which is stored as a Serializable, not as a port.
     */
    public static final String DOWNLOAD_PROXY_ADDR = "PORT";

    /**
     * Set in onCreate and cleared in onDestroy; static so the manager can read it without binding.
     */
    private static boolean isRunning;
    /**
     * URIs of downloads that have started and not finished. It is used to refuse duplicates, its
     * size is what the binder reports, and emptying it stops the service.
     */
    ArrayList<String> downloadList = new ArrayList<>();

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDownloader();
        isRunning = true;
    }

    private void initDownloader() {
        DownloadConfiguration configuration = new DownloadConfiguration();
        configuration.setMaxThreadNum(10);
        configuration.setThreadNum(3);
        // Runs on every onCreate, so each new service instance initialises the library's shared
        // DownloadManager again.
        DownloadManager.getInstance().init(this.getApplicationContext(), configuration);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service receives a null intent, and then nothing is started.
        if (intent != null) {
            if (intent.getAction().equals(START_DOWNLOAD_ACTION)) {
                Bundle extras = intent.getExtras();
                String tagOrUri = extras.getString(DOWNLOAD_TAG);
                String desc = extras.getString(DOWNLOAD_DESC);
                String mime = extras.getString(DOWNLOAD_MIME);
                Proxy proxy = null;
                if (extras.getSerializable(DOWNLOAD_PROXY_ADDR) != null) {
                    SocketAddress socketAddress = (SocketAddress) extras.getSerializable(DOWNLOAD_PROXY_ADDR);
                    proxy = new Proxy(Proxy.Type.HTTP, socketAddress);
                }

                startDownload(tagOrUri, desc, mime, proxy);
            }
        }
        // START_STICKY lets the system recreate the service after it is killed. The recreated
        // service starts with an empty downloadList.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadServiceBinder();
    }

    @Override
    public void onDestroy() {
        LogUtil.d(DOWNLOAD_TAG, "onDestroy");
        isRunning = false;
        super.onDestroy();
    }

    public void startDownload(String uri, String contentDisposition, String mimetype, Proxy proxy) {
        // Matching is by exact string, so the same URL cannot start twice while it is still in the
        // list.
        if (downloadList.contains(uri)) {
            BrowserToast.show(this, "Duplicate download!");
            return;
        }

        LogUtil.v("download", "proxy:" + String.valueOf(proxy != null));

        // Added before the request is built and removed only by onDownloadFinishedActions.
        downloadList.add(uri);
        String filename;
        if ("image/*".equals(mimetype) && uri.startsWith("data:image/")) {
            // The text between the first '/' and the first ';' or ',' becomes the extension, with
            // path separators replaced. For example, "data:image/png;base64,..." gives "png". The
            // timestamp keeps such names apart.
            String extension = uri.substring(uri.indexOf('/') + 1).split("[;,]", 2)[0]
                    .replace('/', '_')
                    .replace('\\', '_');
            filename = "download" + System.currentTimeMillis() + "." + extension;
        } else {
            // For other URIs, the name comes from the URL, the content disposition and the MIME
            // type.
            filename = URLUtil.guessFileName(uri, contentDisposition, mimetype);
        }
        LogUtil.v("download", "filename:" + filename);

        Notification.Builder notificationBuilder = PBNotificationManager.getInstance()
                .getDefaultNotificationBuilder(PBNotificationManager.INFO_CHANNEL_ID)
                .setContentTitle(filename)
                .setOnlyAlertOnce(true);

        Notification notification = getNotification(notificationBuilder, filename, mimetype, 0, true, false);
        int notificationId = NotificationID.getID();
        // Each download gets a new notification ID, and each call makes that notification the
        // foreground one.
        startForeground(notificationId, notification);

        // The file goes into the public Downloads folder under filename. The completed
        // notification builds its FileProvider URI from the same folder and name.
        DownloadRequest request = new DownloadRequest.Builder()
                .setTitle(filename)
                .setUri(uri)
                .setProxy(proxy)
                .setFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
                .build();

        // The URI is passed as the tag that keys this download in the library.
        DownloadManager.getInstance().download(request, uri, new CallBack() {
            @Override
            public void onStarted() {
                BrowserToast.show(PrivateBrowserDownloadService.this, getString(R.string.S_STARTED));
            }

            @Override
            public void onConnecting() {
                // Passing isConnecting with isInProgress false selects the indeterminate
                // "Connecting..." bar.
                Notification notification = getNotification(notificationBuilder, filename, mimetype, 0, false, true);
                PBNotificationManager.getInstance().send(notificationId, notification);
            }

            @Override
            public void onConnected(long total, boolean isRangeSupport) {

            }

            @Override
            public void onProgress(long finished, long total, int progress, float speed) {
                // The library's progress percentage is used directly against a maximum of 100.
                Notification notification = getNotification(notificationBuilder, filename, mimetype, progress, true, false);
                PBNotificationManager.getInstance().send(notificationId, notification);
            }

            @Override
            public void onCompleted() {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // If another finish callback has already removed the URI, the completed
                    // notification is skipped.
                    if (downloadList.contains(uri)) {
                        // The progress notification is cancelled, and the service may stop, before
                        // the completed notification is posted. The new ID keeps the completed
                        // notification from being removed by stopForeground(true).
                        onDownloadFinishedActions(uri, notificationId);

                        int notificationId = NotificationID.getID();
                        Notification.Builder notificationBuilder = PBNotificationManager.getInstance()
                                .getDefaultNotificationBuilder(PBNotificationManager.INFO_CHANNEL_ID)
                                .setContentTitle(filename)
                                .setOnlyAlertOnce(true);
                        // Both flags false selects the completed branch, which attaches an intent
                        // to open the file.
                        PBNotificationManager.getInstance().send(notificationId, getNotification(notificationBuilder, filename, mimetype, 0, false, false));
                    }
                }, 500);
            }

            @Override
            public void onDownloadPaused() {

            }

            @Override
            public void onDownloadCanceled() {
                // Same delayed cleanup as completion, but no completed notification follows.
                new Handler(Looper.getMainLooper()).postDelayed(() -> onDownloadFinishedActions(uri, notificationId), 500);
            }

            @Override
            public void onFailed(DownloadException e) {
                BrowserToast.show(PrivateBrowserDownloadService.this, e.getErrorMessage());
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).postDelayed(() -> onDownloadFinishedActions(uri, notificationId), 500);
            }
        });
    }

    private void onDownloadFinishedActions(String uri, int notificationId) {
        // stopForeground(true) removes the foreground notification. stopSelf only ends the service
        // once no client is still bound, and then onDestroy clears isRunning.
        PBNotificationManager.getInstance().cancel(notificationId);
        downloadList.remove(uri);
        if (downloadList.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.d(DOWNLOAD_TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * isInProgress wins over isConnecting, and with neither the notification shows completion. The
     * builder is reused across calls, so fields set earlier, such as content info, stay unless
     * overwritten.
     */
    private Notification getNotification(Notification.Builder builder, String filename, String mimeType, int progress, boolean isInProgress, boolean isConnecting) {
        Notification notification;
        if (isInProgress) {
            notification = builder
                    .setContentText("Downloading...")
                    .setContentInfo(String.valueOf(progress) + "%")
                    .setProgress(100, progress, false)
                    .setShowWhen(false)
                    .build();

            // FLAG_NO_CLEAR keeps the user from swiping away a notification for a download in
            // progress.
            notification.flags |= Notification.FLAG_NO_CLEAR;
        } else if (isConnecting) {
            notification = builder
                    .setContentText("Connecting...")
                    .setProgress(0, 0, true)
                    .build();
        } else {
            // The authority is the package name plus ".provider"; getUriForFile throws if the
            // provider does not cover this path.
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename));
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = "*/*";
            }

            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(contentUri, mimeType);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Pre-Lollipop: grant read access to every activity that can open the file
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(install, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            // Request code 0 is shared, but intents with different data URIs still give separate
            // PendingIntents.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, install, 0);
            notification = builder
                    .setContentText("Download completed.")
                    .setProgress(0, 0, false)
                    .setShowWhen(true)
                    .setContentIntent(contentIntent)
                    .build();
        }
        return notification;
    }

    public int getDownloadCount() {
        // Counts started, unfinished downloads, including ones whose delayed cleanup is still
        // pending.
        return downloadList.size();
    }

    /**
     * Returns this service instance to in-process clients; the manager casts the IBinder to this
     * type.
     */
    public class DownloadServiceBinder extends Binder {
        public PrivateBrowserDownloadService getService() {
            return PrivateBrowserDownloadService.this;
        }
    }
}
