/*
 * Access to a floating action button view, with calls to show or hide it.
 */
package com.dordezo.privatebrowser.app.util;

import android.view.View;

public interface ViewPagerSwipeFabAction {
    View getFab();
    View showFab();
    View hideFab();
}
