/*
 * Static view helpers for the browser screens. init reads the screen size class, the tab thumbnail
 * size and the short animation time into static fields that other code reads later. capture
 * renders a view into a scaled thumbnail. The trapezoid methods build a tab outline as a list of
 * points that drawPath fills, and the last two methods show and hide the keyboard.
 */
package com.dordezo.privatebrowser.Unit;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dordezo.privatebrowser.R;

/**
 * View helpers. init must run first: it reads the screen class and the tab thumbnail size.
 */
public class ViewUnit {

    public static final int API = Build.VERSION.SDK_INT;

    /**
     * In pixels, because getDimension converts dp for the current screen.
     */
    public static float dimenTabWidth;
    public static float dimenTabHeight;
    public static int shortAnimTime;

    private static boolean tablet;

    public static void init(Context context) {
        // Size classes are ordered, so both LARGE and XLARGE count as a tablet.
        tablet = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        dimenTabWidth = context.getResources().getDimension(R.dimen.tab_list_item_width);
        dimenTabHeight = context.getResources().getDimension(R.dimen.tab_list_item_height);
        shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public static boolean isTablet() {
        return tablet;
    }

    public static int getWindowWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Draws the view scaled into a bitmap of the given size; with scroll, the visible part at the
     * current scroll position.
     */
    public static Bitmap capture(View view, float width, float height, boolean scroll, Bitmap.Config config) {
        // createBitmap rejects a zero size, hence the 1×1 minimum; the white fill is all that
        // remains when the view is not laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) width), Math.max(1, (int) height), config);
        bitmap.eraseColor(0xFFFFFFFF);
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return bitmap;
        }
        Canvas canvas = new Canvas(bitmap);
        // Width alone sets the scale for both axes: a view 1080 wide drawn into 270 gives 0.25.
        float scale = width / view.getWidth();
        canvas.scale(scale, scale);
        // Shifting by the scroll brings the scrolled-to part to the bitmap's origin; because the
        // shift follows the scale, a scrollY of 500 moves the picture by 125 bitmap pixels at
        // 0.25.
        canvas.translate(-view.getScrollX(), scroll ? -view.getScrollY() : 0);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Fills the canvas with a tab shape: wide at the bottom, narrowed at the top, upside down when
     * inverted.
     */
    public static void drawTrapezoid(Canvas canvas, int color, boolean inverted) {
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        // The slant is half the height wide; for a 200×40 canvas the points are (0,40), (20,0),
        // (180,0) and (200,40).
        float slope = h / 2;
        drawPath(canvas, color, inverted, new float[]{0, h, slope, 0, w - slope, 0, w, h});
    }

    /**
     * As drawTrapezoid, with only the left side slanted, for the button that ends the tab strip.
     */
    public static void drawCutTrapezoid(Canvas canvas, int color, boolean inverted) {
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        drawPath(canvas, color, inverted, new float[]{0, h, h / 2, 0, w, 0, w, h});
    }

    private static void drawPath(Canvas canvas, int color, boolean inverted, float[] points) {
        float h = canvas.getHeight();
        Path path = new Path();
        for (int i = 0; i < points.length; i += 2) {
            // Inverting mirrors only y: with h of 40, (20,0) becomes (20,40), which turns the tab
            // upside down.
            float y = inverted ? h - points[i + 1] : points[i + 1];
            if (i == 0) {
                path.moveTo(points[i], y);
            } else {
                path.lineTo(points[i], y);
            }
        }
        // Closing joins the last point back to the first, which draws the bottom edge.
        path.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    public static void hideSoftInput(View view) {
        view.clearFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftInput(View view) {
        // The view is focused first because the input method serves the focused view;
        // SHOW_IMPLICIT lets the system decline when the user has not asked for the keyboard
        // explicitly.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
