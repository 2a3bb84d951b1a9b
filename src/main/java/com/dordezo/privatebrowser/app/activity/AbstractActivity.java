/*
 * A base activity that tracks whether instance state has been saved, and holds back the default
 * back action until after the next resume when it has. Activity results, page updates and server
 * updates are passed on to listener lists, and permission results go to PermissionManager. The
 * flag is set in onSaveInstanceState and cleared in onResume. Deferred tasks then run in
 * onPostResume.
 */
package com.dordezo.privatebrowser.app.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.Unit.UIThreadHelper;
import com.dordezo.privatebrowser.app.fragments.AbstractFragment;
import com.dordezo.privatebrowser.app.interfaces.OnPageUpdateListener;
import com.dordezo.privatebrowser.app.interfaces.UpdateCurrentServer;
import com.dordezo.privatebrowser.app.dordezo.server.PBServer;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.security.permissions.PermissionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class AbstractActivity extends AppCompatActivity {

    private static final String LOG_TAG = AbstractActivity.class.getSimpleName();
    /**
     * True from onSaveInstanceState until the next onResume.
     */
    boolean mOnSaveInstanceStateCalled = false;
    /**
     * Tasks queued while state is saved run in FIFO order after the next onResume. They are dropped
     * on destroy and never run.
     */
    private LinkedBlockingQueue<Runnable> mRunAtResume = new LinkedBlockingQueue<>();

    private List<ActivityListener> activityListeners = new ArrayList<>();
    private List<OnPageUpdateListener> mOnPageUpdateListeners = new ArrayList<>();
    private List<UpdateCurrentServer> mUpdateCurrentServers = new ArrayList<>();

    @Override
    protected void onDestroy() {
        clearRunAtResume();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        LogUtil.i(LOG_TAG, "onResume");
        super.onResume();
        // Cleared before onPostResume drains the queue, so deferred tasks see the state as not
        // saved.
        mOnSaveInstanceStateCalled = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Drained once the fragments are resumed as well: only then does the default back action
        // pop their back stack. Tasks added while draining also run in this same loop.
        while (mRunAtResume.peek() != null) {
            // Activity lifecycle callbacks run on the main thread, so nothing empties the queue
            // between the peek and the poll.
            mRunAtResume.poll().run();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mOnSaveInstanceStateCalled = true;
    }

    @Override
    public void onBackPressed() {
        LogUtil.i(LOG_TAG, "onBackPressed");
        AbstractFragment fragment = PrivateBrowserFragmentManager.getCurrentFragment(this);
        // With no current fragment, or when goBackByStack returns true, the default back action
        // runs; a false return means the fragment has handled back itself.
        if (fragment == null || fragment.goBackByStack()) {
            // After state is saved the fragment manager refuses back stack changes, so the action
            // waits in the queue.
            if (mOnSaveInstanceStateCalled) {
                addRunAtResume(() -> UIThreadHelper.runOnUIThread(this, () -> super.onBackPressed()));
            } else {
                UIThreadHelper.runOnUIThread(this, () -> super.onBackPressed());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Listeners run in registration order, after the base handling. A copy is walked, as a
        // listener may remove itself while it handles the result.
        for (ActivityListener activityListener : new ArrayList<>(activityListeners)) {
            activityListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void addActivityListener(ActivityListener activityListener) {

        // The same listener is never registered twice, so each result reaches it only once.
        if (!activityListeners.contains(activityListener)) {
            activityListeners.add(activityListener);
        }

    }

    public void removeActivityListener(ActivityListener activityListener) {

        activityListeners.remove(activityListener);
    }

    public void addOnPageUpdateListener(OnPageUpdateListener listener) {
        if (!mOnPageUpdateListeners.contains(listener)) {
            mOnPageUpdateListeners.add(listener);
        }
    }

    public void removeOnPageUpdateListener(OnPageUpdateListener listener) {
        mOnPageUpdateListeners.remove(listener);
    }

    public void notifyOnPageUpdateListener() {
        // Posted to the UI thread, where the live list is walked, so a listener that adds or
        // removes listeners inside onUpdate would break the loop.
        runOnUiThread(() -> {
            for (OnPageUpdateListener listener : mOnPageUpdateListeners) {
                listener.onUpdate();
            }
        });
    }

    public void addUpdateCurrentServer(UpdateCurrentServer listener) {
        if (!mUpdateCurrentServers.contains(listener)) {
            mUpdateCurrentServers.add(listener);
        }
    }

    public void removeUpdateCurrentServer(UpdateCurrentServer listener) {
        mUpdateCurrentServers.remove(listener);
    }

    public void notifyUpdateCurrentServer(PBServer server) {
        // The same rules as for page updates apply: UI thread, registration order, and the live
        // list is walked.
        runOnUiThread(() -> {
            for (UpdateCurrentServer updateCurrentServer : mUpdateCurrentServers) {
                updateCurrentServer.UpdateCurrentServer(server);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionManager gets the result after the base handling.
        PermissionManager.getInstance().onPermissionsObtained(permissions, grantResults, requestCode);
    }

    public boolean isOnSaveInstanceStateCalled() {
        return mOnSaveInstanceStateCalled;
    }

    /**
     * Also run from onDestroy, so tasks still queued at that point are dropped.
     */
    public void clearRunAtResume() {
        mRunAtResume.clear();
    }

    public void addRunAtResume(Runnable runnable) {
        mRunAtResume.add(runnable);
    }

}
