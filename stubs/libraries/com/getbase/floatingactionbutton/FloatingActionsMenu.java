package com.getbase.floatingactionbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for getbase's android-floating-action-button (the served 1.10.1 has no
 * getmAddButton()), written from the app's callers. A column of action buttons (the children
 * given in the layout) above a main "+" button: a tap on the main button expands the menu, showing
 * the action buttons, and a second tap collapses it. The listener hears both.
 */
public class FloatingActionsMenu extends LinearLayout {

    private static final long ANIMATION_DURATION = 150;

    private FloatingActionButton mAddButton;
    private boolean expanded;
    private OnFloatingActionsMenuUpdateListener listener;

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setClipChildren(false);
        setClipToPadding(false);

        mAddButton = new FloatingActionButton(context);
        mAddButton.setImageDrawable(new PlusDrawable(context.getResources().getDisplayMetrics().density));
        mAddButton.setOnClickListener(v -> toggle());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        addView(mAddButton, params);
        for (View button : actionButtons()) {
            button.setVisibility(GONE);
        }
    }

    /**
     * The main "+" button.
     */
    public FloatingActionButton getmAddButton() {
        return mAddButton;
    }

    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    public void expand() {
        if (expanded) {
            return;
        }
        expanded = true;
        for (View button : actionButtons()) {
            button.setVisibility(VISIBLE);
            button.setAlpha(0);
            button.animate().alpha(1).setDuration(ANIMATION_DURATION).start();
        }
        mAddButton.animate().rotation(45).setDuration(ANIMATION_DURATION).start();
        if (listener != null) {
            listener.onMenuExpanded();
        }
    }

    public void collapse() {
        collapse(false);
    }

    public void collapseImmediately() {
        collapse(true);
    }

    private void collapse(boolean immediately) {
        if (!expanded) {
            return;
        }
        expanded = false;
        // The action buttons vanish at once even on an animated collapse, and only the plus turns
        // back; getbase's menu animates the buttons back behind the main button as well.
        for (View button : actionButtons()) {
            button.animate().cancel();
            button.setAlpha(1);
            button.setVisibility(GONE);
        }
        mAddButton.animate().cancel();
        if (immediately) {
            mAddButton.setRotation(0);
        } else {
            mAddButton.animate().rotation(0).setDuration(ANIMATION_DURATION).start();
        }
        if (listener != null) {
            listener.onMenuCollapsed();
        }
    }

    public void setOnFloatingActionsMenuUpdateListener(OnFloatingActionsMenuUpdateListener listener) {
        this.listener = listener;
    }

    private View[] actionButtons() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mAddButton) {
                count++;
            }
        }
        View[] buttons = new View[count];
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mAddButton) {
                buttons[index++] = getChildAt(i);
            }
        }
        return buttons;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public interface OnFloatingActionsMenuUpdateListener {
        void onMenuExpanded();

        void onMenuCollapsed();
    }

    /**
     * The "+" icon of the main button.
     */
    private static class PlusDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;

        PlusDrawable(float density) {
            size = (int) (14 * density);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(2 * density);
            paint.setStyle(Paint.Style.STROKE);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            float half = size / 2f;
            canvas.drawLine(cx - half, cy, cx + half, cy, paint);
            canvas.drawLine(cx, cy - half, cx, cy + half, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
