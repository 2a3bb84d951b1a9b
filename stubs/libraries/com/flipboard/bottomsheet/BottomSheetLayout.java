package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for Flipboard's BottomSheet library (com.flipboard:bottomsheet-core, not served),
 * written from the app's callers. A layout whose first child is the content; showWithSheetView
 * lays a dim layer over the content and slides the given view in at the bottom as a sheet. A tap
 * on the dim layer, or dismissSheet, takes the sheet away again.
 */
public class BottomSheetLayout extends FrameLayout {

    private static final int DIM_COLOR = Color.parseColor("#80000000");
    private static final long ANIMATION_DURATION = 200;

    /**
     * True while the touch sequence under way started on the sheet.
     */
    public boolean bottomSheetOwnsTouch;

    private final View dimView;
    private View sheetView;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimView = new View(context);
        dimView.setBackgroundColor(DIM_COLOR);
        dimView.setClickable(true);
        dimView.setOnClickListener(v -> dismissSheet());
    }

    /**
     * Shows the view as the sheet, in place of any sheet shown now. The view must have no parent.
     */
    public void showWithSheetView(View sheetView) {
        dismissSheet();
        // A sheet still sliding out goes at once.
        while (getChildCount() > 1) {
            View child = getChildAt(1);
            child.animate().cancel();
            removeViewAt(1);
        }
        this.sheetView = sheetView;

        addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ViewGroup.LayoutParams sheetParams = sheetView.getLayoutParams();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                sheetParams != null ? sheetParams.height : LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        addView(sheetView, params);

        dimView.setAlpha(0);
        dimView.animate().alpha(1).setDuration(ANIMATION_DURATION).start();
        sheetView.post(() -> {
            if (this.sheetView == sheetView) {
                sheetView.setTranslationY(sheetView.getHeight());
                sheetView.animate().translationY(0).setDuration(ANIMATION_DURATION).start();
            }
        });
    }

    /**
     * Takes the sheet away; does nothing when no sheet is shown. The sheet no longer counts as
     * shown at once, but it leaves the screen only after the message under way, as a sheet that
     * slides out does, so what it posts while being dismissed still runs.
     */
    public void dismissSheet() {
        if (sheetView != null) {
            View oldSheet = sheetView;
            sheetView = null;
            bottomSheetOwnsTouch = false;
            // The library slides the sheet down and fades the dim layer out; here both are removed
            // on the next message, with no animation.
            post(() -> {
                if (oldSheet != sheetView && oldSheet.getParent() == this) {
                    oldSheet.animate().cancel();
                    removeView(oldSheet);
                }
                if (sheetView == null && dimView.getParent() == this) {
                    dimView.animate().cancel();
                    removeView(dimView);
                }
            });
        }
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    /**
     * The view shown as the sheet, or null.
     */
    public View getSheetView() {
        return sheetView;
    }

    /**
     * Only records whether the touch began on the sheet and intercepts nothing of its own, so the
     * sheet cannot be dragged; the Flipboard library lets the user drag the sheet up to expand it
     * or down to dismiss it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Rect sheetRect = new Rect();
            bottomSheetOwnsTouch = sheetView != null && sheetView.getGlobalVisibleRect(sheetRect)
                    && sheetRect.contains((int) event.getRawX(), (int) event.getRawY());
        }
        return super.onInterceptTouchEvent(event);
    }
}
