/*
 * Paints itself black in the constructor and returns true from onTouchEvent, so any touch its
 * children do not handle ends here instead of reaching the views beneath.
 */
package com.dordezo.privatebrowser.View;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Black full-screen frame for a page's custom view (fullscreen video). It keeps every touch, so
 * nothing under it reacts.
 */
public class FullscreenHolder extends FrameLayout {

    public FullscreenHolder(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
