/*
 * Keeps a progress value that is pushed in through update. On each redraw it paints a bar across
 * the top of the visible area, and the bar's length is that fraction of the view width.
 */
package com.dordezo.privatebrowser.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.dordezo.privatebrowser.app.util.HolderWebChromeClient;

/**
 * A plain web view that shows the load progress of its page as a thin line along its top edge.
 * The progress comes from its HolderWebChromeClient.
 */
public class HolderWebView extends WebView {

    private static final int PROGRESS_COLOR = Color.parseColor("#FF3B7DB8");

    private final Paint progressPaint = new Paint();
    /**
     * Starts at 100, so no bar is drawn before the first load reports progress.
     */
    private int progress = 100;

    public HolderWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(PROGRESS_COLOR);
        setWebChromeClient(new HolderWebChromeClient(this));
    }

    /**
     * Load progress of the page, 0 to 100. The line is hidden at 100.
     */
    public void update(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress < 100) {
            float height = 3 * getResources().getDisplayMetrics().density;
            // The scroll offsets keep the bar at the visible top, because the canvas is in content
            // coordinates. At progress 40 on a 1080 px wide view the bar is 432 px long and 3 dp
            // tall.
            float top = getScrollY();
            canvas.drawRect(getScrollX(), top, getScrollX() + getWidth() * progress / 100f, top + height, progressPaint);
        }
    }
}
