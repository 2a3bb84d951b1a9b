/*
 * Hosts a browser tab's web view inside a coordinator layout and carries out the page controller's
 * actions on it: reload, stop, back and forward navigation, find in page, preview and a dialog for
 * adding the page to quick pages and bookmarks. The web view is handed in through setWebView and
 * is not created here, so onCreateView, loadUrl and showFavoritesDialog need it set first, while
 * the other methods check it for null. Foreground changes switch the view between activate and
 * deactivate. Back and forward moves send the UPDATE_TABLET_UI broadcast so other screens can
 * refresh.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.internal.MDButton;
import com.google.android.material.appbar.AppBarLayout;
import com.dordezo.privatebrowser.Database.BookmarkFolder;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.View.Preview;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.browser.BookmarksManager;
import com.dordezo.privatebrowser.app.browser.QuickPagesManager;
import com.dordezo.privatebrowser.app.interfaces.BrowserPageController;
import com.dordezo.privatebrowser.app.util.Constants;
import com.dordezo.privatebrowser.app.views.BrowserBottomMenu;
import com.dordezo.privatebrowser.app.views.NinjaWebView;

public class BrowserWebPageFragment extends BrowserPageFragment implements BrowserPageController {

    private static final String LOG_TAG = BrowserWebPageFragment.class.getSimpleName();

    /**
     * Injected by setWebView; onCreateView returns this same instance as the fragment's root view.
     */
    private NinjaWebView webView;
    /**
     * Assigned each time showFavoritesDialog opens and read back in that dialog's positive
     * callback.
     */
    private CheckBox quickPageRadioBtn;
    private CheckBox bookmarkRadioBtn;
    /**
     * Non-null while a menu built by onMenuClicked is being shown; onMenuClicked resets it to null
     * when it dismisses that menu.
     */
    private BrowserBottomMenu bottomSheetMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        LogUtil.v(LOG_TAG, "onCreateView, " + "foreground " + isForeground());
        LogUtil.v(LOG_TAG, "webView.getUrl() " + webView.getUrl());
        // The view is activated or deactivated to match the tab's foreground state at creation
        // time; setForeground keeps it in step afterwards.
        if (isForeground()) {
            webView.activate();
        } else {
            webView.deactivate();
        }

        webView.setBrowserController(browserController);
        setCurrentAlbumController(webView);
        // ScrollingViewBehavior lays the web view out below the AppBarLayout and lets it follow
        // the app bar's scrolling; onConfigurationChanged applies the same params again.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        webView.setLayoutParams(params);
        webView.requestLayout();

        return webView;
    }

    @Override
    protected void onConfigurationChanged(int orientation) {
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        webView.setLayoutParams(params);
        webView.requestLayout();
        // invalidate forces a redraw after the relayout, so the page is not left drawn at the old
        // size.
        webView.invalidate();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtil.v(LOG_TAG, "onAttach");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.v(LOG_TAG, "onResume");
        if (webView != null) {
            webView.invalidate();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtil.v(LOG_TAG, "onSaveInstanceState");
        if (webView != null) {
            // Web view state is saved into the bundle only below Android N; from N on nothing is
            // saved here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                webView.saveState(outState);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void update() {
        LogUtil.v(LOG_TAG, "refresh");
        if (webView != null) {
            String originalUrl = webView.getOriginalUrl();
            // A page whose original URL starts with Constants.DATA_TEXT_HTML_URL is not reloaded;
            // the tab steps back in history instead. Any other page, including an empty URL, is
            // loaded again by its original URL.
            if(!TextUtils.isEmpty(originalUrl) && originalUrl.startsWith(Constants.DATA_TEXT_HTML_URL)) {
                goBack();
            } else {
                webView.loadUrl(webView.getOriginalUrl());
            }
        }
    }

    @Override
    public void stopLoading() {
        LogUtil.v(LOG_TAG, "stopLoading");
        if (webView != null) {
            webView.stopLoading();
        }
    }

    @Override
    public boolean isLoadingFinished() {
        if(webView != null) {
            return webView.isLoadFinish();
        }
        // With no web view there is nothing loading, so the page counts as finished.
        return true;
    }

    @Override
    public boolean canGoBack() {
        LogUtil.v(LOG_TAG, "goBack");
        return (webView != null && webView.canGoBack());
    }

    @Override
    public boolean goBackByStack() {
        // Returns true only when the web view had no history to step back into, leaving the back
        // action to the caller.
        return !goBack();
    }

    @Override
    public boolean goBack() {
        LogUtil.v(LOG_TAG, "goBack");
        if(canGoBack()) {
            webView.goBack();
            if(getActivity() != null) {
                getActivity().sendBroadcast(new Intent(BrowserFragment.UPDATE_TABLET_UI));
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean goForward() {
        if(canGoForward()) {
            webView.goForward();
            if(getActivity() != null) {
                getActivity().sendBroadcast(new Intent(BrowserFragment.UPDATE_TABLET_UI));
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean canGoForward() {
        return (webView != null && webView.canGoForward());
    }

    @Override
    public void setForeground(boolean foreground) {
        super.setForeground(foreground);
        if (webView != null) {
            if (foreground) {
                webView.activate();
            } else {
                webView.deactivate();
            }
        }
    }

    public void loadUrl(String url) {
        LogUtil.v(LOG_TAG, "loadUrl " + url);
        webView.loadUrl(url);
    }

    @Override
    public String getUrl() {
        if (webView != null) {
            return webView.getUrl();
        }
        return null;
    }

    @Override
    public void findAllAsync(String search, FindListener findListener) {
        if (webView != null) {
            webView.findAllAsync(search);
            // The listener is attached after the search starts and passes on only the active match
            // and the match count; isDoneCounting is dropped.
            webView.setFindListener((activeMatchOrdinal, numberOfMatches, isDoneCounting) -> findListener.onFound(activeMatchOrdinal, numberOfMatches));
        }
    }

    @Override
    public void findNext(boolean forward) {
        if (webView != null) {
            webView.findNext(forward);
        }
    }

    @Override
    public int getHeaderLayoutId() {
        return R.layout.browser_header;
    }

    @Override
    public int getSearchHeaderLayoutId() {
        return R.layout.browser_search_header;
    }

    @Override
    public Preview getPreview() {
        if(webView != null && webView.getPreview() != null) {
            LogUtil.v(LOG_TAG, "getPreview return web view preview");
            return webView.getPreview();
        } else {
            // Falls back to the base class preview when there is no web view or it has no preview
            // yet.
            return super.getPreview();
        }
    }

    @Override
    public void onMenuClicked() {
        // A menu that is already showing is dismissed and cleared, and the method calls itself
        // once, which takes the else branch and builds a fresh menu.
        if (bottomSheetMenu != null) {
            bottomSheetMenu.dismiss();
            bottomSheetMenu = null;
            onMenuClicked();
        } else {
            bottomSheetMenu = BrowserBottomMenu.build((AbstractActivity) getActivity(), getMainLayout(), getLayoutInflater(), false, getBrowserNavigationController());
            bottomSheetMenu.setBrowserPageController(this);
            if(webView != null) {
                // The menu's favorite mark reflects whether the current URL is already a quick
                // page.
                bottomSheetMenu.setFavorite(QuickPagesManager.getInstance().isQuickPageExists(webView.getUrl()));
            }
            getBrowserNavigationController().showBottomMenu(bottomSheetMenu);
        }
    }

    public void setWebView(NinjaWebView webView) {
        this.webView = webView;
    }

    public NinjaWebView getWebView() {
        return webView;
    }

    public void clearSelection() {
        if (webView != null) {
            webView.clearFocus();
        }
    }

    @Override
    public void showFavoritesDialog() {
        // URL and title are captured when the dialog opens, so the choices apply to this page even
        // if the web view navigates before OK is pressed.
        final String album_url = webView.getUrl();
        final String album_title = webView.getAlbumTitle();

        MaterialDialog dialog = new MaterialDialog.Builder(getContext()).customView(R.layout.dialog_favorites_picker, true).positiveText(getString(R.string.S_OK)).theme(Theme.LIGHT).negativeText(android.R.string.cancel).onPositive((dialog1, which) -> {
            // Each checkbox is applied both ways. Checked adds the entry only if it is missing,
            // and stores the page icon when there is both a bitmap and a controller. Unchecked
            // removes any entry for the URL.
            boolean quickPageChecked = quickPageRadioBtn.isChecked();
            boolean bookmarkChecked = bookmarkRadioBtn.isChecked();
            if (quickPageChecked) {
                Bitmap bitmap = webView.getIcon();
                if(!QuickPagesManager.getInstance().isQuickPageExists(album_url)) {
                    QuickPagesManager.getInstance().addQuickPage(album_title, album_url, null);
                }
                if(bitmap != null && browserController != null) {
                    browserController.updateIconFile(album_url, bitmap);
                }
            } else {
                QuickPagesManager.getInstance().removeQuickPage(album_url);
            }
            if (bookmarkChecked) {
                Bitmap bitmap = webView.getIcon();
                if(!BookmarksManager.getInstance().isBookmarkExists(album_url)) {
                    // New bookmarks always go into BookmarkFolder.ROOT_FOLDER_ID.
                    BookmarksManager.getInstance().addBookmark(album_title, album_url, null, BookmarkFolder.ROOT_FOLDER_ID);
                }
                if(bitmap != null && browserController != null) {
                    browserController.updateIconFile(album_url, bitmap);
                }
            } else {
                BookmarksManager.getInstance().removeBookmark(album_url);
            }
        }).build();

        final MDButton positiveAction = dialog.getActionButton(DialogAction.POSITIVE);

        // The checkbox fields must be assigned before the dialog can be confirmed, because the
        // positive callback reads them; each starts checked if the URL is already saved in that
        // list.
        quickPageRadioBtn = dialog.getCustomView().findViewById(R.id.quickPageRadioBtn);
        quickPageRadioBtn.setChecked(QuickPagesManager.getInstance().isQuickPageExists(album_url));

        bookmarkRadioBtn = dialog.getCustomView().findViewById(R.id.bookmarkRadioBtn);
        bookmarkRadioBtn.setChecked(BookmarksManager.getInstance().isBookmarkExists(album_url));

        dialog.show();

        // OK is enabled even with both boxes unchecked, so confirming can remove the page from
        // both lists.
        positiveAction.setEnabled(true);
    }


}
