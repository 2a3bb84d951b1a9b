/*
 * Runs a Runnable on the main thread, whichever thread calls it.
 */
package com.dordezo.privatebrowser.Unit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UIThreadHelper {

    /**
     * Runs the task at once on the main thread, or posts it there from any other thread. The
     * context is not used, so a null one from a detached fragment is fine.
     */
    public static void runOnUIThread(Context context, Runnable runnable) {
        // On the main thread the task runs before this method returns; from any other thread it
        // runs later, after the caller has moved on.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
