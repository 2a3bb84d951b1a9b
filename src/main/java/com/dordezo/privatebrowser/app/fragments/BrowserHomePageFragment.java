/*
 * Shows the browser's home page inside a tab and handles the edits made from it. It builds a
 * HomePage view whose pager has three positions: main (0), bookmarks (1) and history (2). The tab
 * to show is kept as a string key in pageToShow. onPause writes that key from the pager, and
 * onResume or setCurrentItem applies it again through showPage. Each HomePageController callback
 * opens a MaterialDialog or a bottom menu, changes data through the QuickPagesManager or
 * BookmarksManager singletons, and then calls update() to redraw. The dialogs share the nameInput
 * and urlInput fields, and the OK callbacks read them only when the button is pressed.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.internal.MDButton;
import com.dordezo.privatebrowser.Database.BookmarkFolder;
import com.dordezo.privatebrowser.Database.BookmarkItem;
import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.BrowserUnit;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.Unit.ViewUnit;
import com.dordezo.privatebrowser.View.Preview;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.browser.BookmarksManager;
import com.dordezo.privatebrowser.app.browser.BrowserTabsManager;
import com.dordezo.privatebrowser.app.browser.QuickPagesManager;
import com.dordezo.privatebrowser.app.interfaces.HomePageController;
import com.dordezo.privatebrowser.app.util.ViewPagerSwipeFabAction;
import com.dordezo.privatebrowser.app.views.BookmarkFolderMenu;
import com.dordezo.privatebrowser.app.views.BookmarkItemMenu;
import com.dordezo.privatebrowser.app.views.BrowserBottomMenu;
import com.dordezo.privatebrowser.app.views.HomeItemMenu;
import com.dordezo.privatebrowser.app.views.HomePage;

public class BrowserHomePageFragment extends BrowserPageFragment implements HomePageController {

    private static final String LOG_TAG = BrowserHomePageFragment.class.getSimpleName();

    /**
     * Keys held in pageToShow. MAIN_TAB is the empty string, so setCurrentItem(null), which stores
     * "", and any unknown key both end up at pager position 0.
     */
    public static final String MAIN_TAB = "";
    public static final String BOOKMARKS_TAB = "BOOKMARKS";
    public static final String HISTORY_TAB = "HISTORY";

    private HomePage homePage;

    private BrowserBottomMenu bottomSheetMenu;

    /**
     * Each dialog method reassigns these before showing its dialog. OK callbacks read whichever
     * fields they point at when the button is clicked.
     */
    private EditText nameInput;
    private EditText urlInput;

    /**
     * Tab key that showPage applies. onPause saves the pager's position here so that the next
     * onResume can restore it.
     */
    private String pageToShow = MAIN_TAB;

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View v = setContentView(R.layout.browser_home_page_fragment);

        LogUtil.v(LOG_TAG, "onCreateView");

        // A STATE_CURRENT_PAGE argument takes precedence over the field's current value.
        if (getArguments() != null) {
            pageToShow = getArguments().getString("STATE_CURRENT_PAGE");
        } else if (TextUtils.isEmpty(pageToShow)) {
            pageToShow = MAIN_TAB;
        }

        // The home page has no URL, so the header input box shows the app name instead.
        browserController.updateInputBox(getString(R.string.app_name));

        // Both controllers are attached before init. The grid long-click handler opens the home
        // page's own bottom menu in the main layout.
        homePage = HomePage.build(getLayoutInflater());
        homePage.setBrowserController(browserController);
        homePage.setHomePageController(this);
        homePage.setGridLongClickListener(() -> {
            homePage.showBottomMenu(getMainLayout(), this.browserNavigationController);
        });
        homePage.init(getActivity(), browserNavigationController.getHeaderView(), getChildFragmentManager());
        // Matches the view's active state to whether this page is the foreground one in its tab.
        if (isForeground())
            homePage.activate();
        else
            homePage.deactivate();

        postDelayed(() -> homePage.initFab(), 100);

        if (homePage != null) {
            homePage.post(() -> {
                homePage.invalidate();
            });
        }

        // Must be set before onViewCreated, where showAlbumController places this view into the
        // content container.
        setCurrentAlbumController(homePage);

        return v;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated has set contentFrame, which showAlbumController needs.
        showAlbumController();
    }

    /**
     * The pager's current fragment may not implement ViewPagerSwipeFabAction, which is ignored
     * silently. It may also be missing, which only prints the exception.
     */
    public void showFab() {
        try {
            ((ViewPagerSwipeFabAction) homePage.getCurrentFragment()).showFab();
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        } catch (ClassCastException ignored) { }
    }

    /**
     * Same as showFab, but both failure cases are ignored silently.
     */
    public void hideFab() {
        try {
            ((ViewPagerSwipeFabAction) homePage.getCurrentFragment()).hideFab();
        } catch (ClassCastException | NullPointerException ignored) { }
    }

    /**
     * Maps a key to a pager position: bookmarks to 1, history to 2, and main or anything else to
     * 0.
     */
    private void showPage() {
        switch (pageToShow) {
            case MAIN_TAB :
            default :
                homePage.setCurrentItem(0);
                break;
            case HISTORY_TAB :
                homePage.setCurrentItem(2);
                break;
            case BOOKMARKS_TAB :
                homePage.setCurrentItem(1);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // super.onResume has already called update(), since home page fragments refresh on every
        // resume. This then restores the tab saved in onPause or requested through showHistory,
        // showBookmarks or showMain.
        showPage();

        try {
            ((ViewPagerSwipeFabAction) homePage.getCurrentFragment()).showFab();
        } catch (ClassCastException | NullPointerException exception) { exception.printStackTrace(); }

        PrivateBrowserApplication.getInstance().trackScreenView(getResources().getString(R.string.start_page_screen));
    }

    /**
     * Reverse of showPage. It returns "" (the same as MAIN_TAB) when the view is not built yet or
     * the position is outside 0–2.
     */
    public String getCurrentItem() {
        if (homePage != null) {
            switch (homePage.getCurrentItem()) {
                case 0: {
                    return MAIN_TAB;
                }

                case 1: {
                    return BOOKMARKS_TAB;
                }

                case 2: {
                    return HISTORY_TAB;
                }
            }
        }
        return "";
    }

    /**
     * Applies the tab at once if the view exists. Otherwise the key waits until showPage runs in
     * onResume.
     */
    public void setCurrentItem(String val) {
        pageToShow = val;
        if (val == null) pageToShow = "";
        if (homePage != null)
            showPage();
    }

    @Override
    public void onPause() {
        // Saves the visible pager position as a key for the next onResume. Positions outside 0–2
        // are saved as main.
        switch (homePage.getCurrentItem()) {
            case 0:
            default: {
                pageToShow = MAIN_TAB;
                break;
            }

            case 1: {
                pageToShow = BOOKMARKS_TAB;
                break;
            }

            case 2: {
                pageToShow = HISTORY_TAB;
                break;
            }
        }

        super.onPause();
    }

    /**
     * These three only record the key. It takes effect at the next showPage call, from onResume or
     * setCurrentItem.
     */
    public void showHistory() {
        pageToShow = HISTORY_TAB;
    }

    public void showBookmarks() {
        pageToShow = BOOKMARKS_TAB;
    }

    public void showMain() {
        pageToShow = MAIN_TAB;
    }

    @Override
    protected void onConfigurationChanged(int orientation) {
        LogUtil.v(LOG_TAG, "onConfigurationChanged");
        // Reads the position before clear() and restores it after showAlbumController re-adds the
        // view. The re-add also resizes the view to the new window width.
        int currentItem = homePage.getCurrentItem();
        homePage.clear();
        super.onConfigurationChanged(orientation);
        showAlbumController();
        homePage.setCurrentItem(currentItem);
        homePage.invalidate();
    }

    @Override
    public boolean goBackByStack() {
        // Back goes first through HomePage's own stack. The base class handles it only when the
        // view has not been built.
        if (homePage != null)
            return homePage.goBackByStack();
        else
            return super.goBackByStack();
    }

    @Override
    public void update() {
        LogUtil.v(LOG_TAG, "refresh");
        homePage.update();
    }

    @Override
    public boolean canGoBack() {

        // Returns true when this fragment is not the first page of the current tab, so going back
        // can leave the home page for an earlier page.
        return BrowserTabsManager.getInstance().getCurrentTab().getPages().get(0) != this;
    }

    /**
     * The home page has no web history or loading state. Forward and back are always false, the
     * URL is null and loading always counts as finished.
     */
    @Override
    public boolean goForward() {
        return false;
    }

    @Override
    public boolean canGoForward() {
        return false;
    }

    @Override
    public boolean goBack() {
        return false;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public boolean isLoadingFinished() {
        return true;
    }

    @Override
    public void stopLoading() {
    }

    /**
     * Find-in-page does nothing on the home page.
     */
    public void findAllAsync(String search, BrowserPageFragment.FindListener listener) {
    }

    public void findNext(boolean forward) {
    }

    @Override
    public Preview getPreview() {
        // Uses HomePage's preview when it has one, otherwise falls back to the saved preview from
        // the base class.
        if (homePage != null) {
            if (homePage.getPreview() != null) {
                return homePage.getPreview();
            }
        }
        return super.getPreview();
    }

    @Override
    public int getHeaderLayoutId() {
        return R.layout.home_header;
    }

    @Override
    public int getSearchHeaderLayoutId() {
        return R.layout.browser_search_header;
    }

    @Override
    public void onMenuClicked() {
        // When a menu is already open, it is dismissed and cleared, and the method recurses once.
        // The second call takes the else branch, so every click shows a freshly built menu.
        if (bottomSheetMenu != null) {
            bottomSheetMenu.dismiss();
            bottomSheetMenu = null;
            onMenuClicked();
        } else {
            bottomSheetMenu = BrowserBottomMenu.build(((AbstractActivity) getActivity()), getMainLayout(),
                    getLayoutInflater(), true, getBrowserNavigationController());
            getBrowserNavigationController().showBottomMenu(bottomSheetMenu);
        }
    }

    public void setForeground(boolean state) {
        super.setForeground(state);
    }

    @Override
    public void showQuickPagePicker() {
        // Reads the name and URL when OK is clicked, adds a quick page with null as the third
        // argument, hides the keyboard and refreshes.
        showPageRecordDialog((dialog, which) -> {
            String title = nameInput.getText().toString();
            String url = urlInput.getText().toString();
            QuickPagesManager.getInstance().addQuickPage(title, url, null);
            ViewUnit.hideSoftInput(nameInput);
            update();
        });
    }

    @Override
    public void showBookmarkFolderPicker(long folderId) {
        // Adds a folder under folderId. OK is enabled only while the trimmed text is non-empty, so
        // "   " keeps it disabled.
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title(R.string.S_ADD_FOLDER)
                .customView(R.layout.dialog_add_bookmark_folder, true)
                .positiveText(getString(R.string.S_OK))
                .theme(Theme.LIGHT)
                .canceledOnTouchOutside(false)
                .onNegative((materialDialog, dialogAction) -> ViewUnit.hideSoftInput(nameInput))
                .negativeText(android.R.string.cancel)
                .onPositive((materialDialog, dialogAction) -> {
                    String title = nameInput.getText().toString();
                    BookmarksManager.getInstance().addFolder(title, folderId);
                    ViewUnit.hideSoftInput(nameInput);
                    update();
                })
                .build();
        MDButton positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        nameInput = dialog.getCustomView().findViewById(R.id.inputField);
        nameInput.setHint(getString(R.string.S_ADD_FOLDER));
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                positiveAction.setEnabled(!TextUtils.isEmpty(charSequence.toString().trim()));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        dialog.show();
        ViewUnit.showSoftInput(nameInput);

        // Disabled after show() because the field starts empty and the watcher has not run yet.
        positiveAction.setEnabled(false);
    }

    @Override
    public void showBookmarkFolderMenu(BookmarkFolder folder) {
        BookmarkFolderMenu menu = BookmarkFolderMenu.build(getMainLayout(), getLayoutInflater(), folder);
        menu.setHomePageController(this);
        getBrowserNavigationController().showBottomMenu(menu);
    }

    @Override
    public void editBookmarkFolder(BookmarkFolder folder) {

        // Renames the folder in place and then persists it. The text is set before the watcher is
        // attached, so the prefilled title does not enable OK; the user must edit it first. Here
        // the check does not trim, so whitespace-only text counts as non-empty.
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title(R.string.S_EDIT)
                .customView(R.layout.dialog_add_bookmark_folder, true)
                .positiveText(getString(R.string.S_OK))
                .theme(Theme.LIGHT)
                .canceledOnTouchOutside(false)
                .negativeText(android.R.string.cancel)
                .onPositive((materialDialog, dialogAction) -> {
                    folder.setTitle(nameInput.getText().toString());
                    BookmarksManager.getInstance().updateFolder(folder);
                    update();
                })
                .build();
        MDButton positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        nameInput = dialog.getCustomView().findViewById(R.id.inputField);
        nameInput.setHint(getString(R.string.S_ADD_FOLDER));
        nameInput.setText(folder.getTitle());
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                positiveAction.setEnabled(!TextUtils.isEmpty(charSequence));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        dialog.show();
        positiveAction.setEnabled(false);
    }

    @Override
    public void deleteBookmarkFolder(BookmarkFolder folder) {
        // Removes the folder through the manager, then redraws.
        BookmarksManager.getInstance().removeFolder(folder);
        update();
    }

    @Override
    public void showQuickPagePickerFromBookmarks() {
        // A null record means nothing was picked and is ignored. A picked record is added as a
        // quick page as a whole.
        homePage.pickBookmarkItem(record -> {
            if (record != null) {
                QuickPagesManager.getInstance().addQuickPage(record);
            }
        });
    }

    @Override
    public void showQuickPagePickerFromHistory() {
        homePage.pickHistoryItem(record -> {
            if (record != null) {
                QuickPagesManager.getInstance().addQuickPage(record);
            }
        });
    }

    @Override
    public void showQuickPageMenu(Record record) {
        // Controllers are passed to the menu so that its actions call back into this fragment's
        // edit and delete methods.
        HomeItemMenu menu = HomeItemMenu.build(getMainLayout(), getLayoutInflater(), record);
        menu.setBrowserController(browserController);
        menu.setHomePageController(this);
        getBrowserNavigationController().showBottomMenu(menu);
    }

    @Override
    public void editQuickPage(Record record) {
        // Mutates the record in place with the dialog values, then persists it and redraws.
        showPageEditDialog(getString(R.string.S_EDIT), record, (dialog, which) -> {
            String name = nameInput.getText().toString();
            String url = urlInput.getText().toString();
            record.setTitle(name);
            record.setURL(url);
            QuickPagesManager.getInstance().updateQuickPage(record);
            update();
        });
    }

    @Override
    public void deleteQuickPage(Record record) {
        QuickPagesManager.getInstance().removeQuickPage(record);
        update();
    }

    @Override
    public void showBookmarkPagePicker(long folderId) {
        showPageRecordDialog((dialog, which) -> {
            String title = nameInput.getText().toString();
            String url = urlInput.getText().toString();
            // Adds the new bookmark inside folderId, with null as the third argument, after the
            // same URL validation as the quick page dialog.
            BookmarksManager.getInstance().addBookmark(title, url, null, folderId);
            ViewUnit.hideSoftInput(nameInput);
            update();
        });
    }


    @Override
    public void showBookmarkPageMenu(BookmarkItem item) {
        // Same wiring as the quick page menu, but for a bookmark item.
        BookmarkItemMenu menu = BookmarkItemMenu.build(getMainLayout(), getLayoutInflater(), item);
        menu.setBrowserController(browserController);
        menu.setHomePageController(this);
        getBrowserNavigationController().showBottomMenu(menu);
    }

    @Override
    public void editBookmarkPage(BookmarkItem item) {
        // A BookmarkItem is accepted where a Record is expected. The item is updated in place and
        // saved through BookmarksManager.
        showPageEditDialog(getString(R.string.S_EDIT), item, (dialog, which) -> {
            String name = nameInput.getText().toString();
            String url = urlInput.getText().toString();
            item.setTitle(name);
            item.setURL(url);
            BookmarksManager.getInstance().updateBookmark(item);
            update();
        });
    }

    @Override
    public void deleteBookmarkPage(BookmarkItem item) {
        BookmarksManager.getInstance().removeBookmark(item);
        update();
    }

    @Override
    public void showBookmarkPagePickerFromHistory(long folderId) {
        homePage.pickHistoryItem(record -> {
            if (record != null) {
                // Copies the history record's title, URL and filename into a new bookmark under
                // folderId.
                BookmarksManager.getInstance().addBookmark(record.getTitle(), record.getURL(), record.getFilename(), folderId);
            }
        });
    }

    @Override public void relayoutItems() {
        homePage.startRelayout();
    }

    private void showPageRecordDialog(MaterialDialog.SingleButtonCallback callback) {
        // Returns silently when the fragment is detached, because the builder needs the activity.
        if (getActivity() == null) return;
        // The dismiss listener hides the keyboard on every close path, including OK, in addition
        // to the onNegative handler.
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.S_FROM_URL)
                .onNegative((materialDialog, dialogAction) -> ViewUnit.hideSoftInput(nameInput))
                .theme(Theme.LIGHT)
                .customView(R.layout.dialog_add_home_item, true)
                .positiveText(getString(R.string.S_OK))
                .negativeText(android.R.string.cancel)
                .canceledOnTouchOutside(false)
                .dismissListener(dialogInterface -> {
                    ViewUnit.hideSoftInput(nameInput);
                })
                .onPositive(callback)
                .build();
        MDButton positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        nameInput = dialog.getCustomView().findViewById(R.id.inputField);
        nameInput.setHint(getString(R.string.S_FROM_URL));
        urlInput = dialog.getCustomView().findViewById(R.id.urlInput);
        // Prefilled before the watchers are attached, so it does not re-evaluate the OK button.
        urlInput.setText("http://");
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String name = charSequence.toString();
                String url = urlInput.getText().toString();
                boolean enabled = !TextUtils.isEmpty(name) && !TextUtils.isEmpty(url) && BrowserUnit.isURL(url);
                positiveAction.setEnabled(enabled);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String url = charSequence.toString();
                boolean enabled = !TextUtils.isEmpty(nameInput.getText()) && !TextUtils.isEmpty(url) && BrowserUnit.isURL(url);
                positiveAction.setEnabled(enabled);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        dialog.show();
        ViewUnit.showSoftInput(nameInput);

        // Starts disabled after show(). Only typing in either field can enable it.
        positiveAction.setEnabled(false);
    }

    /**
     * Shared edit dialog for quick pages and bookmarks, prefilled from the record. Unlike
     * showPageRecordDialog, it does not show or hide the keyboard.
     */
    private void showPageEditDialog(String title, Record record, MaterialDialog.SingleButtonCallback callback) {
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title(title)
                .theme(Theme.LIGHT)
                .canceledOnTouchOutside(false)
                .customView(R.layout.dialog_add_home_item, true)
                .positiveText(getString(R.string.S_OK))
                .negativeText(android.R.string.cancel)
                .onPositive(callback)
                .build();
        MDButton positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        nameInput = dialog.getCustomView().findViewById(R.id.inputField);
        nameInput.setText(record.getTitle());
        urlInput = dialog.getCustomView().findViewById(R.id.urlInput);
        urlInput.setText(record.getURL());

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String name = charSequence.toString();
                String url = urlInput.getText().toString();
                boolean enabled = !TextUtils.isEmpty(name) && !TextUtils.isEmpty(url) && BrowserUnit.isURL(url);
                positiveAction.setEnabled(enabled);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String url = charSequence.toString();
                boolean enabled = !TextUtils.isEmpty(nameInput.getText()) && !TextUtils.isEmpty(url) && BrowserUnit.isURL(url);
                positiveAction.setEnabled(enabled);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        dialog.show();
        // The prefill happened before the watchers were attached, so OK stays disabled until the
        // user edits a field.
        positiveAction.setEnabled(false);
    }
}
