package com.dordezo.privatebrowser.app.browser;

import android.content.Context;

import com.dordezo.privatebrowser.Database.BookmarkFolder;
import com.dordezo.privatebrowser.Database.BookmarkItem;
import com.dordezo.privatebrowser.Database.BookmarkRecord;
import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.Database.RecordAction;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * This class used to control all actions with Bookmarks
 */

public class BookmarksManager
{


	private static final String LOG_TAG = BookmarksManager.class.getSimpleName();
	private static final String BOOKMARKS_PAGES_DB_INI = "BOOKMARKS_PAGES_DB_INI";

	private static BookmarksManager instance;



	private HashMap<Long, HashSet<BookmarkRecord>> foldersMap;

	private List<BookmarkFolder> bookmarkFoldersList;

	private List<BookmarkItem> bookmarkList;


	private Context context;


	/**
	 * Default constructor
	 */
	private BookmarksManager()
	{


	}


	/**
	 * This method used to get instance of class, singleton pattern usage
	 *
	 * @return instance of class {@link BookmarksManager}
	 */
	public static synchronized BookmarksManager getInstance()
	{
		if (instance == null)
		{
			instance = new BookmarksManager();
		}

		return instance;
	}


	/**
	 * This method used to init manager and add default bookmarks on first start
	 */
	public void init()
	{
		context = PrivateBrowserApplication.getInstance().getApplicationContext();

		// No stored value reads as false, so the defaults are added only until the flag below is
		// written.
		if (!Boolean.valueOf(ApplicationSettingsManager.getInstance().getFromCurrentUsersDB(BOOKMARKS_PAGES_DB_INI)))
		{
			addDefaultBookmarks();
			// Written after the defaults are added, so a failure while adding them leaves the flag
			// unset.
			ApplicationSettingsManager.getInstance().writeToCurrentUsersDB(BOOKMARKS_PAGES_DB_INI, String.valueOf(true));
		}
	}


	/**
	 * This method used to add default pages to bookmarks
	 */
	private void addDefaultBookmarks()
	{
		List<Record> listItems = QuickPagesManager.getInstance().getQuickPages();

		for (Record item : listItems)
		{
			addBookmark(item.getTitle(), item.getURL(), item.getFilename(), BookmarkFolder.ROOT_FOLDER_ID);
		}
	}


	/**
	 * This method used to get bookmarks
	 */
	public List<BookmarkItem> getBookmarks()
	{
		List<BookmarkItem> list = RecordAction.getInstance().listBookmarks();
		// Replaces the cached list; each item is also placed under its parent folder when the map
		// exists.
		bookmarkList = list;
		for (BookmarkItem bookmarkItem : bookmarkList)
		{
			addRecordToFolder(bookmarkItem);
		}

		return bookmarkList;
	}


	/**
	 * This method used to add bookmarks, passed params for title and url
	 *
	 * @param title
	 * @param url
	 * @param filename icon file name
	 */
	public void addBookmark(String title, String url, String filename, long folderId)
	{
		RecordAction recordAction = RecordAction.getInstance();
		// The current number of grid records is passed to the new item as len.
		int len = recordAction.listGrid().size();
		BookmarkItem newBookmark = new BookmarkItem(title, url, filename, len, folderId);
		boolean isInserted = recordAction.addBookmark(newBookmark);
		if (isInserted) //if newBookmark successfully inserted, save newBookmark to bookmarkList
		{
			// When the list was never loaded, it is left alone; the next getBookmarkList call
			// reads the new row from the DB.
			if (bookmarkList != null)
			{
				bookmarkList.add(newBookmark);

				addRecordToFolder(newBookmark);
			}
		}

	}


	/**
	 * This method used to remove saved bookmark(passed param), and remove it from lists
	 *
	 * @param bookmarkItem saved bookmark
	 */
	public void removeBookmark(BookmarkItem bookmarkItem)
	{

		LogUtil.v(LOG_TAG, "removeBookmark " + bookmarkItem.getTitle());

		boolean isDeleted = RecordAction.getInstance().deleteBookmark(bookmarkItem);

		//if record successfully deleted, remove it from list
		if (isDeleted)
		{
			// The cached list and map change only when they are already loaded.
			if (bookmarkList != null)
			{
				bookmarkList.remove(bookmarkItem);
				removeRecordFromFolder(bookmarkItem);
			}

		}

	}


	/**
	 * This method used to remove bookmark by url, not use itent from lists
	 * (used for cases when deleting posible not exists in list )
	 *
	 * @param url
	 */
	public void removeBookmark(String url)
	{
		RecordAction.getInstance().deleteBookmark(url);
		// Both lists are dropped, so the next read reloads everything from the DB.
		clearData();//clear all list, because deleted bookmark may not be in the list

	}


	/**
	 * This method used to check is passed bookmark (url string) already saved
	 *
	 * @param url to check as bookmark
	 * @return true if already saved
	 */
	public boolean isBookmarkExists(String url)
	{
		return RecordAction.getInstance().checkBookmark(url);
	}


