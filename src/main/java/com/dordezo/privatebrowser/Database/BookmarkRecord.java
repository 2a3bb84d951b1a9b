/*
 * The common view of bookmarks and folders: where each one sits in the tree.
 */
package com.dordezo.privatebrowser.Database;

/**
 * A bookmark or a folder: either sits in a parent folder.
 */
public interface BookmarkRecord {
    long getParentFolderID();
}
