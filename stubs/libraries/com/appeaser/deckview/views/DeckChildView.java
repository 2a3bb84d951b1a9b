/*
 * Everything is built in code: the constructor stacks a header row over a thumbnail ImageView, and
 * cardHeight adds the header's 48 dp to thumbnailHeight so DeckView can size a card before
 * creating it. For a 1000 px card at density 2 that gives 96 + 750 = 846 px. The two touch methods
 * share downX and dragging: a sideways move past the touch slop takes the gesture from the parent,
 * then slides and fades the card. On release the card either animates off and calls dismiss, or
 * springs back; a cancel always springs back.
 */
package com.appeaser.deckview.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the DeckView library (com.appeaser.deckview, not served), written from the app's
 * callers. One card of a DeckView: a header (icon, title, close button) over a thumbnail. The
 * thumbnail is a bitmap whose canvas is handed to the caller through CanvasCallback, so the caller
 * can draw the live content into it. Swiping the card sideways past a third of its width, or the
 * close button, dismisses it.
 */
public class DeckChildView<T> extends FrameLayout {

    private static final int HEADER_HEIGHT_DP = 48;
    /**
     * Thumbnail height as a part of the card width.
     */
    private static final float THUMBNAIL_RATIO = 0.75f;

    private final T key;
    private final int cardWidth;
    private final LinearLayout header;
    private final ImageView iconView;
    private final TextView titleView;
    private final ImageView thumbnailView;
    private Bitmap thumbnail;
    private OnDismissListener onDismissListener;

    private final int touchSlop;
    private float downX;
    private boolean dragging;

    DeckChildView(Context context, T key, int cardWidth) {
        super(context);
        this.key = key;
        this.cardWidth = cardWidth;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
        setBackgroundColor(Color.WHITE);
        setElevation(dp(4));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), 0, 0, 0);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(iconView, new LinearLayout.LayoutParams(dp(24), dp(24)));

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(Color.parseColor("#DE000000"));
        titleView.setTextSize(16);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(12);
        header.addView(titleView, titleParams);

        ImageView closeView = new ImageView(context);
        closeView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeView.setScaleType(ImageView.ScaleType.CENTER);
        closeView.setContentDescription("close");
        closeView.setOnClickListener(v -> dismiss());
        header.addView(closeView, new LinearLayout.LayoutParams(dp(HEADER_HEIGHT_DP), dp(HEADER_HEIGHT_DP)));

        content.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(HEADER_HEIGHT_DP)));

        thumbnailView = new ImageView(context);
        thumbnailView.setScaleType(ImageView.ScaleType.FIT_START);
        content.addView(thumbnailView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, thumbnailHeight(cardWidth)));

        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    static int thumbnailHeight(int cardWidth) {
        return Math.max(1, (int) (cardWidth * THUMBNAIL_RATIO));
    }

    static int cardHeight(Context context, int cardWidth) {
        return (int) (HEADER_HEIGHT_DP * context.getResources().getDisplayMetrics().density) + thumbnailHeight(cardWidth);
    }

    /**
     * Fills the card. With a canvasCallback the card makes a new thumbnail bitmap and hands its
     * canvas to the callback, which draws into it; without one the thumbnail is kept and only the
     * header changes.
     */
    public void onDataLoaded(T key, CanvasCallback canvasCallback, Drawable headerIcon, String headerTitle, int headerBackgroundColor) {
        header.setBackgroundColor(headerBackgroundColor);
        iconView.setImageDrawable(headerIcon);
        titleView.setText(headerTitle);

        if (canvasCallback != null) {
            thumbnail = Bitmap.createBitmap(cardWidth, thumbnailHeight(cardWidth), Bitmap.Config.ARGB_8888);
            thumbnail.eraseColor(Color.WHITE);
            thumbnailView.setImageBitmap(thumbnail);
            canvasCallback.onCanvasCreated(new Canvas(thumbnail));
            thumbnailView.invalidate();
        }
    }

    public T getAttachedKey() {
        return key;
    }

    void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    private void dismiss() {
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getRawX() - downX) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setPressed(false);
                }
                if (dragging) {
                    setTranslationX(dx);
                    setAlpha(1 - Math.min(1f, Math.abs(dx) / getWidth()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    float distance = event.getRawX() - downX;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(distance) > getWidth() / 3f) {
                        animate().translationX(Math.signum(distance) * getWidth()).alpha(0)
                                .setDuration(150).withEndAction(this::dismiss).start();
                    } else {
                        animate().translationX(0).alpha(1).setDuration(150).start();
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Receives the canvas of a card's thumbnail.
     */
    public interface CanvasCallback {
        void onCanvasCreated(Canvas canvas);
    }

    interface OnDismissListener {
        void onDismiss();
    }
}
