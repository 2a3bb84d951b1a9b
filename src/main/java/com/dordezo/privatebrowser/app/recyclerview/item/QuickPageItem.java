/*
 * Wraps one stored record as a quick page tile of the default view type, with no extra state.
 */
package com.dordezo.privatebrowser.app.recyclerview.item;

import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseRecyclerViewItem;

/**
 * A quick page tile.
 */
public class QuickPageItem extends BaseRecyclerViewItem<Record> {

    public QuickPageItem(Record record) {
        super(record);
    }
}
