/*
 * A single flag, read on every touch, gates both the pager's interception of touches and its own
 * drag handling.
 */
package com.dordezo.privatebrowser.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be switched off (setSwipeAllowed(false)); pages can still be
 * changed with setCurrentItem. Swiping is allowed at first.
 */
public class NonSwipeableViewPager extends ViewPager {

    private boolean swipeAllowed = true;

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeAllowed(boolean swipeAllowed) {
        this.swipeAllowed = swipeAllowed;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When swiping is off, this returns false without asking ViewPager, so touches go on to
        // the page's own views and a drag never starts.
        return swipeAllowed && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Also false when off, so a touch that lands on the pager itself is not consumed.
        return swipeAllowed && super.onTouchEvent(event);
    }
}
