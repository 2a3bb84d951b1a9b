/*
 * A bookmark row: the shared Record fields plus the id of its folder, which is ROOT_FOLDER_ID at
 * the top level.
 */
package com.dordezo.privatebrowser.Database;

public class BookmarkItem extends Record implements BookmarkRecord {
    private long folderID;

    public BookmarkItem() {
    }

    public BookmarkItem(String title, String url, String filename, int ordinal, long folderID) {
        super(title, url, filename, ordinal);
        this.folderID = folderID;
    }

    /**
     * The folder that holds the bookmark.
     */
    public long getFolderID() {
        return folderID;
    }

    public void setFolderID(long folderID) {
        this.folderID = folderID;
    }

    /**
     * Exposes folderID to code that treats folders and bookmarks alike.
     */
    @Override
    public long getParentFolderID() {
        return folderID;
    }
}
