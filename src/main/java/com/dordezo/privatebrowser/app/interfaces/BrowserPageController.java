package com.dordezo.privatebrowser.app.interfaces;

/**
 * Lets a browser page ask whoever implements it to open the favorites dialog.
 */
public interface BrowserPageController {
    void showFavoritesDialog();
}
