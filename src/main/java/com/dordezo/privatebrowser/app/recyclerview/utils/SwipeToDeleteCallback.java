/*
 * Plugs an adapter into ItemTouchHelper: getSwipeDirs decides which rows may be swiped, onMove
 * refuses every drag, and onSwiped hands the row's current position to the adapter.
 */
package com.dordezo.privatebrowser.app.recyclerview.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.app.recyclerview.base.BaseRecyclerViewAdapter;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseRecyclerViewItem;

/**
 * Swiping a row left or right deletes it through the adapter's deleteItem. Only rows of the
 * default view type can be swiped, so section titles stay.
 */
public class SwipeToDeleteCallback<A extends BaseRecyclerViewAdapter> extends ItemTouchHelper.SimpleCallback {

    private final A adapter;

    public SwipeToDeleteCallback(A adapter) {
        // No drag directions, and both horizontal swipe directions.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.adapter = adapter;
    }

    @Override
    public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Returning 0 turns swiping off for this holder, so any non-default type, such as
        // SectionTitleItem's 1, cannot be swiped.
        if (viewHolder.getItemViewType() != BaseRecyclerViewItem.DEFAULT_VIEW_TYPE) {
            return 0;
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // A holder already removed or not yet bound reports NO_POSITION and is skipped.
        if (position != RecyclerView.NO_POSITION) {
            adapter.deleteItem(position);
        }
    }
}
