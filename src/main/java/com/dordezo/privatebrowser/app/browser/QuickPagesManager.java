/*
 * Keeps the quick-page grid: Record entries stored through RecordAction, plus a cached copy in
 * gridList. init seeds nine default pages once per user, guarded by a flag in the current user's
 * settings store. getGridList returns the cache or reloads it. Adds and removals by Record patch
 * the cache only after the database call succeeds, while removal by URL and updates drop the cache
 * so the next read reloads it.
 */
package com.dordezo.privatebrowser.app.browser;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.Database.RecordAction;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.BrowserUnit;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;

import java.util.List;

public class QuickPagesManager {

    private static final String LOG_TAG = QuickPagesManager.class.getSimpleName();
    /**
     * Settings key whose stored value, the string true, marks the default pages as already seeded.
     */
    private static final String QUICK_PAGES_DB_INIT = "QUICK_PAGES_DB_INI";

    private Context context;
    /**
     * A null value means the list was never loaded or was dropped after a change.
     */
    private List<Record> gridList;


    private static QuickPagesManager instance;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized QuickPagesManager getInstance() {
        if (instance == null) {
            instance = new QuickPagesManager();
        }
        return instance;
    }

    private QuickPagesManager() { }

    public void setContext(Context context) {
        this.context = context;
    }

    public void init() {

        context =  PrivateBrowserApplication.getInstance().getApplicationContext();

        // Boolean.valueOf returns true only for the string true, ignoring case, so a missing or
        // different value counts as not yet seeded.
        boolean DBInitialized = Boolean.valueOf(ApplicationSettingsManager.getInstance().getFromCurrentUsersDB(QUICK_PAGES_DB_INIT));
        if (!DBInitialized) {
            // The fourth argument gives the defaults the order 1 to 9. Each icon goes through
            // bitmap2RecordFilename before addQuickPage, which is the order addQuickPage(Record)
            // asks for.
            Record record = new Record(context.getString(R.string.S_PRIVATE_BROWSER), "https://www.home-site.example ", null, 1);
            BrowserUnit.bitmap2RecordFilename(context, record, BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_pb));
            addQuickPage(record);

            Record record2 = new Record(context.getString(R.string.S_VPN_UNLIMITED), "https://www.tunnel-app.example/en", null, 2);
            BrowserUnit.bitmap2RecordFilename(context, record2, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_vpn));
            addQuickPage(record2);

            Record record3 = new Record(context.getString(R.string.S_DORDEZO_SIGN), "https://docs.vendor.example", null, 3);
            BrowserUnit.bitmap2RecordFilename(context, record3, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_kss));
            addQuickPage(record3);

            Record record4 = new Record(context.getString(R.string.S_VPN_LITE), "https://small-tunnel.example", null, 4);
            BrowserUnit.bitmap2RecordFilename(context, record4, BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_vpn_lite));
            addQuickPage(record4);

            Record record5 = new Record(context.getString(R.string.S_BUSINESS_VPN), "https://www.vendor.example/office-tunnel/", null, 5);
            BrowserUnit.bitmap2RecordFilename(context, record5, BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_bvpn));
            addQuickPage(record5);

            Record googleRecord = new Record(context.getString(R.string.S_GOOGLE), "https://www.google.com/", null, 6);
            BrowserUnit.bitmap2RecordFilename(context, googleRecord, BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_google));
            addQuickPage(googleRecord);

            Record facebookRecord = new Record(context.getString(R.string.S_FACEBOOK), "https://m.facebook.com/", null, 7);
            BrowserUnit.bitmap2RecordFilename(context, facebookRecord, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_fb));
            addQuickPage(facebookRecord);

            Record yahooRecord = new Record(context.getString(R.string.S_YAHOO), "https://www.yahoo.com/", null, 8);
            BrowserUnit.bitmap2RecordFilename(context, yahooRecord, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_yahoo));
            addQuickPage(yahooRecord);

            Record linkedinRecord = new Record(context.getString(R.string.S_LINKEDIN), "https://www.linkedin.com/", null, 9);
            BrowserUnit.bitmap2RecordFilename(context, linkedinRecord, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_linkedin));
            addQuickPage(linkedinRecord);

            // The flag is written only after all nine pages have been added.
            ApplicationSettingsManager.getInstance().writeToCurrentUsersDB(QUICK_PAGES_DB_INIT, String.valueOf(true));
        }
    }

    public List<Record> getQuickPages() {
        // Always re-reads from the database and replaces the cache.
        gridList =  RecordAction.getInstance().listGrid();
        return gridList;
    }

    public void addQuickPage (String title, String url, String favIconFilename) {
        RecordAction action = RecordAction.getInstance();
        // The default pages are numbered from 1, so the next number follows the last of them.
        int desiredID = action.listGrid().size() + 1;
        // Example: with the nine default pages stored, the new record gets 10.
        Record item = new Record(title, url, favIconFilename, desiredID);

        // The cache is patched only when the insert succeeds and a cache exists; a null cache is
        // reloaded later by getGridList anyway.
        if (action.addGridItem(item) && gridList != null) {
            gridList.add(item);
        }
    }

    public void addQuickPage(Record item) {
        // add favicon file into local storage before using this function

        if (RecordAction.getInstance().addGridItem(item) && gridList != null) {
            gridList.add(item);
        }
    }

    public void removeQuickPage(Record item) {
        // Removal mirrors addition: the cached list changes only when the database delete reports
        // success.
        if (RecordAction.getInstance().deleteGridItem(item) && gridList != null) {
            gridList.remove(item);
        }
    }

    public void removeQuickPage(String url) {
        // Nothing from the delete by URL is used to patch the cache, so the whole cache is
        // dropped.
        RecordAction.getInstance().deleteGridItem(url);
        gridList = null;    // reset gridList
    }

    public boolean isQuickPageExists (String url) {
        return RecordAction.getInstance().checkGridItem(url);
    }

    public void updateQuickPage (Record item) {
        // After an update the cache is dropped, and the next getGridList rereads the changed
        // record.
        RecordAction.getInstance().updateGridItem(item);
        gridList = null;    // reset gridList
    }

    /**
     * Returns the cached list if there is one; otherwise it reloads through getQuickPages.
     */
    public List<Record> getGridList() {
        if (gridList != null) {
            return gridList;
        }
        else {
            return getQuickPages();
        }
    }
}
