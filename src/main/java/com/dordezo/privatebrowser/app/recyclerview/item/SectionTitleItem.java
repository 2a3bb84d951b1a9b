/*
 * Carries a header's text, its timestamp and a mutable expanded flag, and reports view type 1 so
 * adapters give it its own layout and SwipeToDeleteCallback refuses to swipe it.
 */
package com.dordezo.privatebrowser.app.recyclerview.item;

import com.dordezo.privatebrowser.app.recyclerview.base.BaseRecyclerViewItem;

/**
 * A section title row (view type 1), e.g. one day of history. It sorts among the records by its
 * time, and a collapsed section hides its records.
 */
public class SectionTitleItem extends BaseRecyclerViewItem<String> {

    public static final int VIEW_TYPE = 1;

    private final long timeMs;
    /**
     * Starts expanded, so a new section shows its records until it is collapsed.
     */
    private boolean expanded = true;

    public SectionTitleItem(String title, long timeMs) {
        super(title);
        this.timeMs = timeMs;
    }

    public String getTitle() {
        return getItem();
    }

    public long getTimems() {
        return timeMs;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE;
    }
}
