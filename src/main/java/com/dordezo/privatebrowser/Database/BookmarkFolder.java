/*
 * A bookmark folder as held in BOOKMARK_FOLDERS: its own id, its title and the id of the folder it
 * sits in.
 */
package com.dordezo.privatebrowser.Database;

public class BookmarkFolder implements BookmarkRecord {
    /**
     * The top folder. It has no row: SQLite's row ids start at 1.
     */
    public static final long ROOT_FOLDER_ID = 0;

    /**
     * Zero, the same as the root id, until setFolderID gives it a stored row id.
     */
    private long folderID;
    private String title;
    private long parentID;

    public BookmarkFolder() {
    }

    public BookmarkFolder(String title, long parentID) {
        this.title = title;
        this.parentID = parentID;
    }

    public long getFolderID() {
        return folderID;
    }

    public void setFolderID(long folderID) {
        this.folderID = folderID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getParentID() {
        return parentID;
    }

    public void setParentID(long parentID) {
        this.parentID = parentID;
    }

    /**
     * Returns the same value as getParentID, so folders and bookmarks can be handled together as
     * BookmarkRecord.
     */
    @Override
    public long getParentFolderID() {
        return parentID;
    }
}
