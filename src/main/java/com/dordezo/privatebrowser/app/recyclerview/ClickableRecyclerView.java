/*
 * Feeds every touch to a GestureDetector before normal dispatch. Taps and long presses it reports
 * are checked against the children under the touch point, and the listener is called only when
 * none is there.
 */
package com.dordezo.privatebrowser.app.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.app.interfaces.OnNoItemClickListener;

/**
 * A RecyclerView that also reports taps and long presses on its empty space, where no item is.
 */
public class ClickableRecyclerView extends RecyclerView {

    private OnNoItemClickListener onNoChildClickListener;
    private GestureDetector gestureDetector;

    public ClickableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return onEmptySpace(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The long press result is dropped because this callback returns nothing; the
                // listener is called just as for a tap.
                onEmptySpace(e);
            }
        });
    }

    public void setOnNoChildClickListener(OnNoItemClickListener onNoChildClickListener) {
        this.onNoChildClickListener = onNoChildClickListener;
    }

    private boolean onEmptySpace(MotionEvent e) {
        // Nothing happens without a listener, and a touch on an item never reaches it.
        if (onNoChildClickListener != null && findChildViewUnder(e.getX(), e.getY()) == null) {
            onNoChildClickListener.onNoItemClick();
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's answer is ignored, so scrolling and item clicks work as usual even when
        // the listener fires.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
