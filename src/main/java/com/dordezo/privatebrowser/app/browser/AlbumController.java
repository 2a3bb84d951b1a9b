/*
 * Declares what a browser page exposes as an album entry: a title and bitmap cover, an integer
 * flag, its view, activation switching, preference setup and its supported page features.
 */
package com.dordezo.privatebrowser.app.browser;

import android.graphics.Bitmap;
import android.view.View;

import java.util.List;

public interface AlbumController {

    String getAlbumTitle();

    void setAlbumTitle(String title);

    void setAlbumCover(Bitmap favicon);

    void setFlag(int flag);

    int getFlag();

    View getAlbumView();

    void activate();

    void deactivate();

    void initPreferences();

    List<PageFeature> getPageFeatures();

    enum PageFeature {
        GoToTop,
        AddToHome, FindInPage, Screenshot, Readability, Share, Relayout, Quit
    }
}
