/*
 * Process-wide singleton that hands downloads to PrivateBrowserDownloadService and binds to it to
 * report how many are active. init must run before download or getDownloadsCount, because it
 * creates the ServiceConnection and sets the context. If storage write permission is missing,
 * download keeps the item, asks PermissionManager with request code 341, then resumes or cancels
 * from the observer callbacks. Each started download sends the URL, content disposition, MIME type
 * and any local proxy address to the service as intent extras.
 */
package com.dordezo.privatebrowser.app.downloads;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.security.permissions.PermissionManager;
import com.dordezo.privatebrowser.app.security.permissions.PermissionsObserver;
import com.dordezo.privatebrowser.app.views.BrowserToast;

import java.net.Proxy;

public class PrivateBrowserDownloadManager implements PermissionsObserver {

    private static PrivateBrowserDownloadManager instance;
    private static final String LOG_TAG = PrivateBrowserDownloadManager.class.getSimpleName();

    private PrivateBrowserDownloadService downloadService;
    private ServiceConnection downloadServiceConnection;
    /**
     * True only from onServiceConnected until unbindService or a disconnect. getDownloadsCount
     * reads the service only while it is true.
     */
    private boolean bound;

    private Context context;

    /**
     * Holds one item waiting for a permission answer; a second download before the answer replaces
     * it.
     */
    private DownloadItem pendingDownloadItem;

    private PrivateBrowserDownloadManager() {
        // Registers at construction, so permission results reach the single instance created by
        // getInstance.
        PermissionManager.getInstance().registerPermissionObserver(this);
    }

    public static synchronized PrivateBrowserDownloadManager getInstance() {
        if (instance == null) {
            instance = new PrivateBrowserDownloadManager();
        }
        return instance;
    }

    public void init() {
        downloadServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                bound = true;
                PrivateBrowserDownloadService.DownloadServiceBinder downloadServiceBinder = (PrivateBrowserDownloadService.DownloadServiceBinder) iBinder;
                downloadService = downloadServiceBinder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                bound = false;
                downloadService = null;
            }
        };
        context = PrivateBrowserApplication.getInstance().getApplicationContext();
        // Downloads that run on from before this init are counted once the service is bound again.
        if (PrivateBrowserDownloadService.isRunning()) {
            // Flag 0 means this bind does not create the service; it only connects while the
            // service exists.
            context.bindService(new Intent(context, PrivateBrowserDownloadService.class), downloadServiceConnection, 0);
        }
    }

    public void unbindService() {
        if (bound) {
            context.unbindService(downloadServiceConnection);
            // The next init's connection is not bound until the service connects it.
            bound = false;
        }
    }

    public void download(DownloadItem item) {
        // Stored before the check so onPermissionGranted can retry it, and cleared once permission
        // is present so a later grant does not start it again.
        pendingDownloadItem = item;
        if (needStoragePermission()) {
            return;
        }
        pendingDownloadItem = null;

        Intent downloadIntent = new Intent(context, PrivateBrowserDownloadService.class);
        // A null proxy leaves out the proxy extra, and the service then builds its request with no
        // proxy.
        Proxy proxy = KSAsyncFacade.getInstance().getConnectionManager().getLocalProxy();
        downloadIntent.setAction(PrivateBrowserDownloadService.START_DOWNLOAD_ACTION);
        downloadIntent.putExtra(PrivateBrowserDownloadService.DOWNLOAD_TAG, item.url);
        downloadIntent.putExtra(PrivateBrowserDownloadService.DOWNLOAD_DESC, item.contentDisposition);
        downloadIntent.putExtra(PrivateBrowserDownloadService.DOWNLOAD_MIME, item.mimeType);
        if (proxy != null) {
            // The SocketAddress goes in as a Serializable, and onStartCommand reads it back with
            // getSerializable.
            downloadIntent.putExtra(PrivateBrowserDownloadService.DOWNLOAD_PROXY_ADDR, proxy.address());
        }
        // Starting the service first keeps it alive apart from the binding. The following bind
        // uses flag 0 and only attaches to it.
        context.startService(downloadIntent);
        context.bindService(new Intent(context, PrivateBrowserDownloadService.class), downloadServiceConnection, 0);
    }

    private boolean needStoragePermission() {
        if (!PermissionManager.getInstance().isObtained(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 341 is the request code that both permission callbacks match on.
            PermissionManager.getInstance().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 341);
            return true;
        }
        return false;
    }

    /**
     * Gives 0 whenever not bound, even if the service is running downloads.
     */
    public int getDownloadsCount() {
        if (bound) {
            return downloadService.getDownloadCount();
        }
        return 0;
    }

    @Override
    public void onPermissionGranted(String[] permission, int requestCode) {
        // Calls download again with the stored item, which now passes the permission check and
        // starts.
        if (requestCode == 341 && pendingDownloadItem != null) {
            download(pendingDownloadItem);
        }
    }

    @Override
    public void onPermissionDenied(String[] permissions, int requestCode) {
        if (requestCode == 341) {
            // Shows the cancel toast and clears any stored item, whether or not one was waiting.
            onDownloadCanceled();
        }
    }

    private void onDownloadCanceled() {
        BrowserToast.show(context, "Download canceled!");
        pendingDownloadItem = null;
    }

}
