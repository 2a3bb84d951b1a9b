/*
 * Subclasses supply onCreateViewHolder and choose the holder by view type. This class handles
 * counting, type lookup, binding and removal, and keeps one click listener that holders can fetch
 * through getBaseOnItemClick.
 */
package com.dordezo.privatebrowser.app.recyclerview.base;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.app.recyclerview.interfaces.BaseOnItemClick;

import java.util.List;

/**
 * Adapter over a list owned by the caller: the caller changes the list and notifies. Rows fill
 * themselves in BaseVH.updateView; the row kind comes from the item's view type.
 */
public abstract class BaseRecyclerViewAdapter<T extends BaseRecyclerViewItem, L extends BaseOnItemClick>
        extends RecyclerView.Adapter<BaseVH> {

    private final List<T> itemList;
    private L baseOnItemClick;

    public BaseRecyclerViewAdapter(List<T> itemList) {
        // The list is kept by reference, so changes the caller makes show up here after a notify
        // call.
        this.itemList = itemList;
    }

    public T getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return itemList != null ? itemList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public void onBindViewHolder(@NonNull BaseVH holder, int position) {
        // Binding only calls updateView; the position is not passed to the holder here.
        holder.updateView();
    }

    /**
     * Removes the row at position from the list.
     */
    public void deleteItem(int position) {
        // This changes the caller's list too; an out-of-range position throws from the list before
        // any notify.
        itemList.remove(position);
        notifyItemRemoved(position);
    }

    public L getBaseOnItemClick() {
        return baseOnItemClick;
    }

    public void setBaseOnItemClick(L baseOnItemClick) {
        this.baseOnItemClick = baseOnItemClick;
    }
}
