/*
 * Opens or creates the per-user SQLite file and, when the file is first created, defines its seven
 * tables: bookmark folders, bookmarks, history, grid, tabs, white list and settings.
 */
package com.dordezo.privatebrowser.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The browser store of one user: the file is the given name plus ".db", as the cache clearing
 * expects.
 */
class RecordHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;

    RecordHelper(Context context, String name) {
        super(context, name + ".db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the file does not yet exist, so a change here reaches only newly
        // created files.
        db.execSQL("CREATE TABLE BOOKMARK_FOLDERS (FOLDER_ID INTEGER PRIMARY KEY AUTOINCREMENT, TITLE TEXT, PARENT_ID INTEGER)");
        // FOLDER_ID points at BOOKMARK_FOLDERS.FOLDER_ID, or at 0 for the root; no foreign key
        // enforces this.
        db.execSQL("CREATE TABLE BOOKMARKS (ID INTEGER PRIMARY KEY AUTOINCREMENT, TITLE TEXT, URL TEXT, FILENAME TEXT, ORDINAL INTEGER, FOLDER_ID INTEGER)");
        db.execSQL("CREATE TABLE HISTORY (ID INTEGER PRIMARY KEY AUTOINCREMENT, TITLE TEXT, URL TEXT, FILENAME TEXT, ORDINAL INTEGER)");
        db.execSQL("CREATE TABLE GRID (ID INTEGER PRIMARY KEY AUTOINCREMENT, TITLE TEXT, URL TEXT, FILENAME TEXT, ORDINAL INTEGER)");
        db.execSQL("CREATE TABLE TABS (ID INTEGER PRIMARY KEY AUTOINCREMENT, TITLE TEXT, URL TEXT, FILENAME TEXT, ORDINAL INTEGER)");
        // There is no key or uniqueness constraint, so the same domain may appear more than once.
        db.execSQL("CREATE TABLE WHITELIST (DOMAIN TEXT)");
        db.execSQL("CREATE TABLE SETTINGS (KEY TEXT, VALUE TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
