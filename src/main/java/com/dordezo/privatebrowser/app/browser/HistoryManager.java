/*
 * Keeps one shared, in-memory list of browsing history records, newest ordinal first, paged in
 * from RecordAction. getInstance creates the instance and runs init while no context is set; init
 * takes the application context and loads the first page through getHistoryList. Add, update and
 * remove write to RecordAction first and change the cached list only when that write returns true.
 */
package com.dordezo.privatebrowser.app.browser;

import android.content.Context;

import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.Database.RecordAction;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.Unit.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryManager {
    private static final String LOG_TAG = HistoryManager.class.getSimpleName();

    private ArrayList<Record> recordsList;

    private static HistoryManager instance;

    private Context context;

    private HistoryManager(){
        recordsList = new ArrayList<>();
    }

    public void setContext(Context context){
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. init runs again on any
     * call that finds the context null, for example after setContext(null).
     */
    public static synchronized HistoryManager getInstance(){
        if(instance == null){
            instance = new HistoryManager();
        }
        if(instance.context == null){
            instance.init();
        }

        return instance;
    }

    public void init(){
        context = PrivateBrowserApplication.getInstance().getApplicationContext();

        getHistoryList();
    }

    /**
     * The current cache size is the offset, so with 40 cached records the next LIMIT rows start at
     * row 40. Only the new page is returned, for callers to append.
     */
    public List<Record> loadMore() {
        List<Record> newData = RecordAction.getInstance().listHistory(recordsList.size(), RecordAction.LIMIT);
        recordsList.addAll(newData);
        LogUtil.v(LOG_TAG, "loadMore " + recordsList.size());
        return newData;
    }

    public void addHistoryItem(String title, String url, String fav, long pageID) {
        RecordAction action = RecordAction.getInstance();
        Record record = new Record(title, url, fav, pageID);
        if(action.addHistory(record)){
            if(recordsList != null) {
                recordsList.add(0, record);
                // Sorting by ordinal in descending order places the new record by its ordinal, not
                // at index 0: ordinal 5 goes ahead of ordinal 3.
                Collections.sort(recordsList, (history, t1) -> Long.compare(t1.getOrdinal(), history.getOrdinal()));
            }
        }
    }

    public void addHistoryItem(Record item) {
        LogUtil.v(LOG_TAG, "addHistoryItem " + item);
        if(RecordAction.getInstance().addHistory(item)){
            if(recordsList != null) {
                recordsList.add(0, item);
                Collections.sort(recordsList, (history, t1) -> Long.compare(t1.getOrdinal(), history.getOrdinal()));
            }
        }
    }

    public void updateHistoryItem(Record item) {
        LogUtil.v(LOG_TAG, "updateHistoryItem " + item);
        if(RecordAction.getInstance().updateHistory(item)){
            for(Record record : recordsList){
                // Records are matched by ID, not equals, so a fresh object carrying the same ID
                // replaces the cached one; break ends the loop right after the list is changed.
                if(record.getID() == item.getID()){
                    recordsList.set(recordsList.indexOf(record), item);
                    break;
                }
            }
        }
    }

    public void removeHistoryItem(Record value) {
        LogUtil.v(LOG_TAG, "removeHistoryItem " + value);
        if(RecordAction.getInstance().deleteHistory(value)){
            if(recordsList != null) {
                recordsList.remove(value);
            }
        }
    }

    public void clearAllHistory() {
        LogUtil.v(LOG_TAG, "clearAllHistory");
        // The cache is cleared whatever the database call does. clearUIHistory below empties only
        // the cache.
        RecordAction.getInstance().clearHistory();
        recordsList.clear();
    }

    public void clearUIHistory() {
        LogUtil.v(LOG_TAG, "clearAllHistory");
        recordsList.clear();
    }

    public List<Record> getHistoryList(){
        LogUtil.v(LOG_TAG, "getHistoryList " + recordsList.size());
        if(recordsList == null || recordsList.isEmpty()){
            loadMore();
        }
        // A copy is returned, so callers cannot change the cache. An empty cache loads the first
        // page before returning.
        return new ArrayList<>(recordsList);
    }

}
