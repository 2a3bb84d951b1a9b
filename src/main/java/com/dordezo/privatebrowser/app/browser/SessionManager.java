/*
 * Holds the saved browser tabs as Record entries through RecordAction, with a cached list in tabs.
 * The single instance is created when the class loads. init clears the cache, and getTabList
 * returns the cache or reloads it through getTabs. Adds and removals by Record patch the cache
 * only on database success, while removal by ID drops it.
 */
package com.dordezo.privatebrowser.app.browser;

import android.content.Context;

import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.Database.RecordAction;
import com.dordezo.privatebrowser.PrivateBrowserApplication;

import java.util.LinkedList;
import java.util.List;

public class SessionManager {


    public static final String HOME_TAB = "HomeTab";
    private Context context;
    private List<Record> tabs;


    private static SessionManager ourInstance = new SessionManager();

    public static SessionManager getInstance() {
        return ourInstance;
    }

    private SessionManager() { }


    public void init() {

        tabs = null;
        context =  PrivateBrowserApplication.getInstance().getApplicationContext();

    }


    public List<Record> getTabs() {

        tabs =  RecordAction.getInstance().getTabsList();
        // A null list from the database is replaced by an empty LinkedList, so callers never
        // receive null.
        if (tabs == null) {
            tabs = new LinkedList<>();
        }
        return tabs;
    }

    public void addTab (String title, String url, String favIconFilename) {

        RecordAction action = RecordAction.getInstance();
        // Tab numbers start at 0: with three tabs saved, the new one gets 3, unlike quick pages,
        // which start at 1.
        int desiredID = action.getTabsList().size();
        Record item = new Record(title, url, favIconFilename, desiredID);

        if (action.addTabItem(item) && tabs != null) {
            tabs.add(item);
        }
    }

    public void addTab(Record item) {
        // add favicon file into local storage before using this function

        if (RecordAction.getInstance().addTabItem(item) && tabs != null) {
            tabs.add(item);
        }
    }

    public void removeTab(Record item) {

        if (RecordAction.getInstance().deleteTabItem(item) && tabs != null) {
            tabs.remove(item);
        }
    }

    public void removeTab(String tabID) {
        RecordAction.getInstance().deleteTabItem(tabID);
        // Deleting by ID gives nothing to patch the cache with, so the cache is dropped and the
        // next getTabList reloads it.
        tabs = null;    // reset tabs
    }

    public boolean isTabExists (String tabID) {
        return RecordAction.getInstance().checkTabItem(tabID);
    }

    public boolean isTabExists (Record item) {
        return RecordAction.getInstance().checkTabItem(item);
    }

    public void updateTabPage (Record item) {
        RecordAction.getInstance().updateTabItem(item);
    }

    public List<Record> getTabList() {
        if (tabs != null) {
            return tabs;
        }
        else {
            return getTabs();
        }
    }



}
