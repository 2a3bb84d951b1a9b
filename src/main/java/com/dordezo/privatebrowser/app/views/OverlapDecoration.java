/*
 * Gives every item but the first a negative offset on its leading edge, which makes RecyclerView
 * place it over the end of the item before it.
 */
package com.dordezo.privatebrowser.app.views;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.R;

/**
 * Makes the tabs of the horizontal tab strip overlap: every tab after the first is pulled under
 * its neighbour by the width of a trapezoid's slanted side (half the tab height), so the slanted
 * edges meet.
 */
public class OverlapDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // An item that is being removed has NO_POSITION. It gets no offset, and neither does the
        // first item.
        if (position == RecyclerView.NO_POSITION || position == 0) {
            outRect.setEmpty();
            return;
        }
        // With a 48 dp item height the overlap is 24 dp, truncated to whole pixels.
        int overlap = (int) (parent.getResources().getDimension(R.dimen.tab_list_item_height) / 2);
        // In right-to-left layouts the leading edge is the right one, so the negative offset goes
        // there.
        if (ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            outRect.set(0, 0, -overlap, 0);
        } else {
            outRect.set(-overlap, 0, 0, 0);
        }
    }
}
