/*
 * Base for fragments shown as browser pages, which report a cover thumbnail and a title to an
 * optional PageListener. Subclasses implement update and call updateCover or updateTitle when
 * their content changes.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.graphics.Bitmap;

import com.dordezo.privatebrowser.Unit.ViewUnit;
import com.dordezo.privatebrowser.app.interfaces.PageListener;

public abstract class PageFragment extends AbstractFragment {

    protected PageListener pageListener;

    public PageListener getPageListener() {
        return pageListener;
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Captures the content view at tab-thumbnail size in RGB_565. The listener is read once into a
     * local so that the null check and the call use the same reference.
     */
    protected void updateCover() {
        Bitmap cover = ViewUnit.capture(getContentView(), ViewUnit.dimenTabWidth, ViewUnit.dimenTabHeight, false, Bitmap.Config.RGB_565);
        PageListener pageListener = this.pageListener;
        if (pageListener != null) {
            pageListener.onPageCoverChanged(cover);
        }
    }

    public void updateTitle(String title) {
        PageListener pageListener = this.pageListener;
        if (pageListener != null) {
            pageListener.onPageTitleChanged(title);
        }
    }

    @Override
    public boolean isNestedFragment() {
        // Returns true, unlike the login and notification fragments.
        return true;
    }

    public abstract void update();
}
