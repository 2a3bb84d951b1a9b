/*
 * Keeps one SQLite database open through a RecordHelper and stores bookmark folders, bookmarks,
 * history, a domain whitelist, grid items, tabs and key/value settings in it. getInstance calls
 * checkReopen on every lookup, so the open database follows the login state: a per-user database
 * named by the settings hash when logged in, TEMP_DB otherwise. Each table has add, update, check,
 * delete, clear and list methods built the same way. They validate the item, build ContentValues
 * from trimmed text, and skip the SQL when database is null while usually still returning true.
 * Every public instance method is synchronized on the singleton, so table access never overlaps a
 * reopen or destroy, and list methods copy rows into memory and close the cursor before returning.
 */
package com.dordezo.privatebrowser.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.AuthManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class RecordAction {

	/**
	 * Created lazily by getInstance. The second null check inside the mSyncObject block makes
	 * concurrent first calls build only one instance.
	 */
	private static RecordAction instance = null;
	/**
	 * Database name handed to RecordHelper while nobody is logged in; checkReopen also compares it
	 * against mDBName.
	 */
	public static final String TEMP_DB = "TempDB";
	private static final Object mSyncObject = new Object();

	public static final int LIMIT = 15;
	/**
	 * Sentinel that getValue returns for an empty key, a missing row or no open database, so
	 * callers compare against it instead of null.
	 */
	public static final String NO_VALUE = "NO_VALUE";

	/**
	 * Null after close or when no open has succeeded yet; every SQL call checks it first and
	 * quietly does nothing when it is null.
	 */
	private SQLiteDatabase	database;
	/**
	 * Non-null means a database has been chosen; most add, update, check and delete methods return
	 * false while it is null.
	 */
	private RecordHelper helper;

	private ReentrantLock mLock = new ReentrantLock();
	private boolean		  mUserDB = false;
	private String		  mDBName;

	/**
	 * Methods other than getInstance never call checkReopen, so a reference kept across a login or
	 * logout keeps using the old database until getInstance runs again.
	 */
	public static RecordAction getInstance() {
		if( instance == null ) {
			synchronized( mSyncObject ) {
				if( instance == null ) {
					instance = new RecordAction();
				}
			}
		}
		// Runs on every lookup, including right after construction, where the constructor's open
		// leaves nothing to change.
		instance.checkReopen();
		return instance;
	}

	/**
	 * Opens the database for the current login state at once, so the first getInstance returns a
	 * usable object.
	 */
	private RecordAction() {
		checkReopen();
	}

	// Reopens the database when the login state or the user's database changes: the user's own database when logged in, the temporary one otherwise.
	private synchronized void checkReopen() {
		// Example: logged out, then the user signs in with hash H. isAuth becomes true while
		// mUserDB is still false, so destroy closes the TEMP_DB helper, the null helper triggers a
		// new RecordHelper for H, and mDBName becomes H.
		boolean isAuth = AuthManager.getInstance().isLoggedIn();
		String name = isAuth ? ApplicationSettingsManager.getInstance().getDBHash() : TEMP_DB;
		// mUserDB holds the login state the open database was chosen for, mDBName its name (the
		// hash is stored only once the server has accepted the sign-in). On the first call nothing
		// is destroyed, and the null helper below triggers the open.
		if( mUserDB != isAuth || !TextUtils.equals( name, mDBName ) ) {
			destroy();
		}

		// Also covers a database that was closed elsewhere or an earlier open that threw: the
		// helper is then replaced even though the name did not change.
		if ( helper == null || database == null || !database.isOpen() ) {
				Context context = PrivateBrowserApplication.getInstance().getApplicationContext();

				if (AuthManager.getInstance().isLoggedIn()) {
					helper = new RecordHelper( context,
                            ApplicationSettingsManager.getInstance().getDBHash());
				} else {
					helper = new RecordHelper( context, TEMP_DB );
				}
				// If getWritableDatabase throws, open only logs it, database keeps its earlier
				// value, and the table methods skip their SQL.
				open( true );
				// Recorded only after an open attempt, so the next call compares against the name
				// that was actually used.
				mDBName = name;
		}
		// Updated on every call so the next comparison sees the login state this call handled.
		mUserDB = isAuth;
	}

	/**
	 * Releases mLock if this thread holds it, then closes the helper. Because helper becomes null,
	 * the next getInstance opens a fresh database.
	 */
	public synchronized void destroy() {
		// release lock
		if( mLock.isHeldByCurrentThread() ) {
			mLock.unlock();
		}
		close();

	}

	/**
	 * Only open(true) is called, from checkReopen. Exceptions are printed and sent to Crashlytics,
	 * not rethrown, so callers see a failed open only as a null or unchanged database.
	 */
	private void open( boolean writable ) {
			if( null != helper ) {
					try {
							if ( writable )
									database = helper.getWritableDatabase();
							else
									database = helper.getReadableDatabase();
					} catch ( Exception e ) {
							e.printStackTrace();
							Crashlytics.logException(e);
					}
			}
	}

	/**
	 * Clears helper and database together, which is what makes checkReopen and the table methods
	 * treat the object as closed.
	 */
	private void close() {
			if ( null != helper ) {
					helper.close();
					helper = null;
					database = null;
			}
	}

	/**
	 * Needs a non-empty title and a folder ID that is not negative. The incoming ID is not
	 * written; the row ID from insert replaces it, and that is -1 on insert failure or 0 with no
	 * open database. Example: title " Work " is stored as "Work" and the item gets the new row ID.
	 */
	public synchronized boolean addBookmarkFolder( BookmarkFolder item ) {
			if( null != item
							&& !TextUtils.isEmpty( item.getTitle() ) ) {
					if ( item.getFolderID() < 0 )
							return ( false );

					if ( null == helper )
							return ( false );

					ContentValues values = new ContentValues();
					values.put( "TITLE", item
							.getTitle().trim() );
					values.put( "PARENT_ID", item.getParentID() );

					item.setFolderID( database != null ? database.insert(
							"BOOKMARK_FOLDERS", null, values )
							: 0 );
					return true;
			} else
					return ( false );
	}

	/**
	 * Rewrites TITLE and PARENT_ID of the row whose FOLDER_ID equals the item's ID, and returns
	 * true even if no row matched.
	 */
	public synchronized boolean updateBookmarkFolder( BookmarkFolder item ) {
			if ( null != item && !TextUtils.isEmpty( item.getTitle() ) ) {
					if ( item.getFolderID() < 0 )
							return ( false );

					if ( null == helper )
							return ( false );

					ContentValues values = new ContentValues();
					values.put( "FOLDER_ID",
							item.getFolderID() );
					values.put( "TITLE", item
							.getTitle().trim() );
					values.put( "PARENT_ID", item.getParentID() );

					if ( database != null )
							database.update(
									"BOOKMARK_FOLDERS",
									values,
									"FOLDER_ID=?",
									new String[] { item.getFolderID() + "" } );
					return true;
			} else
					return ( false );
	}

	/**
	 * Looks up by folder ID only; the title must be non-empty but is never compared. Returns true
	 * when at least one matching row exists.
	 */
	public synchronized boolean checkBookmarkFolder( BookmarkFolder item ) {
			if ( null != item && !TextUtils.isEmpty( item.getTitle() ) ) {
					if ( item.getFolderID() < 0 )
							return ( false );

					if ( null == helper )
							return ( false );

					// The cursor is null only when no database is open, which the code below
					// reports as false.
					Cursor cursor = database != null ? database.query(
							"BOOKMARK_FOLDERS",
							new String[] { "FOLDER_ID" },
							"FOLDER_ID=?",
							new String[] { item.getFolderID() + "" }, null,
							null, null ) : null;
					if ( null != cursor ) {
							boolean res = cursor.moveToFirst();
							cursor.close();
							return ( res );
					}
					return ( false );
			} else
					return ( false );
	}

	/**
	 * Same lookup by a bare ID, without the title check.
	 */
	public synchronized boolean checkBookmarkFolder( int folderID ) {
			if ( folderID < 0 )
					return ( false );

			if ( null == helper )
					return ( false );

			Cursor cursor = database != null ? database.query(
					"BOOKMARK_FOLDERS",
					new String[] { "FOLDER_ID" },
					"FOLDER_ID=?",
					new String[] { folderID + "" }, null, null, null ) : null;
			if ( null != cursor ) {
					boolean res = cursor.moveToFirst();
					cursor.close();
					return ( res );
			}
			return ( false );
	}

	public synchronized void clearBookmarkFolders() {
			if ( database != null )
					database.execSQL( "DELETE FROM BOOKMARK_FOLDERS" );
	}

	/**
	 * Removes only the BOOKMARK_FOLDERS row; bookmarks whose FOLDER_ID points at it are left as
	 * they are.
	 */
	public synchronized boolean deleteBookmarkFolder( BookmarkFolder item ) {
			if ( null != item && !TextUtils.isEmpty( item.getTitle() ) ) {
					if ( item.getFolderID() < 0 )
							return ( false );

					if ( null == helper )
							return ( false );

					if ( database != null )
							database.execSQL( "DELETE FROM BOOKMARK_FOLDERS WHERE FOLDER_ID = \""
									+ item.getFolderID() + "\"" );

					return ( true );
			} else
					return ( false );
	}

	/**
	 * Unlike the item overload, this skips the helper check and returns true whenever the ID is
	 * not negative.
	 */
	public synchronized boolean deleteBookmarkFolder( int folderID ) {
			if ( folderID < 0 )
					return ( false );

			if ( database != null )
					database.execSQL( "DELETE FROM BOOKMARK_FOLDERS WHERE FOLDER_ID = \""
							+ folderID + "\"" );

			return ( true );
	}

	/**
	 * Reads columns by position, so it depends on the FOLDER_ID, TITLE, PARENT_ID projection in
	 * listBookmarkFolders.
	 */
	private synchronized BookmarkFolder getBookmarkFolderItem( Cursor cursor ) {
			BookmarkFolder rec = new BookmarkFolder();
			rec.setFolderID( cursor.getInt( 0 ) );
			rec.setTitle( cursor.getString( 1 ) );
			rec.setParentID( cursor.getInt( 2 ) );
			return ( rec );
	}

	/**
	 * Returns folders ordered by FOLDER_ID, or an empty list when no database is open.
	 */
	public synchronized List<BookmarkFolder> listBookmarkFolders() {
			List<BookmarkFolder> result = new LinkedList<BookmarkFolder>();

			Cursor cursor = database != null ? database.query(
					"BOOKMARK_FOLDERS",
					new String[] { "FOLDER_ID",
							"TITLE",
							"PARENT_ID" },
					null, null, null, null,
					"FOLDER_ID" ) : null;

			if ( null == cursor )
					return ( result );

			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// body never runs.
			cursor.moveToFirst();
			while ( !cursor.isAfterLast() ) {
					BookmarkFolder rec = getBookmarkFolderItem( cursor );
					result.add( rec );
					cursor.moveToNext();
			}
			cursor.close();

			return ( result );
	}

	/**
	 * Needs a non-empty title and URL and an ordinal that is not negative; the item's ID is set
	 * from the insert the same way as for folders.
	 */
	public synchronized boolean addBookmark( BookmarkItem item ) {
			if( null != item
							&& !TextUtils.isEmpty( item.getTitle() )
							&& !TextUtils.isEmpty( item.getURL() ) ) {
					if ( item.getOrdinal() < 0 )
							return ( false );

					if ( null == helper )
							return ( false );

					// Example: " icon.png " becomes "icon.png", while an empty or null filename is
					// stored as SQL NULL.
					String filename = item.getFilename();
					if ( !TextUtils.isEmpty( filename ) )
							filename = filename.trim();
					else
							filename = null;

					ContentValues values = new ContentValues();
					values.put( "TITLE", item
							.getTitle().trim() );
					values.put( "URL", item.getURL()
							.trim() );
					values.put( "FILENAME", filename );
					values.put( "ORDINAL",
							item.getOrdinal() );
					values.put( "FOLDER_ID",
							item.getFolderID() );

					item.setID( database != null ? database.insert(
							"BOOKMARKS", null, values ) : 0 );
					return true;
			} else
					return ( false );
	}

	/**
	 * Matches on the bookmark ID and rewrites every field, FOLDER_ID included, so it can also move
	 * a bookmark to another folder.
	 */
	public synchronized boolean updateBookmark( BookmarkItem item ) {
			if ( null != item && !TextUtils.isEmpty( item.getTitle() )
					&& !TextUtils.isEmpty( item.getURL() ) ) {
					if ( item.getOrdinal() < 0 )
							return ( false );

					if ( null == helper )
							return ( false );

					String filename = item.getFilename();
					if ( !TextUtils.isEmpty( filename ) )
							filename = filename.trim();
					else
							filename = null;

					ContentValues values = new ContentValues();
					values.put( "TITLE", item
							.getTitle().trim() );
					values.put( "URL", item.getURL()
							.trim() );
					values.put( "FILENAME", filename );
					values.put( "ORDINAL",
							item.getOrdinal() );
					values.put( "FOLDER_ID",
							item.getFolderID() );

					if ( database != null )
							database.update(
									"BOOKMARKS",
									values,
									"ID=?",
									new String[] { item.getID() + "" } );
					return true;
			} else
					return ( false );
	}

	/**
	 * Requires a non-blank URL but checks existence by ID only.
	 */
	public synchronized boolean checkBookmark( BookmarkItem item ) {
			if ( null != item && item.getURL() != null
					&& !item.getURL().trim().isEmpty() ) {
					if ( null == helper )
							return ( false );

					Cursor cursor = database != null ? database.query(
							"BOOKMARKS",
							new String[] { "ID" },
							"ID=?",
							new String[] { item.getID() + "" }, null, null,
							null ) : null;
					if ( null != cursor ) {
							boolean res = cursor.moveToFirst();
							cursor.close();
							return ( res );
					}
					return ( false );
			} else
					return ( false );
	}

	/**
	 * Matches the stored URL exactly. Because add and update store trimmed URLs, " a.com" will not
	 * find a row saved as "a.com".
	 */
	public synchronized boolean checkBookmark( String item ) {
			if ( TextUtils.isEmpty( item ) )
					return ( false );

			Cursor cursor = database != null ? database.query(
					"BOOKMARKS",
					new String[] { "URL" },
					"URL=?",
					new String[] { item }, null, null, null ) : null;
			if ( null != cursor ) {
					boolean res = cursor.moveToFirst();
					cursor.close();
					return ( res );
			}
			return ( false );
	}

	public synchronized void clearBookmarks() {
			if ( database != null )
					database.execSQL( "DELETE FROM BOOKMARKS" );
	}

	/**
	 * Validates the URL but deletes by ID. It has no helper check and returns true even without a
	 * database.
	 */
	public synchronized boolean deleteBookmark( BookmarkItem item ) {
			if ( null != item && item.getURL() != null
					&& !item.getURL().trim().isEmpty() ) {
					if ( database != null )
							database.execSQL( "DELETE FROM BOOKMARKS WHERE ID = \""
									+ item.getID() + "\"" );

					return ( true );
			} else
					return ( false );
	}

	/**
	 * Deletes every row whose URL equals the argument and always returns true.
	 */
	public synchronized boolean deleteBookmark( String item ) {
			if ( database != null )
					database.execSQL( "DELETE FROM BOOKMARKS WHERE URL = ?",
							new Object[] { item } );

			return ( true );
	}

	/**
	 * Reads columns by position; it depends on the ID, TITLE, URL, FILENAME, ORDINAL, FOLDER_ID
	 * order used in listBookmarks.
	 */
	private synchronized BookmarkItem getBookmarkItem( Cursor cursor ) {
			BookmarkItem rec = new BookmarkItem();
			rec.setID( cursor.getInt( 0 ) );
			rec.setTitle( cursor.getString( 1 ) );
			rec.setURL( cursor.getString( 2 ) );
			rec.setFilename( cursor.getString( 3 ) );
			rec.setOrdinal( cursor.getInt( 4 ) );
			rec.setFolderID( cursor.getInt( 5 ) );
			return ( rec );
	}

	/**
	 * Ordered by ORDINAL. The result is wrapped in Collections.synchronizedList, which locks
	 * single calls, though iterating it still needs the caller to synchronize on the list.
	 */
	public synchronized List<BookmarkItem> listBookmarks() {
			List<BookmarkItem> result = new LinkedList<>();

			Cursor cursor = database != null ? database.query(
					"BOOKMARKS",
					new String[] { "ID",
							"TITLE",
							"URL",
							"FILENAME",
							"ORDINAL",
							"FOLDER_ID" }, null,
					null, null, null, "ORDINAL" )
					: null;

			if ( null == cursor )
					return ( result );

			cursor.moveToFirst();
			while ( !cursor.isAfterLast() ) {
					BookmarkItem rec = getBookmarkItem( cursor );
					result.add( rec );
					cursor.moveToNext();
			}
			cursor.close();

			return Collections.synchronizedList( result );
	}

	/**
	 * Same checks as addBookmark, with no folder column, and inline data:text/html pages are never
	 * recorded.
	 */
	public synchronized boolean addHistory( Record item ) {
			if( null != item
							&& !TextUtils.isEmpty( item.getTitle() )
							&& !TextUtils.isEmpty( item.getURL() ) ) {
					if ( item.getURL().startsWith("data:text/html") )
							return( false );


					if ( item.getOrdinal() < 0 )
							return ( false );

					if ( null == helper )
							return ( false );

					String filename = item.getFilename();
					if ( !TextUtils.isEmpty( filename ) )
							filename = filename.trim();
					else
							filename = null;

					ContentValues values = new ContentValues();
					values.put( "TITLE", item.getTitle().trim() );
					values.put( "URL", item.getURL().trim() );
					values.put( "FILENAME", filename );
					values.put( "ORDINAL", item.getOrdinal() );



					item.setID( database != null ? database.insert( "HISTORY", null, values ) : 0 );
					return true;
			} else
					return ( false );
	}

	/**
	 * Rewrites the history row with the item's ID and returns true even if no row matched.
	 */
	public synchronized boolean updateHistory( Record item ) {
			if ( null != item && !TextUtils.isEmpty( item.getTitle() )
					&& !TextUtils.isEmpty( item.getURL() ) ) {
					if ( item.getOrdinal() < 0 )
							return ( false );

					if ( null == helper )
							return ( false );

					String filename = item.getFilename();
					if ( !TextUtils.isEmpty( filename ) )
							filename = filename.trim();
					else
							filename = null;

					ContentValues values = new ContentValues();
					values.put( "TITLE", item
							.getTitle().trim() );
					values.put( "URL", item.getURL()
							.trim() );
					values.put( "FILENAME", filename );
					values.put( "ORDINAL",
							item.getOrdinal() );

					if ( database != null )
							database.update(
									"HISTORY",
									values,
									"ID=?",
									new String[] { item.getID() + "" } );
					return true;
			} else
					return ( false );
	}

	public synchronized void clearHistory() {
			if ( database != null )
					database.execSQL( "DELETE FROM HISTORY" );
	}

	/**
	 * Requires an ordinal strictly above zero, while add accepts zero, so a record with ordinal 0
	 * returns false here without any delete.
	 */
	public synchronized boolean deleteHistory( Record item ) {
			if ( null != item && item.getOrdinal() > 0 ) {
					if ( null == helper )
							return ( false );

					if ( database != null )
							database.execSQL( "DELETE FROM HISTORY WHERE ID = "
									+ item.getID() );

					return ( true );
			} else
					return ( false );
	}

	/**
	 * Shared by the history, grid and tab lists, whose projections all start ID, TITLE, URL,
	 * FILENAME, ORDINAL; the ordinal is read as a long.
	 */
	private synchronized Record getRecord( Cursor cursor ) {
			Record rec = new Record();
			rec.setID( cursor.getInt( 0 ) );
			rec.setTitle( cursor.getString( 1 ) );
			rec.setURL( cursor.getString( 2 ) );
			rec.setFilename( cursor.getString( 3 ) );
			rec.setOrdinal( cursor.getLong( 4 ) );
			return ( rec );
	}

	/**
	 * Pages history newest-first by ORDINAL. Example: offset 30 and limit 15 build the limit
	 * clause "30,15", which skips 30 rows and returns up to the next 15.
	 */
	public synchronized List<Record> listHistory( int offset, int limit ) {
			List<Record> result = new LinkedList<>();

			Cursor cursor = database != null ? database.query(
					"HISTORY",
					new String[] { "ID",
							"TITLE",
							"URL",
							"FILENAME",
							"ORDINAL" }, null,
					null, null, null, "ORDINAL DESC", offset + "," + limit )
					: null;

			if ( null == cursor )
					return ( result );

			cursor.moveToFirst();
			while ( !cursor.isAfterLast() ) {
					Record rec = getRecord( cursor );
					result.add( rec );
					cursor.moveToNext();
			}
			cursor.close();

			return ( result );
	}

	/**
	 * Stores the trimmed domain and returns true even if the insert fails, since insert reports
	 * failure through its return value, which is ignored.
	 */
	public synchronized boolean addDomain( String item ) {
			if ( null != item && !item.trim().isEmpty() ) {
					if ( null == helper )
							return ( false );

					ContentValues values = new ContentValues();
					values.put( "DOMAIN", item.trim() );

					if ( database != null )
							database.insert( "WHITELIST", null, values );

					return true;
			} else
					return ( false );
	}

	/**
	 * Matches the trimmed argument exactly against stored domains, and returns true if any row
	 * matches.
	 */
	public synchronized boolean checkDomain( String item ) {
			if ( null != item && !item.trim().isEmpty() ) {
					if ( null == helper )
							return ( false );

					Cursor cursor = database != null ? database.query(
							"WHITELIST",
							new String[] { "DOMAIN" },
							"DOMAIN=?",
							new String[] { item.trim() }, null, null, null )
							: null;
					if ( null != cursor ) {
							boolean res = cursor.moveToFirst();
							cursor.close();
							return ( res );
					}
					return ( false );
			} else
					return ( false );
	}

	public synchronized void clearDomains() {
			if ( database != null )
					database.execSQL( "DELETE FROM WHITELIST" );
	}

	/**
	 * Deletes by the trimmed domain, so " example.org " removes a row stored as "example.org".
	 */
	public synchronized boolean deleteDomain( String item ) {
			if ( null != item && !item.trim().isEmpty() ) {
					if ( null == helper )
							return ( false );

					if ( database != null )
							database.execSQL( "DELETE FROM WHITELIST WHERE DOMAIN = ?",
									new Object[] { item.trim() } );

					return ( true );
			} else
					return ( false );
	}

	/**
	 * Returns every domain sorted by its text, or an empty list with no open database.
	 */
	public synchronized List<String> listDomains() {
			List<String> result = new ArrayList<>();

			Cursor cursor = database != null ? database.query(
					"WHITELIST",
					new String[] { "DOMAIN" },
					null, null, null, null,
					"DOMAIN" ) : null;

			if ( null == cursor )
					return ( result );

			cursor.moveToFirst();
			while ( !cursor.isAfterLast() ) {
					String rec = cursor.getString( 0 );
					result.add( rec );
					cursor.moveToNext();
			}
			cursor.close();

			return ( result );
	}

	/**
	 * Same checks and filename handling as addHistory, but it has no data: URL filter and inserts
	 * into GRID.
	 */
	public synchronized boolean addGridItem( Record item ) {
			if( null != item
							&& !TextUtils.isEmpty( item.getTitle() )
							&& !TextUtils.isEmpty( item.getURL() ) ) {
					if ( item.getOrdinal() < 0 )
							return ( false );

					if ( null == helper )
							return ( false );

					String filename = item.getFilename();
					if ( !TextUtils.isEmpty( filename ) )
							filename = filename.trim();
					else
							filename = null;

					ContentValues values = new ContentValues();
					values.put( "TITLE", item.getTitle().trim() );
					values.put( "URL", item.getURL().trim() );
					values.put( "FILENAME", filename );
					values.put( "ORDINAL", item.getOrdinal() );


					item.setID( database != null ? database.insert( "GRID", null, values ) : 0 );
					return true;
			} else
					return ( false );
	}

	public synchronized boolean updateGridItem( Record item ) {
			if ( null != item && !TextUtils.isEmpty( item.getTitle() )
					&& !TextUtils.isEmpty( item.getURL() ) ) {
					if ( item.getOrdinal() < 0 )
							return ( false );

					if ( null == helper )
							return ( false );

					String filename = item.getFilename();
					if ( !TextUtils.isEmpty( filename ) )
							filename = filename.trim();
					else
							filename = null;

					ContentValues values = new ContentValues();
					values.put( "TITLE", item
							.getTitle().trim() );
					values.put( "URL", item.getURL()
							.trim() );
					values.put( "FILENAME", filename );
					values.put( "ORDINAL",
							item.getOrdinal() );

					if ( database != null )
							database.update(
									"GRID",
									values,
									"ID=?",
									new String[] { item.getID() + "" } );
					return true;
			} else
					return ( false );
	}

	/**
	 * Validates the URL but looks the row up by ID.
	 */
	public synchronized boolean checkGridItem( Record item ) {
			if ( null != item && item.getURL() != null
					&& !item.getURL().trim().isEmpty() ) {
					if ( null == helper )
							return ( false );

					Cursor cursor = database != null ? database.query(
							"GRID",
							new String[] { "ID" },
							"ID=?",
							new String[] { item.getID() + "" }, null, null,
							null ) : null;
					if ( null != cursor ) {
							boolean res = cursor.moveToFirst();
							cursor.close();
							return ( res );
					}
					return ( false );
			} else
					return ( false );
	}

	/**
	 * Exact match on the stored, already trimmed URL.
	 */
	public synchronized boolean checkGridItem( String item ) {
			if ( TextUtils.isEmpty( item ) )
					return ( false );

			Cursor cursor = database != null ? database.query(
					"GRID",
					new String[] { "URL" },
					"URL=?",
					new String[] { item }, null, null, null ) : null;
			if ( null != cursor ) {
					boolean res = cursor.moveToFirst();
					cursor.close();
					return ( res );
			}
			return ( false );
	}

	public synchronized boolean deleteGridItem( Record item ) {
			if ( null != item && item.getURL() != null
					&& !item.getURL().trim().isEmpty() ) {
					if ( null == helper )
							return ( false );

					if ( database != null )
							database.execSQL( "DELETE FROM GRID WHERE ID = \""
									+ item.getID() + "\"" );

					return ( true );
			} else
					return ( false );
	}

	/**
	 * Unlike the item overload, this has no empty or helper check; it deletes every row with that
	 * URL and always returns true.
	 */
	public synchronized boolean deleteGridItem( String item ) {

			if ( database != null )
					database.execSQL( "DELETE FROM GRID WHERE URL = ?",
							new Object[] { item } );

			return ( true );
	}

	public synchronized void clearGrid() {
			if ( database != null )
					database.execSQL( "DELETE FROM GRID" );
	}

	/**
	 * Ordered by ORDINAL and returned as a synchronizedList, like listBookmarks.
	 */
	public synchronized List<Record> listGrid() {
			List<Record> result = new LinkedList<>();

			Cursor cursor = database != null ? database.query(
					"GRID",
					new String[] { "ID",
							"TITLE",
							"URL",
							"FILENAME",
							"ORDINAL" }, null,
					null, null, null, "ORDINAL" )
					: null;

			if ( null == cursor )
					return ( result );

			cursor.moveToFirst();
			while ( !cursor.isAfterLast() ) {
					Record rec = getRecord( cursor );
					result.add( rec );
					cursor.moveToNext();
			}
			cursor.close();

			return Collections.synchronizedList( result );
	}


	/**
	 * Tabs are stored like grid items: trimmed title and URL, an empty filename becomes NULL, and
	 * the ID comes from the insert.
	 */
	public synchronized boolean addTabItem( Record item ) {
			if( null != item
							&& !TextUtils.isEmpty( item.getTitle() )
							&& !TextUtils.isEmpty( item.getURL() ) ) {

					if ( item.getOrdinal() < 0 )
							return ( false );

					if ( null == helper )
							return ( false );

					String filename = item.getFilename();
					if ( !TextUtils.isEmpty( filename ) )
							filename = filename.trim();
					else
							filename = null;

					ContentValues values = new ContentValues();
					values.put( "TITLE", item.getTitle().trim() );
					values.put( "URL", item.getURL().trim() );
					values.put( "FILENAME", filename );
					values.put( "ORDINAL", item.getOrdinal() );


					item.setID( database != null ? database.insert( "TABS", null, values ) : 0 );
					return true;
			} else
					return ( false );
	}

	public synchronized boolean updateTabItem( Record item ) {
			if ( null != item && !TextUtils.isEmpty( item.getTitle() )
					&& !TextUtils.isEmpty( item.getURL() ) ) {
					if ( item.getOrdinal() < 0 )
							return ( false );

					if ( null == helper )
							return ( false );

					String filename = item.getFilename();
					if ( !TextUtils.isEmpty( filename ) )
							filename = filename.trim();
					else
							filename = null;

					ContentValues values = new ContentValues();
					values.put( "TITLE", item
							.getTitle().trim() );
					values.put( "URL", item.getURL()
							.trim() );
					values.put( "FILENAME", filename );
					values.put( "ORDINAL",
							item.getOrdinal() );

					if ( database != null )
							database.update(
									"TABS",
									values,
									"ID=?",
									new String[] { item.getID() + "" } );
					return true;
			} else
					return ( false );
	}

	/**
	 * Validates the URL but checks existence by ID.
	 */
	public synchronized boolean checkTabItem( Record item ) {
			if ( null != item && item.getURL() != null
					&& !item.getURL().trim().isEmpty() ) {
					if ( null == helper )
							return ( false );

					Cursor cursor = database != null ? database.query(
							"TABS",
							new String[] { "ID" },
							"ID=?",
							new String[] { item.getID() + "" }, null, null,
							null ) : null;
					if ( null != cursor ) {
							boolean res = cursor.moveToFirst();
							cursor.close();
							return ( res );
					}
					return ( false );
			} else
					return ( false );
	}

	/**
	 * Has no empty-string check, unlike checkGridItem(String); the argument is bound as-is against
	 * the trimmed stored URLs.
	 */
	public synchronized boolean checkTabItem( String item ) {

			Cursor cursor = database != null ? database.query(
					"TABS",
					new String[] { "URL" },
					"URL=?",
					new String[] { item }, null, null, null ) : null;
			if ( null != cursor ) {
					boolean res = cursor.moveToFirst();
					cursor.close();
					return ( res );
			}
			return ( false );
	}

	public synchronized boolean deleteTabItem( Record item ) {
			if ( null != item && item.getURL() != null
					&& !item.getURL().trim().isEmpty() ) {
					if ( null == helper )
							return ( false );

					if ( database != null )
							database.execSQL( "DELETE FROM TABS WHERE ID = \""
									+ item.getID() + "\"" );

					return ( true );
			} else
					return ( false );
	}

	/**
	 * Deletes every tab with that URL and always returns true.
	 */
	public synchronized boolean deleteTabItem( String item ) {

			if ( database != null )
					database.execSQL( "DELETE FROM TABS WHERE URL = ?",
							new Object[] { item } );

			return ( true );
	}

	public synchronized void clearTab() {
			if ( database != null )
					database.execSQL( "DELETE FROM TABS" );
	}

	/**
	 * Returns tabs ordered by ORDINAL as a plain list, not wrapped like listGrid.
	 */
	public synchronized List<Record> getTabsList() {
			List<Record> result = new LinkedList<>();

			Cursor cursor = database != null ? database.query(
					"TABS",
					new String[] { "ID",
							"TITLE",
							"URL",
							"FILENAME",
							"ORDINAL" }, null,
					null, null, null, "ORDINAL" )
					: null;

			if ( null == cursor )
					return ( result );

			cursor.moveToFirst();
			while ( !cursor.isAfterLast() ) {
					Record rec = getRecord( cursor );
					result.add( rec );
					cursor.moveToNext();
			}
			cursor.close();

			return ( result );
	}

	/**
	 * Reads the single VALUE column for the key. Example: getValue("x") with no stored row leaves
	 * the cursor after the last row and returns NO_VALUE.
	 */
	public synchronized String getValue( String key ) {
			if ( null == key || key.isEmpty() )
					return ( NO_VALUE );

			if ( database != null ) {
					Cursor cursor = database.rawQuery( "SELECT VALUE FROM SETTINGS WHERE KEY =?",
							new String[] { key } );
					String result = NO_VALUE;
					cursor.moveToFirst();
					if ( !cursor.isAfterLast() )
							result = cursor
									.getString( cursor
											.getColumnIndex( "VALUE" ) );

					cursor.close();
					return result;
			}
			return ( NO_VALUE );
	}

	/**
	 * Deletes any row with the key before inserting, so values written here keep one row per key.
	 * An empty value is rejected, so removeValue is the way to clear a key.
	 */
	public synchronized boolean setValue( String key, String value ) {
			if ( null == key || TextUtils.isEmpty( key ) )
					return ( false );
			if ( null == value || TextUtils.isEmpty( value ) )
					return ( false );
			if ( null == helper )
					return ( false );

			ContentValues values = new ContentValues();
			values.put( "KEY", key );
			values.put( "VALUE", value );

			if ( database != null ) {
					database.delete( "SETTINGS",
							"KEY =?",
							new String[] { key } );
					database.insert( "SETTINGS", null, values );
			}
			return true;
	}

	/**
	 * Returns true whether or not a row with the key existed.
	 */
	public synchronized boolean removeValue( String key ) {
			if ( null == key || TextUtils.isEmpty( key ) )
					return ( false );
			if ( null == helper )
					return ( false );

			if ( database != null )
					database.delete( "SETTINGS",
							"KEY =?",
							new String[] { key } );
			return true;
	}

	/**
	 * Empties all seven tables of whichever database is open now; a database for the other login
	 * state is not touched, and the helper stays open.
	 */
	public synchronized void clearAll() {
			if ( database != null ) {
					database.delete( "SETTINGS", null, null );
					database.delete( "TABS", null, null );
					database.delete( "BOOKMARK_FOLDERS", null, null );
					database.delete( "BOOKMARKS", null, null );
					database.delete( "GRID", null, null );
					database.delete( "HISTORY", null, null );
					database.delete( "WHITELIST", null, null );
			}
	}

}
