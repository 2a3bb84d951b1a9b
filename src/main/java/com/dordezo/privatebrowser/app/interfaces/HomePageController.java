/*
 * Actions the home page needs on quick pages (Record) and on bookmark items and folders. They open
 * pickers, fed from history or bookmarks, show context menus, edit and delete entries, and lay the
 * items out again. The bookmark pickers take a long id.
 */
package com.dordezo.privatebrowser.app.interfaces;

import com.dordezo.privatebrowser.Database.BookmarkFolder;
import com.dordezo.privatebrowser.Database.BookmarkItem;
import com.dordezo.privatebrowser.Database.Record;

public interface HomePageController {
    void showQuickPagePicker();
    void showQuickPageMenu(Record record);
    void showQuickPagePickerFromHistory();
    void showQuickPagePickerFromBookmarks();
    void showBookmarkPagePicker(long id);
    void showBookmarkPagePickerFromHistory(long id);
    void showBookmarkFolderPicker(long id);
    void relayoutItems();
    void editQuickPage(Record record);
    void deleteQuickPage(Record record);
    void showBookmarkPageMenu(BookmarkItem bookmarkItem);
    void showBookmarkFolderMenu(BookmarkFolder bookmarkFolder);
    void editBookmarkPage(BookmarkItem bookmarkItem);
    void deleteBookmarkPage(BookmarkItem bookmarkItem);
    void editBookmarkFolder(BookmarkFolder bookmarkFolder);
    void deleteBookmarkFolder(BookmarkFolder bookmarkFolder);
}
