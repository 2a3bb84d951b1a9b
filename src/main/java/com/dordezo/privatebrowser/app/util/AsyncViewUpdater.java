/*
 * Singleton that posts server-change updates to the activity's UI thread. init must run before
 * updateServerViews, which otherwise has no activity and throws.
 */
package com.dordezo.privatebrowser.app.util;

import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.fragments.BrowserFragment;
import com.dordezo.privatebrowser.app.dordezo.server.PBServer;

public class AsyncViewUpdater {

    private static AsyncViewUpdater ourInstance = new AsyncViewUpdater();

    public static AsyncViewUpdater getInstance() {
        return ourInstance;
    }

    private AbstractActivity mActivity;

    private AsyncViewUpdater() {
    }

    public void init(AbstractActivity activity) {
        mActivity = activity;
    }

    public void updateServerViews(PBServer server) {
        // Both updates run together on the UI thread: first the activity, then the browser's
        // server marker.
        mActivity.runOnUiThread(() -> {
            mActivity.notifyUpdateCurrentServer(server);
            BrowserFragment.updateServerMarker(server);
        });
    }
}
