/*
 * Exactly one of the two methods is called for each answered request, with the full array of
 * permissions that were asked for.
 */
package com.dordezo.privatebrowser.app.security.permissions;

/**
 * Receives the results of runtime permission requests made through PermissionManager. Every
 * registered observer hears every result; the request code tells whose request it was.
 */
public interface PermissionsObserver {
    void onPermissionGranted(String[] permissions, int requestCode);

    void onPermissionDenied(String[] permissions, int requestCode);
}
