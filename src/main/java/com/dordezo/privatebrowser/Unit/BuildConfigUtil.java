/*
 * Tells a release build from a debug build at run time, using the installed application's flags.
 */
package com.dordezo.privatebrowser.Unit;

import android.content.pm.ApplicationInfo;

import com.dordezo.privatebrowser.PrivateBrowserApplication;

public class BuildConfigUtil {

    /**
     * A release build is one whose manifest does not mark the application debuggable.
     */
    public static boolean isBuildTypeRelease() {
        // PrivateBrowserApplication.onCreate must have run first, or getInstance is null.
        ApplicationInfo info = PrivateBrowserApplication.getInstance().getApplicationInfo();
        return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
