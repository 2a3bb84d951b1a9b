/*
 * Registers the row's tap handler once per holder, when the holder is built; subclasses fill the
 * row in updateView.
 */
package com.dordezo.privatebrowser.app.recyclerview.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.app.recyclerview.interfaces.BaseOnItemClick;

/**
 * Row holder of a BaseRecyclerViewAdapter. A tap on the row goes to the listener with the row's
 * adapter position; updateView fills the row for its current position.
 */
public abstract class BaseVH<L extends BaseOnItemClick> extends RecyclerView.ViewHolder {

    private final L onItemClick;

    public BaseVH(View itemView, L onItemClick) {
        super(itemView);
        this.onItemClick = onItemClick;
        itemView.setOnClickListener(v -> {
            // The position is read at tap time because a recycled holder changes position;
            // NO_POSITION, for a row being removed or not yet laid out, is dropped.
            int position = getAdapterPosition();
            if (this.onItemClick != null && position != RecyclerView.NO_POSITION) {
                this.onItemClick.onItemClick(position);
            }
        });
    }

    public abstract void updateView();
}
