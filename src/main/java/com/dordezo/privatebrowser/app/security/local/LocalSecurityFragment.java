/*
 * Base for lock-screen fragments. It pins the activity to portrait while the fragment is visible
 * and releases that on pause. It also hides the soft keyboard on resume and blocks back navigation
 * while the fragment manager reports a lock. Subclasses supply the view and clearData, and callers
 * set editMode.
 */
package com.dordezo.privatebrowser.app.security.local;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dordezo.privatebrowser.Unit.ViewUnit;
import com.dordezo.privatebrowser.app.fragments.AbstractFragment;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;

public abstract class LocalSecurityFragment extends AbstractFragment {

    protected boolean editMode = false;

    @Override
    public void onResume() {
        super.onResume();

        ViewUnit.hideSoftInput(getView());
        // Skips the change when the activity is finishing or this fragment is hidden, so a
        // background fragment never forces orientation.
        if (getActivity() != null && !getActivity().isFinishing() && !isHidden()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (getView() != null) {
            ViewUnit.hideSoftInput(getView());
        }
    }

    @Override
    public void onPause() {
        if (getActivity() != null && !getActivity().isFinishing() && !isHidden()) {
            // UNSPECIFIED hands orientation back to the system, undoing the portrait request made
            // in onResume.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        super.onPause();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    protected abstract void clearData();

    @Override
    protected void onConfigurationChanged(int orientation) {
        // Re-applies portrait after a rotation, but only while this fragment is visible.
        if (!isHidden()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onConfigurationChanged(orientation);
    }

    @Override
    public boolean isNestedFragment() {
        return false;
    }

    @Override
    public boolean goBackByStack() {
        // Back navigation is allowed only when not locked, so a lock screen cannot be dismissed
        // with the back key.
        return !PrivateBrowserFragmentManager.getInstance().isLocked();
    }

    @Override
    public abstract View onCreateView(LayoutInflater inflater, Bundle savedInstanceState);
}
