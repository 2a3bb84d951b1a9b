/*
 * Converts dp to pixels with the system display density, so 4 dp at density 2.0 gives 8 px.
 */
package com.dordezo.privatebrowser.app.util;

import android.content.res.Resources;

public class PxDpMetrics {

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
