/*
 * A lazily created singleton: init stores the activity used for requests and checks,
 * requestPermission starts a request, and the activity's result callback must forward the answer
 * to onPermissionsObtained, which fans one verdict out to every observer. Observers hear every
 * request, not only their own, and filter by request code.
 */
package com.dordezo.privatebrowser.app.security.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.Unit.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Asks for runtime permissions through the activity given to init and hands the answers, which
 * the activity passes to onPermissionsObtained, to every registered observer.
 */
public class PermissionManager {

    private static final String LOG_TAG = PermissionManager.class.getSimpleName();

    private static PermissionManager instance;

    /**
     * Kept until init is called again; while it is null, checks use the application context and
     * requests are refused.
     */
    private Activity activity;

    /**
     * Observers may register before init (managers register when they are created), so init
     * keeps them.
     */
    private final List<PermissionsObserver> observers = new CopyOnWriteArrayList<>();

    private PermissionManager() {
    }

    /**
     * synchronized so two threads asking at once still get a single instance.
     */
    public static synchronized PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void registerPermissionObserver(PermissionsObserver observer) {
        // Duplicates are ignored so one observer is not told twice about the same answer.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterPermissionObserver(PermissionsObserver observer) {
        observers.remove(observer);
    }

    public boolean isObtained(String permission) {
        // Grant state belongs to the app, so the application context gives the same answer as the
        // activity.
        Context context = activity != null ? activity : PrivateBrowserApplication.getInstance();
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer arrives later, through onPermissionsObtained.
     */
    public void requestPermission(String permission, int requestCode) {
        if (activity == null) {
            LogUtil.e(LOG_TAG, "requestPermission " + permission + ": no activity");
            return;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Granted when every asked permission was granted, denied otherwise. An empty answer means
     * the request was interrupted; it is neither.
     */
    public void onPermissionsObtained(String[] permissions, int[] grantResults, int requestCode) {
        if (grantResults == null || grantResults.length == 0) {
            LogUtil.v(LOG_TAG, "request " + requestCode + " interrupted");
            return;
        }

        boolean granted = true;
        // Example: results GRANTED and DENIED give denied for the whole array, since one refusal
        // fails the request.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        // The copy-on-write list lets an observer unregister itself inside its callback without
        // breaking this loop.
        for (PermissionsObserver observer : observers) {
            if (granted) {
                observer.onPermissionGranted(permissions, requestCode);
            } else {
                observer.onPermissionDenied(permissions, requestCode);
            }
        }
    }
}
