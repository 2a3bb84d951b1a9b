/*
 * Wraps one payload as an adapter row; the payload is fixed at construction, and subclasses
 * override getViewType when a row needs a layout other than the default 0.
 */
package com.dordezo.privatebrowser.app.recyclerview.base;

/**
 * One row of a BaseRecyclerViewAdapter, wrapping its payload. The view type tells the adapter
 * which kind of row to build.
 */
public abstract class BaseRecyclerViewItem<P> {

    public static final int DEFAULT_VIEW_TYPE = 0;

    private final P item;

    public BaseRecyclerViewItem(P item) {
        this.item = item;
    }

    public P getItem() {
        return item;
    }

    public int getViewType() {
        return DEFAULT_VIEW_TYPE;
    }
}
