/*
 * Looks up other installed packages through the PackageManager and turns a missing package into
 * false or null instead of an exception.
 */
package com.dordezo.privatebrowser.Unit;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class GlobalUtils {

    public static boolean appInstalledOrNot(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra details; only whether the lookup succeeds matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Drawable getAppIconByPackage(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // Callers must handle null.
            return null;
        }
    }
}
