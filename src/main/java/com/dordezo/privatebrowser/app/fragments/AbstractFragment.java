/*
 * Base class for the app's screens: it wraps each subclass layout in a shared frame and adds
 * toolbar and snackbar helpers. The framework's onCreateView picks the back arrow, inflates the
 * frame into rootGroup, then calls the subclass's two-argument onCreateView. That method is
 * expected to call setContentView, because findViewById and prepareToolbar read the contentView it
 * sets. A configuration change re-runs the subclass's onCreateView into the same frame.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.views.NinjaWebView;

/**
 * abstract fragment class
 */

public abstract class AbstractFragment extends Fragment {
    private static final String LOG_TAG = AbstractFragment.class.getSimpleName();
    /**
     * Shared by every subclass; it counts instances created in the process, giving each
     * fragmentName a distinct suffix.
     */
    private static int FRAGMENT_NUM = 0;
    /**
     * Back-arrow drawable, chosen by layout direction in onCreateView.
     */
    int toolbarArrow;
    private String fragmentName;
    private int contentViewId;
    private View contentView;
    private ViewGroup rootGroup;
    private Toolbar toolbar;
    /**
     * Default toolbar navigation action: one goBack on the app's fragment manager.
     */
    public View.OnClickListener onBackPressClick = view -> PrivateBrowserFragmentManager.getInstance().goBack();

    public AbstractFragment() {
        FRAGMENT_NUM++;
        // Example: creating an AboutUsFragment and then an AccountFragment yields AboutUsFragment1
        // and AccountFragment2.
        fragmentName = getClass().getSimpleName() + FRAGMENT_NUM;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            toolbarArrow = R.drawable.reverted_arrow;
        } else {
            toolbarArrow = R.drawable.ic_toolbar_back;
        }

        // Inflated without a parent; this is the frame that setContentView fills and that is
        // usually returned.
        rootGroup = (ViewGroup) inflater.inflate(R.layout.fragment, null);

        View view = onCreateView(inflater, savedInstanceState);

        // Top-level fragments are retained across configuration changes; nested ones are not.
        setRetainInstance(!isNestedFragment());

        // A subclass that returns a NinjaWebView supplies that view directly instead of the frame.
        return view instanceof NinjaWebView ? view : rootGroup;
    }

    public View setContentView(int id) {
        contentViewId = id;
        contentView = getLayoutInflater().inflate(contentViewId, null);
        // Clearing first keeps exactly one content view in the frame, including when
        // onConfigurationChanged rebuilds the screen.
        rootGroup.removeAllViews();
        rootGroup.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return contentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onConfigurationChanged(newConfig.orientation);
    }

    protected void onConfigurationChanged(int orientation) {
        // The orientation is not used here; the subclass layout is re-inflated into the existing
        // frame, and the returned view is ignored.
        onCreateView(getLayoutInflater(), null);
    }

    public <T extends View> T findViewById(int viewId) {
        // Requires setContentView to have run; lookups reach only the content layout, not the
        // frame around it.
        return contentView.findViewById(viewId);
    }

    public void post(Runnable runnable) {
        // Drops the runnable without running it when no content view exists yet.
        if (contentView != null) {
            contentView.post(runnable);
        }
    }

    public void postDelayed(Runnable runnable, int timeMillis) {
        if (contentView != null) {
            contentView.postDelayed(runnable, timeMillis);
        }
    }

    public void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    public void prepareToolbar(String name, int toolbarResId, boolean showArrow) {
        // The toolbar must live in the content layout, and toolbarArrow must already have been
        // chosen in onCreateView.
        toolbar = findViewById(toolbarResId);
        toolbar.setTitle(name);
        if (showArrow) {
            toolbar.setNavigationIcon(toolbarArrow);
            toolbar.setNavigationOnClickListener(onBackPressClick);
        }
    }

    public void updateToolbar(String title, boolean showArrow) {
        // Needs a prior prepareToolbar call, since toolbar is assigned only there; passing false
        // removes both the icon and the back action.
        toolbar.setTitle(title);
        if (showArrow) {
            toolbar.setNavigationIcon(toolbarArrow);
            toolbar.setNavigationOnClickListener(onBackPressClick);
        } else {
            toolbar.setNavigationIcon(null);
            toolbar.setNavigationOnClickListener(null);
        }
    }

    public String getFragmentName() {
        return fragmentName;
    }

    public View getContentView() {
        return contentView;
    }

    /** Use static final constants to load bitmap from resources.
     * @param resourceId - identifier of the desired resource. This integer encodes the package,
     *                     type, and resource entry.
     * @return A bitmap object.
     */
    public Bitmap getBitmap(int resourceId) {
        return BitmapFactory.decodeResource(getResources(), resourceId);
    }

    public void showSnackbar(String message) {
        // Anchored on the frame; the text is forced to white and allowed up to five lines.
        Snackbar snackBar = Snackbar.make(rootGroup, message, Snackbar.LENGTH_LONG);
        setMultilineMessage(snackBar);
        TextView snackBarTitle = snackBar.getView().findViewById(R.id.snackbar_text);
        snackBarTitle.setTextColor(Color.parseColor("#ffffff"));
        snackBar.show();
    }

    public void showHistoryRemovedSnackbar(View.OnClickListener onClickListener, Snackbar.Callback dismissCallback) {
        // Returns without showing anything when the view is detached or the activity is finishing,
        // since the snackbar needs a live view and the message needs the activity.
        if (
            getView() == null
            || getActivity() == null
            || getActivity().isFinishing()
        ) {
            return;
        }

        // The UNDO action and the dismiss callback come from the caller, which decides what each
        // does.
        Snackbar snackBar = Snackbar.make(getView(), getActivity().getString(R.string.S_HISTORY_REMOVED),
            Snackbar.LENGTH_LONG)
            .setAction("UNDO", onClickListener)
            .setCallback(dismissCallback);
        setMultilineMessage(snackBar);
        TextView snackBarTitle = snackBar.getView().findViewById(R.id.snackbar_text);
        snackBarTitle.setTextColor(Color.parseColor("#ffffff"));
        snackBar.show();
    }

    private static void setMultilineMessage(Snackbar snackbar) {
        // The null check keeps this from failing if the snackbar layout has no such text view.
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        if (textView != null) {
            textView.setMaxLines(5);  // show multiple line
        }
    }

    public String getFragmentManagerTag() {
        // Same for every instance of a class, unlike fragmentName, which is unique per instance.
        return this.getClass().getSimpleName();
    }

    /**
     * canLock and goBackByStack both default to true; subclasses can override them.
     */
    public boolean canLock() {
        return true;
    }

    public boolean goBackByStack() {
        return true;
    }

    /**
     * Decides setRetainInstance in onCreateView.
     */
    public abstract boolean isNestedFragment();

    /**
     * Builds the screen; implementations are expected to call setContentView before using
     * findViewById or prepareToolbar.
     */
    public abstract View onCreateView(LayoutInflater inflater, Bundle savedInstanceState);
}
