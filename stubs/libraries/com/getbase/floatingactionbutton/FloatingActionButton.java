package com.getbase.floatingactionbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Stand-in for getbase's android-floating-action-button (the served 1.10.1 lacks members the app
 * calls), written from the app's callers. A round button with an icon, in a normal (56dp) or mini
 * (40dp) size, that can be shown and hidden.
 */
public class FloatingActionButton extends ImageButton {

    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_MINI = 1;

    private static final int COLOR_NORMAL = Color.parseColor("#FF3B7DB8");

    private int size = SIZE_NORMAL;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(COLOR_NORMAL);
        setBackground(circle);
        setImageTintList(ColorStateList.valueOf(Color.WHITE));
        setScaleType(ScaleType.CENTER);
        setElevation(dp(6));
    }

    public void setIcon(int iconResId) {
        setImageResource(iconResId);
    }

    public void setSize(int size) {
        this.size = size;
        requestLayout();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures the bare circle and ignores the parent's measure specs; getbase's button also
        // ignores them, but adds room around the circle for the shadow it draws, where this stub
        // relies on elevation instead.
        int diameter = dp(size == SIZE_MINI ? 40 : 56);
        setMeasuredDimension(diameter, diameter);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
