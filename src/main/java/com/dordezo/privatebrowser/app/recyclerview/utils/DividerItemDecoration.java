/*
 * Reserves space under each row in getItemOffsets and paints the divider into that gap in onDraw;
 * both use the same last-row test and the same height, so the gap and the drawing stay in step.
 * setColor tints the drawable for all later draws. A null drawable, when the resource cannot be
 * loaded, turns the decoration into a no-op that reserves no space.
 */
package com.dordezo.privatebrowser.app.recyclerview.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the divider drawable below every row but the last, inset from the row's start and end
 * edges by the given margins (start and end follow the layout direction).
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private final int marginStart;
    private final int marginEnd;

    public DividerItemDecoration(Context context, @DrawableRes int dividerResId, int marginStart, int marginEnd) {
        this.divider = ContextCompat.getDrawable(context, dividerResId);
        this.marginStart = marginStart;
        this.marginEnd = marginEnd;
    }

    public void setColor(@ColorInt int color) {
        if (divider != null) {
            // Wrapping and then mutating give this decoration its own drawable state, so the tint
            // does not spread to other users of the same resource drawable.
            divider = DrawableCompat.wrap(divider).mutate();
            DrawableCompat.setTint(divider, color);
        }
    }

    private int dividerHeight() {
        // A drawable with no intrinsic height reports -1 or 0; the floor of 1 still gives a
        // one-pixel line.
        return divider != null ? Math.max(1, divider.getIntrinsicHeight()) : 0;
    }

    private boolean isLast(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter adapter = parent.getAdapter();
        // Rows without an adapter position, such as one animating out, count as last and get no
        // divider. Example: with 10 items, position 9 is last and positions 0 to 8 get a divider.
        return position == RecyclerView.NO_POSITION || adapter == null || position >= adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        if (divider != null && !isLast(view, parent)) {
            outRect.set(0, 0, 0, dividerHeight());
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        boolean rtl = ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL;
        // In right-to-left layouts the start margin sits on the right edge, so the two margins
        // swap sides.
        int left = parent.getPaddingLeft() + (rtl ? marginEnd : marginStart);
        int right = parent.getWidth() - parent.getPaddingRight() - (rtl ? marginStart : marginEnd);

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The row's bottom margin and its current translation are added so the divider follows
            // the row while it is animated.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + dividerHeight());
            divider.draw(canvas);
        }
    }
}
