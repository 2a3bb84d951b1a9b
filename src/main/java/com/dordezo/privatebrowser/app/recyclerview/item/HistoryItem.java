/*
 * Wraps one history record as a row of the default view type, with no extra state.
 */
package com.dordezo.privatebrowser.app.recyclerview.item;

import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseRecyclerViewItem;

/**
 * A history record row.
 */
public class HistoryItem extends BaseRecyclerViewItem<Record> {

    public HistoryItem(Record record) {
        super(record);
    }
}