	/**
	 * This method used to update entry record in DB, if record exists, and clear lists.
	 *
	 * @param bookmarkItem
	 */
	public void updateBookmark(BookmarkItem bookmarkItem)
	{
		RecordAction.getInstance().updateBookmark(bookmarkItem);
		clearData();
	}


	/**
	 * This method used to get bookmark List, if it not initialized load from DB
	 *
	 * @return list of {@link BookmarkItem}
	 */
	public List<BookmarkItem> getBookmarkList()
	{
		if (bookmarkList != null)
		{
			return bookmarkList;
		}

		return getBookmarks();
	}


	/**
	 * This method used to add folder to DB and list of folders
	 *
	 * @param title news folder title
	 * @param parentFolderId news folder id in which new folder will be created
	 */
	public void addFolder(String title, long parentFolderId)
	{
		RecordAction recordAction = RecordAction.getInstance();
		BookmarkFolder newFolder = new BookmarkFolder(title, parentFolderId);
		recordAction.addBookmarkFolder(newFolder);
		// Folders are added to the cache only when the folder list is already loaded.
		if (bookmarkFoldersList != null)
		{
			bookmarkFoldersList.add(newFolder);
			addRecordToFolder(newFolder);
		}

	}


	public void updateFolder(BookmarkFolder folder)
	{
		RecordAction recordAction = RecordAction.getInstance();
		recordAction.updateBookmarkFolder(folder);
		clearData();
	}


	/**
	 * This method used to remove folder from DB and lists
	 *
	 * @param bookmarkFolder folder to remove
	 */
	public void removeFolder(BookmarkFolder bookmarkFolder)
	{

		LogUtil.v(LOG_TAG, "removeFolder " + bookmarkFolder.getTitle());

		RecordAction.getInstance().deleteBookmarkFolder(bookmarkFolder);

		// Children are looked up after the DB delete, from a map rebuilt from the DB; they still
		// carry this folder's id as their parent.
		HashSet<BookmarkRecord> folderArray = getFoldersMap().get(bookmarkFolder.getFolderID());

		// This only empties the map, so the local set of children stays intact while the loop
		// below walks it.
		clearData();//remove all data and relaod

		if (folderArray != null)
		{
			for (BookmarkRecord record : folderArray)
			{
				if (record instanceof BookmarkFolder)
				{
					// Recursion goes as deep as the folders are nested; each level reloads the map
					// through getFoldersMap.
					removeFolder((BookmarkFolder) record);
				}
				else if (record instanceof BookmarkItem)
				{
					removeBookmark((BookmarkItem) record);
				}
			}

		}
		// Recursive removals may have reloaded the lists, so the caches are dropped again once all
		// children are gone.
		clearData();
	}


	/**
	 * This method used to get bookmark extracted folders from DB and save it to list, adds each folder to its parent folder map
	 */
	public List<BookmarkFolder> getBookmarkFolders()
	{
		bookmarkFoldersList = RecordAction.getInstance().listBookmarkFolders();

		for (BookmarkRecord bookmarkFolder : bookmarkFoldersList)
		{
			addRecordToFolder(bookmarkFolder);
		}

		return bookmarkFoldersList;
	}


	/**
	 * This method used to add folder to parent folder map (if already not added)
	 *
	 * @param bookmarkRecord
	 */
	private void addRecordToFolder(BookmarkRecord bookmarkRecord)
	{
		// A null map means folders are not cached yet; the record is picked up when getFoldersMap
		// reloads.
		if (foldersMap != null)
		{
			HashSet<BookmarkRecord> folderArray = foldersMap.get(bookmarkRecord.getParentFolderID());

			if (folderArray == null)
			{
				folderArray = new HashSet<>();
				foldersMap.put(bookmarkRecord.getParentFolderID(), folderArray);
			}


			folderArray.add(bookmarkRecord);
		}
	}


	private void removeRecordFromFolder(BookmarkItem bookmark)
	{
		if (foldersMap == null)
		{
			return;
		}

		HashSet<BookmarkRecord> folderArray = foldersMap.get(bookmark.getParentFolderID());

		if (folderArray != null)
		{
			folderArray.remove(bookmark);
		}
	}


	/**
	 * This method used to get map of per folder record entries (folder items and bookmarks items)
	 */
	public HashMap<Long, HashSet<BookmarkRecord>> getFoldersMap()
	{
		// Every call clears the map and reloads all folders and bookmarks from the DB. The map is
		// keyed by parent folder id.
		if (foldersMap == null)
		{
			foldersMap = new HashMap<>();
		}
		foldersMap.clear();

		// Folders and bookmarks are only added to the map while it is non-null, so the map must
		// exist before this reload.
		getBookmarkFolders();

		getBookmarks();

		return foldersMap;
	}


	private void clearData()
	{
		bookmarkList = null;
		bookmarkFoldersList = null;

		if (foldersMap != null)
		{

			foldersMap.clear();
		}
	}

}
