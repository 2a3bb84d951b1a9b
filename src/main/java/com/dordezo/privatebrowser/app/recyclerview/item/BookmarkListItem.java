/*
 * Pairs a bookmark record with its kind, so the list can tell bookmarks from folders while every
 * row keeps the default view type of BaseRecyclerViewItem.
 */
package com.dordezo.privatebrowser.app.recyclerview.item;

import com.dordezo.privatebrowser.Database.BookmarkRecord;
import com.dordezo.privatebrowser.app.recyclerview.base.BaseRecyclerViewItem;

/**
 * A bookmark (ITEM, a BookmarkItem) or a bookmark folder (FOLDER, a BookmarkFolder) in the
 * bookmarks list.
 */
public class BookmarkListItem extends BaseRecyclerViewItem<BookmarkRecord> {

    public enum TYPE {
        ITEM, FOLDER
    }

    private final TYPE type;

    public BookmarkListItem(BookmarkRecord record, TYPE type) {
        super(record);
        this.type = type;
    }

    public TYPE getType() {
        return type;
    }
}
