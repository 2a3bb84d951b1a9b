/*
 * Walks a view's context chain through ContextWrapper base contexts until it meets an Activity,
 * and returns null when the chain ends first.
 */
package com.dordezo.privatebrowser.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

public class ViewUtils {

    /**
     * The activity that the view's context wraps, or null when it has none.
     */
    public static Activity getActivityFromView(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            // Unwrapping lets a view whose context only wraps the activity, such as a
            // ContextThemeWrapper, still reach it.
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
