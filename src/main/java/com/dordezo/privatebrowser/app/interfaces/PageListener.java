package com.dordezo.privatebrowser.app.interfaces;

import android.graphics.Bitmap;

/**
 * Receives a page's new title and its new cover bitmap, each as it changes.
 */
public interface PageListener {
    void onPageTitleChanged(String title);
    void onPageCoverChanged(Bitmap bitmap);
}
