/*
 * Serves as the abstract base for pages shown inside a browser tab. The owner injects the web view
 * controller, the navigation fragment, the bottom sheet layout and the page listener through
 * setters. It also carries foreground and refresh flags and a saved preview. On view creation it
 * keeps the root view and, when asked, puts the current album controller's view into the content
 * container at full window width. Subclasses supply navigation, find-in-page, header layout and
 * menu behaviour.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.Unit.ViewUnit;
import com.dordezo.privatebrowser.View.Preview;
import com.dordezo.privatebrowser.app.browser.AlbumController;
import com.dordezo.privatebrowser.app.interfaces.PageListener;
import com.dordezo.privatebrowser.app.interfaces.WebViewController;

public abstract class BrowserPageFragment extends PageFragment {

    private static final String LOG_TAG = BrowserPageFragment.class.getSimpleName();

    protected WebViewController browserController;
    protected BrowserFragment browserNavigationController;
    protected boolean foreground = false;
    /**
     * When set, onResume calls update(). Nothing here clears it again.
     */
    protected boolean needRefresh = false;
    /**
     * Root view captured in onViewCreated. showAlbumController and onDestroyView dereference it.
     */
    protected ViewGroup contentFrame;
    protected AlbumController currentAlbumController;
    private BottomSheetLayout mainLayout;
    private PageListener pageListener;
    protected Preview savedPreview;

    @Override
    public boolean isNestedFragment() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentFrame = (ViewGroup) view;
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtil.v(LOG_TAG, "onResume, refresh " + needRefresh);

        // Home page fragments refresh on every resume, whatever the flag says.
        if (needRefresh ||
                this instanceof BrowserHomePageFragment) {
            update();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the album controller view and any other children from the root when the view is
        // destroyed.
        contentFrame.removeAllViews();
    }

    protected void showAlbumController() {
        // The cast requires currentAlbumController to be a View and to have been set beforehand.
        View view = (View)currentAlbumController;
        ViewGroup container = contentFrame.findViewById(R.id.content);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewUnit.getWindowWidth(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;

        // Clears the container first, so only the current controller's view is shown. Its width is
        // the window width, its height matches the parent and it is centred.
        container.removeAllViews();
        container.addView(view);
        view.setLayoutParams(lp);

        view.requestLayout();
    }

    protected void setCurrentAlbumController(AlbumController currentAlbumController) {
        this.currentAlbumController = currentAlbumController;
    }

    public void setBrowserController(WebViewController controller) {
        browserController = controller;
    }

    public void setForeground(boolean state) {
        foreground = state;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isNeedRefresh() {
        return needRefresh;
    }

    public void setNeedRefresh(boolean val) {
        needRefresh = val;
    }

    public void setBrowserNavigationController(BrowserFragment browserFragment) {
        browserNavigationController = browserFragment;
    }

    public BrowserFragment getBrowserNavigationController() {
        return browserNavigationController;
    }

    public void setSavedPreview(Preview preview) {
        savedPreview = preview;
    }

    /**
     * Returns the preview stored by setSavedPreview, or null if none has been stored.
     */
    public Preview getPreview() {
        if (savedPreview != null)
            return savedPreview;
        return null;
    }

    public void setMainLayout(BottomSheetLayout layout) {
        mainLayout = layout;
    }

    public BottomSheetLayout getMainLayout() {
        return mainLayout;
    }

    public abstract boolean goForward();

    public abstract boolean canGoForward();

    public abstract boolean goBack();

    public abstract boolean canGoBack();

    public abstract String getUrl();

    public abstract boolean isLoadingFinished();

    public abstract void stopLoading();

    public abstract void findAllAsync(String search, FindListener listener);

    public abstract void findNext(boolean forward);

    public abstract int getHeaderLayoutId();

    public abstract int getSearchHeaderLayoutId();

    public abstract void onMenuClicked();

    /**
     * Receives the ordinal of the active match and the total number of matches.
     */
    public interface FindListener {
        /**
         * Called with the active match ordinal and the total match count.
         */
        void onFound(int activeMatchOrdinal, int matches);
    }

    @Override
    public PageListener getPageListener() {
        return pageListener;
    }

    @Override
    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }
}
