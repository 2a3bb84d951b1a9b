/*
 * Hosts the shared header and the current tab's page fragment, and acts as the controller that
 * page fragments call back into for navigation, progress, file uploads, full-screen video and link
 * menus. On view creation it restores tabs from the session, opens any queued URLs and then shows
 * the current page. Each time the tab manager reports a change, the tablet buttons, the current
 * page and the tab strip are refreshed. The header is rebuilt only when a page asks for a
 * different header or search-header layout, and the navigation panel and the search panel take
 * turns in the same header slot. The omniboxShown flag switches between the address input and the
 * navigation bar, and both dim overlays follow it.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.dordezo.privatebrowser.Database.BookmarkItem;
import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.Database.RecordAction;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.BrowserUnit;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.Unit.UIThreadHelper;
import com.dordezo.privatebrowser.Unit.ViewUnit;
import com.dordezo.privatebrowser.View.CompleteAdapter;
import com.dordezo.privatebrowser.View.FullscreenHolder;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.browser.BookmarksManager;
import com.dordezo.privatebrowser.app.browser.BrowserTabsManager;
import com.dordezo.privatebrowser.app.browser.QuickPagesManager;
import com.dordezo.privatebrowser.app.browser.SessionManager;
import com.dordezo.privatebrowser.app.interfaces.BrowserNavigationController;
import com.dordezo.privatebrowser.app.interfaces.OnAccountStatusUpdateListener;
import com.dordezo.privatebrowser.app.interfaces.SalesBannerStateChanged;
import com.dordezo.privatebrowser.app.interfaces.UIUpdateProvider;
import com.dordezo.privatebrowser.app.interfaces.WebViewController;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.dordezo.app.ApplicationInfoProvider;
import com.dordezo.privatebrowser.app.dordezo.server.PBServer;
import com.dordezo.privatebrowser.app.list.TabRecyclerViewAdapter;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.PBAccountStatus;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.managers.ShowcaseBuilder;
import com.dordezo.privatebrowser.app.util.DeepLinkUtils;
import com.dordezo.privatebrowser.app.util.PrivateBrowserClipboardManager;
import com.dordezo.privatebrowser.app.util.SalesBannerManager;
import com.dordezo.privatebrowser.app.util.UIUpdateManager;
import com.dordezo.privatebrowser.app.util.glide.GlideApp;
import com.dordezo.privatebrowser.app.views.BrowserBottomMenu;
import com.dordezo.privatebrowser.app.views.BrowserToast;
import com.dordezo.privatebrowser.app.views.IconLinkMenu;
import com.dordezo.privatebrowser.app.views.OverlapDecoration;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static android.app.Activity.RESULT_OK;

public class BrowserFragment extends AbstractFragment implements WebViewController, BrowserNavigationController,
        UIUpdateProvider, SalesBannerStateChanged, OnAccountStatusUpdateListener {

    private final static String LOG_TAG = BrowserFragment.class.getSimpleName();
    /**
     * Action of the broadcast that tabletUiUpdateReceiver listens for. It is the class's simple
     * name with a fixed suffix, so it reads "BrowserFragmentupdateTabletUIPanel".
     */
    public static final String UPDATE_TABLET_UI = BrowserFragment.class.getSimpleName() + "updateTabletUIPanel";

    /**
     * Child-fragment container. showPageFragment replaces its content with the current page
     * fragment.
     */
    private ViewGroup browserContainer;
    private BottomSheetLayout mainLayout;
    /**
     * headerContainer always refers to whatever view sits in the header slot. swapView returns the
     * replacement and it is reassigned each time, so the next swap finds the right parent and
     * index.
     */
    private View headerContainer, navigationPanel, searchPanel;

    private FragmentActivity context;

    private AutoCompleteTextView omniBox;
    private ProgressBar navigationProgressBar;

    private EditText searchBox;

    private RelativeLayout tabsLayout;
    private RelativeLayout backgroundDarkRlv;
    private RecyclerView tabsList;
    private ViewGroup tabsListContainer;
    private ImageButton tabletBackBtn;
    private ImageButton tabletForwardBtn;
    private ImageView tabletHomeBtn;
    private ImageView tabletBookmarksBtn;
    private ImageButton searchUp;
    private ImageButton searchDown;
    private ImageButton searchCancel;
    private TabRecyclerViewAdapter tabAdapter;
    private TextView searchResultsBox;
    private TextView omniToggler;
    private TextView pagesNumTV;
    private RelativeLayout menuBtn;
    private ImageButton pagesBtn;
    private ImageView navigationRefresh;
    private ImageView notificationIM;

    /**
     * Static so that the static updateServerMarker can reach it without an instance. Each build of
     * the navigation panel points it at the marker in the newest panel.
     */
    private static RelativeLayout serverMarker;

    /**
     * Layout ids of the header that was last built. Zero means no header has been built yet, so
     * any nonzero id a page returns counts as different, and showPageFragment builds the header on
     * its first call.
     */
    private int headerLayoutId = 0;
    private int searchHeaderLayoutId = 0;

    private View omniboxLayout, navPanelLayout;

    private View omniDim;

    /**
     * Upload state shared with onActivityResult. mUploadMessage serves the single-URI path used
     * below Lollipop, and mFilePathCallback serves the URI-array path. mCameraPhotoPath is the
     * "file:" URI of the photo file prepared for the camera, and it is used when a successful
     * result carries no intent.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private ValueCallback<Uri> mUploadMessage;
    private String mCameraPhotoPath;

    /**
     * Full-screen video state. A non-null customView means full screen is active, which both
     * onShowCustomView and goBackByStack check.
     */
    private View customView;
    private FullscreenHolder fullscreenHolder;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private VideoView videoView;

    /**
     * True while the address input is showing instead of the navigation bar. showOmnibox flips it,
     * and dimOmnibox reads it.
     */
    boolean omniboxShown = false;

    /**
     * Registered in onViewCreated and unregistered in onDestroyView. It lets other components
     * request a refresh of the tablet buttons by broadcast.
     */
    private BroadcastReceiver tabletUiUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTabletUIPanel();
        }
    };

    /**
     * Tapping either dim overlay calls showOmnibox. The overlay is only visible while the omnibox
     * is open, so the toggle closes it.
     */
    private View.OnClickListener onDimCancelListener = view -> showOmnibox();

    @Override
    public View onCreateView(LayoutInflater inflater, android.os.Bundle savedInstanceState) {
        View view = setContentView(R.layout.browser_fragment);

        context = getActivity();
        mainLayout = findViewById(R.id.browser_fragment_layout);
        // The fragment's root is a bottom-sheet layout. It later hosts the long-press link menu
        // and any other sheet passed to showBottomMenu.
        mainLayout.bottomSheetOwnsTouch = false;
        backgroundDarkRlv = findViewById(R.id.backgroundDarkRlv);
        backgroundDarkRlv.setOnClickListener(onDimCancelListener);
        browserContainer = findViewById(R.id.browserContainer);
        headerContainer = findViewById(R.id.headerContent);
        // Resets the header state so that a recreated view starts from scratch. The tab strip is
        // inflated again, and the zero ids force initHeader on the first showPageFragment.
        tabsLayout = null;
        headerLayoutId = 0;
        searchHeaderLayoutId = 0;
        UIUpdateManager.getInstance().subscribe(this);
        SalesBannerManager.getInstance().addListener(this);

        // Tabs are restored from the session before the pages-changed listener is installed. The
        // updateCurrentPage call at the end then shows whichever page ends up current.
        onUpdate();

        // On every tab change the tablet buttons are re-evaluated, the current page is re-shown,
        // and the tab count and strip are refreshed.
        BrowserTabsManager.getInstance().setPagesChangedListener(() -> {
            LogUtil.v(LOG_TAG, "onPagesChanged!");
            updateTabletUIPanel();
            updateCurrentPage();
            updateTabsList();
        });

        // Each queued URL gets its own new tab and is loaded into it. The queue is cleared
        // afterwards so that a later view creation does not open the same URLs again.
        for (String url : BrowserTabsManager.getInstance().getUrlQueue()) {
            BrowserTabsManager.getInstance().showNewTab(false, url);
            BrowserTabsManager.getInstance().showWebPage(url);
        }
        BrowserTabsManager.getInstance().clearQueue();

        // This first call builds the header, because the layout ids are still zero, and puts the
        // current page into browserContainer.
        updateCurrentPage();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Reverses the subscriptions made in onCreateView and onViewCreated: UI updates, the
        // account facade, sales banners and the tablet broadcast receiver.
        super.onDestroyView();
        UIUpdateManager.getInstance().unsubscribe(this);
        KSAsyncFacade.getInstance().unsubscribe(this);
        SalesBannerManager.getInstance().removeListener(this);

        if (getActivity() != null) {
            getActivity().unregisterReceiver(tabletUiUpdateReceiver);
        }
    }

    @Override
    public void onUpdate() {

        // onUpdate is also the UIUpdateProvider callback. Any update published through
        // UIUpdateManager therefore drops all open tabs and rebuilds them from the session.
        SessionManager.getInstance().init();

        // Tabs are rebuilt from the session. Records with an empty URL are skipped, and when no
        // tab comes back one new tab is opened.
        BrowserTabsManager.getInstance().clearAllTabs();
        for (Record record : SessionManager.getInstance().getTabList()) {
            if (!TextUtils.isEmpty(record.getURL())) {
                BrowserTabsManager.getInstance().restoreWebPage(record);
            }
        }

        if (BrowserTabsManager.getInstance().getTabs().isEmpty()) {
            BrowserTabsManager.getInstance().showNewTab();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The tips showcase runs once. It points at the server marker and the menu button, both of
        // which exist because onCreateView already built the header. The flag is stored only when
        // the sequence finishes.
        if (!ApplicationSettingsManager.getInstance().tipsShown()) {
            new ShowcaseBuilder(context).addViews(serverMarker, menuBtn)
                    .addContent(getActivity().getString(R.string.S_CHOOSE_PROTECTION_SERVER), getActivity().getString(R.string.S_LOCAL_SECURITY_TIP))
                    .invokeShowcases(0, () -> {
                        ApplicationSettingsManager.getInstance().setTipsShown(true);
                    });
        }
        if (getActivity() != null) {
            // This registration pairs with the unregisterReceiver call in onDestroyView.
            getActivity().registerReceiver(tabletUiUpdateReceiver, new IntentFilter(UPDATE_TABLET_UI));
        }
        // Subscribes to the async facade; onDestroyView unsubscribes.
        KSAsyncFacade.getInstance().subscribe(this);
    }

    public View getHeaderView() {
        return headerContainer;
    }

    @Override
    protected void onConfigurationChanged(int orientation) {

        CharSequence omniText = this.omniToggler.getText();
        Drawable refreshIcon = this.navigationRefresh != null ? this.navigationRefresh.getDrawable() : null;

        // An open bottom sheet is dismissed and shown again with the same view, so it is laid out
        // again in the new configuration.
        View sheetView = mainLayout.getSheetView();
        if (sheetView != null) {
            mainLayout.dismissSheet();
            mainLayout.showWithSheetView(sheetView);
        }

        Editable autoComplete = omniBox.getText();
        boolean isOmnibox = omniboxShown;
        int progress = navigationProgressBar.getProgress();
        int visibility = navigationProgressBar.getVisibility();
        initHeader();
        // showOmnibox is a toggle, so the flag is set to the opposite of the saved state before
        // calling it. For example, saved true becomes false here, and showOmnibox then sets it
        // true and shows the input on the new views.
        omniboxShown = !isOmnibox;
        showOmnibox();
        omniBox.setText(autoComplete, TextView.BufferType.SPANNABLE);
        omniToggler.setText(omniText, TextView.BufferType.SPANNABLE);

        if (this.navigationRefresh != null) {
            this.navigationRefresh.setImageDrawable(refreshIcon);
        }
        navigationProgressBar.setProgress(progress);
        navigationProgressBar.setVisibility(visibility);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil.v(LOG_TAG, "onSaveInstanceState");
    }


    /**
     * Request code 1 is shared by both file choosers. Below Lollipop, the single-URI callback
     * receives the picked URI, or null on cancel, and is then cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LogUtil.v(LOG_TAG, "onActivityResult");
        if (ViewUnit.API < Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 1) {
                if (mUploadMessage == null) {
                    return;
                }

                Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }

        // This is the URI-array path. Without a pending callback the result goes to super. The
        // callback is always answered and then cleared, so a later chooser starts clean.
        if (requestCode == 1) {
            if (mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }

            Uri[] results = null;

            // results stays null when the user cancels or when nothing usable came back. On
            // success with no intent, the camera has written to the prepared file, so its saved
            // path is returned instead.
            if (resultCode == RESULT_OK) {
                if (intent == null) {
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
            return;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void initHeader() {
        // Building the header inflates with the activity, so nothing is done while the fragment is
        // detached or the activity is finishing.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;

        LogUtil.v(LOG_TAG, "initHeader");
        // The order matters. The navigation panel is swapped into the header slot first, and
        // initTabsPanel then looks up the tabs container inside headerContainer, which by then is
        // the new panel.
        initBaseNavigationPanel();
        initSearchPanel();
        if (ViewUnit.isTablet()) {
            initTabsPanel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        PrivateBrowserApplication.getInstance().trackScreenView(getResources().getString(R.string.browser_screen));

        // The deep link is checked on every resume. checkIntent clears the intent's data once it
        // has been used.
        checkIntent();
    }

    /**
     * Opens the deep link from the activity's intent, unless the user is logged in but not yet authorized.
     */
    private void checkIntent() {
        if ((AuthManager.getInstance().isLoggedIn() && !AuthManager.getInstance().isAuthorized())) {
            return;
        }
        if (getActivity() != null && getActivity().getIntent() != null) {
            Uri uri = getActivity().getIntent().getData();
            if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                DeepLinkUtils.deepLink(getActivity(), uri.toString());
                // Clearing the data stops the same link from opening again on the next resume or
                // account update.
                getActivity().getIntent().setData(null);
            }
        }
    }

    /**
     * The tab strip is inflated only once and kept in tabsLayout across header rebuilds. Each call
     * only moves it into the container of the current navigation panel. Its adapter wraps the list
     * returned by the tab manager.
     */
    private void initTabsPanel() {

        LogUtil.v(LOG_TAG, "initTabsPanel");

        tabsListContainer = headerContainer.findViewById(R.id.header_tabs_layout);
        if (tabsLayout == null) {
            tabsLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.tabs_header, null);
            LogUtil.v(LOG_TAG, "init tabs layout");
            tabsList = tabsLayout.findViewById(R.id.tabsList);

            List<BrowserTabsManager.TabInfo> tabList = BrowserTabsManager.getInstance().getTabs();
            tabAdapter = new TabRecyclerViewAdapter(context, tabList);
            tabsList.setOverScrollMode(View.OVER_SCROLL_NEVER);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            tabsList.setLayoutManager(linearLayoutManager);
            tabsList.setHasFixedSize(true);
            tabsList.setAdapter(tabAdapter);
            tabsList.addItemDecoration(new OverlapDecoration());

            // Tapping a tab closes the search panel and closes the omnibox if it is open, since
            // showOmnibox toggles it. It then makes the tapped tab current and refreshes the
            // strip.
            tabAdapter.setOnItemClickListener((parent, view, position, id) -> {
                hideSearchPanel();
                if (omniboxShown){
                    showOmnibox();
                }
                List<BrowserTabsManager.TabInfo> tabs = BrowserTabsManager.getInstance().getTabs();
                BrowserTabsManager.getInstance().setCurrentTab(tabs.get(position));
                updateTabsList();
            });

            // Closing a tab removes it by position. If the list is then empty, a new tab is
            // opened, so the strip is never left without a tab.
            tabAdapter.setOnCloseItemClickListener((parent, view, position, id) -> {
                List<BrowserTabsManager.TabInfo> list = BrowserTabsManager.getInstance().getTabs();

                BrowserTabsManager.getInstance().removeTab(position);

                if (list.isEmpty()) {
                    BrowserTabsManager.getInstance().showNewTab();
                }

                updateTabsList();
            });

            RelativeLayout addBtnRlv = tabsLayout.findViewById(R.id.addBtnRlv);

            // The add-tab button's background is a bitmap, sized from the two dimensions, with a
            // cut trapezoid drawn on it in the header tab-list colour.
            int color =  ApplicationInfoProvider.getInstance().getColor(R.color.header_tab_list_bg);
            Bitmap bitmap = Bitmap.createBitmap((int)context.getResources().getDimension(R.dimen.tab_add_btn_rlv_width),
                    (int)context.getResources().getDimension(R.dimen.tab_add_btn_rlv_height), Bitmap.Config.ARGB_8888);

            ViewUnit.drawCutTrapezoid(new Canvas(bitmap), color, false);

            addBtnRlv.setBackground(new BitmapDrawable(context.getResources(), bitmap));

            ImageButton addTabBtn = tabsLayout.findViewById(R.id.addTabBtn);
            addTabBtn.setOnClickListener(view -> {
                BrowserTabsManager.getInstance().showNewTab();
                updateTabsList();
            });
        }
        // addView detaches the cached strip from the container it was in and makes it the only
        // child of the new one.
        tabsLayout = (RelativeLayout) addView(tabsListContainer, tabsLayout);
    }

    private void initAdditionalNavigationPanel() {
        // The tablet buttons exist only in some header layouts, so each lookup is null-checked and
        // phone headers simply skip them.
        tabletBackBtn = navigationPanel.findViewById(R.id.tablet_back_btn);
        if (tabletBackBtn != null) {
            tabletBackBtn.setOnClickListener(view -> {
                LogUtil.v(LOG_TAG, "tabletBackBtn");
                browserBackAction();
            });
            // In right-to-left layouts the back and forward arrows are mirrored horizontally with
            // a scale of -1.
            if (isAdded() && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
                tabletBackBtn.setScaleX(-1);
            }
        }

        tabletForwardBtn = navigationPanel.findViewById(R.id.tablet_forward_btn);
        if (tabletForwardBtn != null) {
            tabletForwardBtn.setOnClickListener(view -> browserForwardAction());
            if (isAdded() && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
                tabletForwardBtn.setScaleX(-1);
            }
        }

        tabletHomeBtn = navigationPanel.findViewById(R.id.tabletHomeBtn);
        if (tabletHomeBtn != null) {
            tabletHomeBtn.setOnClickListener(view -> browserHomeAction());
        }

        tabletBookmarksBtn = navigationPanel.findViewById(R.id.tabletBookmarksBtn);
        if (tabletBookmarksBtn != null) {
            // The bookmarks button opens a new tab with the fixed "BOOKMARKS" key instead of a
            // URL.
            tabletBookmarksBtn.setOnClickListener(view -> BrowserTabsManager.getInstance().showNewTab("BOOKMARKS"));
        }

        // The enabled state is set as soon as the buttons exist, instead of waiting for the next
        // tab change.
        updateTabletUIPanel();
    }

    /**
     * Static so it can be called from outside without an instance. It does nothing before a header
     * has been built or when no server is given. An icon resource id of 0 means there is no
     * bundled icon, so the icon is loaded from its URL with Glide.
     */
    public static void updateServerMarker(PBServer server) {
        if (serverMarker == null || server == null) {
            return;
        }

        ImageView serverIcon = serverMarker.findViewById(R.id.server_marker_icon);

        if (server.getIconResId() != 0) {
            serverIcon.setImageResource(server.getIconResId());
        } else {
            GlideApp.with(serverIcon).load(server.getIconUrl()).centerInside().into(serverIcon);
        }
    }


    private void initBaseNavigationPanel() {
        // A new navigation panel is inflated from headerLayoutId on every call. All fields below
        // are pointed at views inside it, and the old panel is then replaced in the header slot.
        navigationPanel = LayoutInflater.from(getActivity()).inflate(headerLayoutId, null);

        omniBox = navigationPanel.findViewById(R.id.main_omnibox_input);
        navigationProgressBar = navigationPanel.findViewById(R.id.main_progress_bar);

        navigationRefresh = navigationPanel.findViewById(R.id.main_omnibox_refresh);
        pagesBtn = navigationPanel.findViewById(R.id.pagesBtn);
        pagesNumTV = navigationPanel.findViewById(R.id.pagesNumTV);
        menuBtn = navigationPanel.findViewById(R.id.menuBtn);

        notificationIM = navigationPanel.findViewById(R.id.notificationIM);
        // The notification dot is synced with the current banner state right away. The listener
        // method is reused here for that initial state.
        OnNewBannerExistChanged(SalesBannerManager.isNewBannerExist());

        omniboxLayout = navigationPanel.findViewById(R.id.main_omnibox_layout);
        navPanelLayout = navigationPanel.findViewById(R.id.navigation_panel_layout);

        // The in-panel dim overlay is optional in the layouts, hence the null check.
        omniDim = navigationPanel.findViewById(R.id.backgroundDarkRlv);
        if (omniDim != null) {
            omniDim.setOnClickListener(onDimCancelListener);
        }

        navigationPanel.findViewById(R.id.clearButton).setOnClickListener(v -> {
            omniBox.setText("");
        });

        omniToggler = navigationPanel.findViewById(R.id.omniboxToggler);
        // The whole wrapper around the toggler text is clickable, so a tap anywhere on it opens
        // the omnibox.
        ViewGroup togglerWrapper = (ViewGroup) omniToggler.getParent();
        togglerWrapper.setOnClickListener(v -> showOmnibox());


        serverMarker = navigationPanel.findViewById(R.id.server_marker_rlv);
        // Choosing a server needs a logged-in and authorized account. Otherwise a dialog is shown
        // whose positive button opens the login screen.
        serverMarker.setOnClickListener(v -> {
            if (!AuthManager.getInstance().isLoggedIn() || !AuthManager.getInstance().isAuthorized()) {

                final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getContext())
                        .title(R.string.S_SIGN_IN_REQUIRED_TITLE)
                        .content(getActivity().getResources().getString(R.string.S_SIGN_IN_REQUIRED_MESSAGE))
                        .positiveText(getString(R.string.S_SIGN_IN_SHORT))
                        .theme(Theme.LIGHT)
                        .negativeText(getString(R.string.S_CLOSE))
                        .onPositive((dialog, which) -> {
                            PrivateBrowserFragmentManager.getInstance().showLoginActionFragment(true);
                        });
                dialogBuilder.build().show();
                return;
            }

            PrivateBrowserFragmentManager.getInstance().showServerListFragment(true);
        });

        // The marker shows the currently configured server as soon as the panel is built.
        updateServerMarker(KSAsyncFacade.getInstance().getServerConfigManager().getCurrentServer());

        updateTabsIndicator();
        pagesBtn.setOnClickListener(v -> PrivateBrowserFragmentManager.getInstance().showTabsFragment());

        // The menu button is handled by the current page fragment, not here.
        menuBtn.setOnClickListener(v -> BrowserTabsManager.getInstance().getCurrentPage().onMenuClicked());

        // On an empty address a toast is shown and true is returned, which consumes the action and
        // keeps the input open. Otherwise the URL is loaded in the current tab and the open
        // omnibox is toggled closed.
        omniBox.setOnEditorActionListener((textView, keyCode, event) -> {
            String url = omniBox.getText().toString().trim();
            if (url.isEmpty()) {
                BrowserToast.show(context,R.string.S_INPUT_EMPTY);
                return true;
            }
            showWebPage(url, false);
            showOmnibox();
            return false;
        });

        // A chosen suggestion's URL is read from the row's URL text view, shown in the toggler and
        // loaded in the current tab. The omnibox is then closed.
        omniBox.setOnItemClickListener((parent, view, position, rowId) -> {
            TextView omniBoxText = view.findViewById(R.id.complete_item_url);
            String url = omniBoxText.getText().toString();
            updateInputBox(url);
            showWebPage(url, false);
            showOmnibox();
        });

        updateAutoComplete();
        if (navigationRefresh != null) {
            // The same button refreshes a page that has finished loading and stops one that is
            // still loading. updateRefreshIcon keeps its icon in step with that.
            navigationRefresh.setOnClickListener((v) -> {

                BrowserPageFragment currentPage = BrowserTabsManager.getInstance().getCurrentPage();
                if (currentPage == null){
                    return;
                }

                if (currentPage.isLoadingFinished()) {
                    currentPage.update();
                } else {
                    currentPage.stopLoading();
                }
            });
        }
        updateRefreshIcon();

        initAdditionalNavigationPanel();

        // Tablets get a fixed panel height from the 96dp dimension, and phones wrap the content.
        if (ViewUnit.isTablet() && getActivity() != null) {
            AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.layout_height_96dp));
            navigationPanel.setLayoutParams(params);
            navigationPanel.requestLayout();
        } else {
            AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT);
            navigationPanel.setLayoutParams(params);
            navigationPanel.requestLayout();
        }
        // The start page's header stays: one that scrolls away leaves the page's buttons below the
        // screen until it has scrolled.
        if (headerLayoutId == R.layout.home_header) {
            ((AppBarLayout.LayoutParams) navigationPanel.getLayoutParams()).setScrollFlags(0);
        }
        // The new panel replaces whatever is currently in the header slot, including the search
        // panel.
        headerContainer = swapView(headerContainer, navigationPanel);
    }


    private void updateTabsIndicator() {
        // The count shows as a number below 100 and as ":D" from 100 up. For example, 7 tabs show
        // "7" and 120 tabs show ":D".
        int num = BrowserTabsManager.getInstance().getTabs().size();
        pagesNumTV.setText(num >= 100 ? ":D" : String.valueOf(num));
    }

    /**
     * The icon shows refresh once loading has finished and the cancel selector while loading.
     * updateProgress calls this on every progress report.
     */
    private void updateRefreshIcon(){
        BrowserPageFragment currentPage = BrowserTabsManager.getInstance().getCurrentPage();
        if (currentPage != null && navigationRefresh != null) {
            if (currentPage.isLoadingFinished()) {
                navigationRefresh.setImageResource(R.drawable.refresh_selector);
            } else {
                navigationRefresh.setImageResource(R.drawable.cl_selector);
            }
        }
    }


    /**
     * Despite its name, this method toggles. Opening copies the toggler's text into the input and
     * shows the keyboard. Closing brings back the navigation bar and hides the keyboard. The dims
     * follow the flag either way, so callers that only want to close it rely on it being open or
     * check omniboxShown first.
     */
    private void showOmnibox() {
        if (!omniboxShown) {
            omniboxShown = true;

            navPanelLayout.setVisibility(View.GONE);
            omniboxLayout.setVisibility(View.VISIBLE);

            omniBox.setText(omniToggler.getText(), TextView.BufferType.SPANNABLE);
            ViewUnit.showSoftInput(omniBox);
        } else {
            omniboxShown = false;

            navPanelLayout.setVisibility(View.VISIBLE);
            omniboxLayout.setVisibility(View.GONE);

            ViewUnit.hideSoftInput(omniBox);
        }
        dimOmnibox();
    }

    private void initSearchPanel() {
        // Like the navigation panel, the search panel is inflated fresh on each header build from
        // searchHeaderLayoutId.
        searchPanel = LayoutInflater.from(getActivity()).inflate(searchHeaderLayoutId, null);
        searchBox = searchPanel.findViewById(R.id.main_search_box);
        searchResultsBox = searchPanel.findViewById(R.id.search_results_tv);
        searchUp = searchPanel.findViewById(R.id.main_search_up);
        searchDown = searchPanel.findViewById(R.id.main_search_down);
        searchCancel = searchPanel.findViewById(R.id.main_search_cancel);

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit starts a find on the current page. The callback reports a zero-based
                // match index and a total: with index 2 of 5 the counter shows "3/5". With no
                // matches the counter is cleared and both arrows are disabled.
                BrowserTabsManager.getInstance().getCurrentPage().findAllAsync(editable.toString(), (currentIndex, allNum)->{

                    if (allNum != 0) {
                        BrowserBottomMenu.setEnabled(searchUp, true);
                        BrowserBottomMenu.setEnabled(searchDown, true);
                        searchResultsBox.setText((currentIndex + 1) + "/" + allNum);
                    } else {
                        searchResultsBox.setText("");
                        BrowserBottomMenu.setEnabled(searchUp, false);
                        BrowserBottomMenu.setEnabled(searchDown, false);
                    }
                });
            }
        });

        // On Done with empty text a toast is shown and the action is consumed. With text, false
        // lets the default handling proceed.
        searchBox.setOnEditorActionListener((textView, keyCode, event) -> {
            if (keyCode == EditorInfo.IME_ACTION_DONE) {
                String input = searchBox.getText().toString();
                boolean isEmpty = input.isEmpty();
                if (isEmpty) {
                    BrowserToast.show(context, R.string.S_INPUT_EMPTY);
                }
                return isEmpty;
            }
            return false;
        });

        // Up searches backward with findNext(false) and down searches forward with findNext(true).
        // Both hide the keyboard first and refuse empty text with a toast.
        searchUp.setOnClickListener(v -> {
            String text = searchBox.getText().toString();
            if (text.isEmpty()) {
                BrowserToast.show(context, R.string.S_INPUT_EMPTY);
            } else {
                ViewUnit.hideSoftInput(searchBox);
                BrowserTabsManager.getInstance().getCurrentPage().findNext(false);
            }
        });
        searchDown.setOnClickListener(v -> {
            String text = searchBox.getText().toString();
            if (text.isEmpty()) {
                BrowserToast.show(context, R.string.S_INPUT_EMPTY);
            } else {
                ViewUnit.hideSoftInput(searchBox);
                BrowserTabsManager.getInstance().getCurrentPage().findNext(true);
            }
        } );

        searchCancel.setOnClickListener(v -> {
            hideSearchPanel();
        });
    }

    /**
     * Inflates the new layout with the parent's layout params, without attaching it, and inserts
     * it at the old view's index so sibling order is kept. oldView must have a parent.
     */
    public View swapView(View oldView, int newId) {

        ViewGroup parentView = (ViewGroup) oldView.getParent();
        int oldViewIndex = parentView.indexOfChild(oldView);
        parentView.removeView(oldView);
        View newView = LayoutInflater.from(getActivity()).inflate(newId, parentView, false);
        parentView.addView(newView, oldViewIndex);
        return newView;
    }

    /**
     * Same as the layout-id variant but with an existing view, which must not be attached
     * elsewhere. Swapping a view with itself removes it and adds it back at the same index, which
     * hideSearchPanel relies on when the navigation panel is already showing.
     */
    public static View swapView(View oldView, View newView) {
        ViewGroup parentView = (ViewGroup) oldView.getParent();
        int oldViewIndex = parentView.indexOfChild(oldView);
        parentView.removeView(oldView);
        parentView.addView(newView, oldViewIndex);
        return newView;
    }

    /**
     * Detaches addedView from any current parent, then makes it the only child of root. With a
     * null root the view is only detached. The view is returned in both cases.
     */
    public static View addView(ViewGroup root, View addedView) {
        if(addedView != null &&  addedView.getParent() != null) {
            ((ViewGroup)addedView.getParent()).removeView(addedView);
        }

        if(root != null) {
            root.removeAllViews();
            root.addView(addedView);
        }
        return addedView;
    }

    private void showPageFragment(BrowserPageFragment fragment) {

        // The header is rebuilt only when either layout id changes. Moving between two pages that
        // use the same header and search-header ids keeps the existing header and its state.
        if(headerLayoutId != fragment.getHeaderLayoutId() || searchHeaderLayoutId != fragment.getSearchHeaderLayoutId()) {
            headerLayoutId = fragment.getHeaderLayoutId();
            searchHeaderLayoutId = fragment.getSearchHeaderLayoutId();
            initHeader();

        }
        // The page receives the bottom-sheet layout so it can show sheets on it.
        fragment.setMainLayout(mainLayout);

        LogUtil.v(LOG_TAG, "showPageFragment " + fragment.getClass().getSimpleName());
        // The page replaces the content of browserContainer under its fragment name.
        // commitAllowingStateLoss lets the swap proceed even after the state has been saved.
        if (getFragmentManager() != null && getActivity() != null && !getActivity().isFinishing()) {

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(browserContainer.getId(), fragment, fragment.getFragmentName());
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * The tab count is always updated. The strip exists only on tablets, so it is refreshed only
     * when its adapter is set. Scrolling to the current tab is posted so it runs after the adapter
     * change has been applied.
     */
    private void updateTabsList() {
        updateTabsIndicator();
        if (tabAdapter != null) {
            tabAdapter.notifyDataSetChanged();
            if(!isHidden()) {
                tabsList.post(() -> {
                    int position = BrowserTabsManager.getInstance().getCurrentTabPosition();
                    tabsList.smoothScrollToPosition(position);
                });
            }
        }
        // Tells the hosting activity that pages changed, which assumes the host is an
        // AbstractActivity.
        if (getActivity() != null) {
            ((AbstractActivity) getActivity()).notifyOnPageUpdateListener();
        }
    }

    /**
     * Only tablets have these buttons. On the home page, home, bookmarks and refresh are disabled,
     * while back and forward follow the tab manager's history.
     */
    public void updateTabletUIPanel() {
        if (ViewUnit.isTablet()) {
            if (BrowserTabsManager.getInstance().isHome()) {
                BrowserBottomMenu.setEnabled(tabletHomeBtn, false);
                BrowserBottomMenu.setEnabled(tabletBookmarksBtn, false);
                BrowserBottomMenu.setEnabled(navigationRefresh, false);
            } else {
                BrowserBottomMenu.setEnabled(tabletHomeBtn, true);
                BrowserBottomMenu.setEnabled(tabletBookmarksBtn, true);
                BrowserBottomMenu.setEnabled(navigationRefresh, true);
            }

            if (BrowserTabsManager.getInstance().canGoBack()) {
                BrowserBottomMenu.setEnabled(tabletBackBtn, true);
            } else {
                BrowserBottomMenu.setEnabled(tabletBackBtn, false);
            }

            if ((BrowserTabsManager.getInstance().canGoForward())) {
                BrowserBottomMenu.setEnabled(tabletForwardBtn, true);
            } else {
                BrowserBottomMenu.setEnabled(tabletForwardBtn, false);
            }
        }
    }

    private void updateCurrentPage() {

        BrowserPageFragment currentPage = BrowserTabsManager.getInstance().getCurrentPage();

        // The page is wired to this fragment as both of its controllers before it is shown, so its
        // callbacks reach this header.
        currentPage.setBrowserController(this);
        currentPage.setBrowserNavigationController(this);
        showPageFragment(currentPage);
        // Only web pages have a WebView. For any other page the cast throws ClassCastException,
        // and the progress bar is left unchanged.
        try {
            int progress = ((BrowserWebPageFragment)currentPage).getWebView().getProgress();
            updateProgress(progress);
        } catch (ClassCastException e) {
        }

        // A page change closes any open search and shows the new page's URL in the toggler.
        hideSearchPanel();
        updateInputBox(currentPage.getUrl());
    }

    private void showSearchPanel() {
        // The search panel takes the header slot and the keyboard opens on its box.
        headerContainer = swapView(headerContainer, searchPanel);
        ViewUnit.showSoftInput(searchBox);
    }

    private void hideSearchPanel() {
        // Clears the query so that a reopened search starts empty, then puts the navigation panel
        // back in the header slot.
        ViewUnit.hideSoftInput(searchBox);
        if (searchBox != null) {
            searchBox.setText("");
        }
        headerContainer = swapView(headerContainer, navigationPanel);
    }

    private boolean isSearchPanelVisible() {
        // isShown is true only while the panel is attached and visible, which holds only while it
        // occupies the header slot.
        return searchPanel != null && searchPanel.isShown();
    }

    /**
     * Sets or clears FLAG_FULLSCREEN on the activity window. On exit it also resets the custom
     * view's system UI flags, so it must run before customView is cleared, as onHideCustomView
     * does.
     */
    private void setCustomFullscreen(boolean fullscreen) {
        final WindowManager.LayoutParams attrs = context.getWindow().getAttributes();
        if (fullscreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (customView != null) {
                customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        context.getWindow().setAttributes(attrs);
    }

    @Override
    public boolean goBackByStack() {
        // Back is handled in this order: search panel, bottom sheet, open omnibox, then the page
        // history. It is always consumed here (false); browserBackAction ends the app when no tab
        // is left.
        if (isSearchPanelVisible()) {
            hideSearchPanel();
        } else if (mainLayout != null && mainLayout.isSheetShowing()) {
            mainLayout.dismissSheet();
        } else if (omniboxShown) {
            showOmnibox();
        } else {
            // When the page's own goBackByStack returns true, the tab manager is asked to go back,
            // unless a full-screen custom view is showing, in which case nothing more happens.
            if (BrowserTabsManager.getInstance().getCurrentPage().goBackByStack()) {
                if (customView != null) {
                    return false;
                }
                browserBackAction();

            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onPreviewUpdated() {
        LogUtil.v(LOG_TAG, "onPreviewUpdated");
        updateTabsList();
    }

    @Override
    public void updateAutoComplete() {
        // May be called off the main thread. In that case it re-posts itself to the UI thread and
        // returns.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            UIThreadHelper.runOnUIThread(getActivity(), this::updateAutoComplete);
            return;
        }
        LogUtil.v(LOG_TAG, "updateAutoComplete");
        RecordAction action = RecordAction.getInstance();
        // Suggestions are the full history followed by all bookmarks. A new adapter is built on
        // each call.
        List<Record> list = action.listHistory(0, Integer.MAX_VALUE);
        list.addAll(action.listBookmarks());
        if (context == null || !context.isFinishing()) {
            CompleteAdapter completeAdapter = new CompleteAdapter(context, R.layout.complete_item, list);
            omniBox.setAdapter(completeAdapter);
            completeAdapter.notifyDataSetChanged();
        }

        // From Lollipop the drop-down is offset by the 6dp dimension. Its width is always set to
        // the full window width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getActivity() != null) {
                int offset =
                        getResources()
                                .getDimensionPixelOffset(R.dimen.layout_height_6dp);
                omniBox.setDropDownVerticalOffset(offset);
            }
        }
        omniBox.setDropDownWidth(ViewUnit.getWindowWidth(context));
    }

    @Override
    public void updateBookmarks() {
        LogUtil.v(LOG_TAG, "updateBookmarks");
    }

    @Override
    public void updateInputBox(String url) {

        // Nothing is done once the fragment is detached from its activity.
        if (getActivity() == null || isDetached()) {
            return;
        }
        // A null or empty URL shows the app name. Otherwise the URL is passed through
        // BrowserUnit.urlWrapper and parsed as HTML, so any markup it adds becomes styling.
        if (url == null || TextUtils.isEmpty(url)) {
            omniToggler.setText(getString(R.string.app_name));
        } else {
            omniToggler.setText(Html.fromHtml(BrowserUnit.urlWrapper(url)), TextView.BufferType.SPANNABLE);
        }
    }

    @Override
    public void updateProgress(int progress) {
        if (navigationProgressBar != null) {
            // Values below 100 show the bar at that value, and 100 or more hides it with
            // INVISIBLE, which keeps its space. For example, 42 shows 42 and 100 hides the bar.
            if (progress < 100) {
                navigationProgressBar.setVisibility(View.VISIBLE);
                navigationProgressBar.setProgress(progress);
            } else {
                navigationProgressBar.setVisibility(View.INVISIBLE);
            }
        }
        updateRefreshIcon();
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        LogUtil.v(LOG_TAG, "openFileChooser");
        mUploadMessage = uploadMsg;
        BrowserTabsManager.getInstance().getCurrentPage().setNeedRefresh(false);
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, "Get File"), 1);
    }

    @Override
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // The chooser parameters are not used; every request gets the same chooser.
        showFileChooser(filePathCallback);
    }

    public void showFileChooser(ValueCallback<Uri[]> filePathCallback) {
        LogUtil.v(LOG_TAG, "showFileChooser");
        // A request that is still pending is answered with null before the new callback replaces
        // it.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            } catch (IOException ex) {
                // Error occurred while creating the File
                LogUtil.e(LOG_TAG, "Unable to create Image File");
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The "file:" prefix makes Uri.parse in onActivityResult yield a file URI for the
                // photo.
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            } else {
                takePictureIntent = null;
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");

        // The content picker is the chooser's main intent, and the camera intent, when present, is
        // an extra initial option.
        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }
        BrowserTabsManager.getInstance().getCurrentPage().setNeedRefresh(false);

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);


        startActivityForResult(chooserIntent, 1);
    }

    public static File createImageFile() throws IOException {
        // The name is "JPEG_", a local timestamp in yyyyMMdd_HHmmss format and "_", followed by a
        // suffix chosen by createTempFile and ".jpg", in the public Pictures directory.
        // IOException is thrown when the file cannot be created there.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    @Override
    public boolean onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // The requested orientation is not used; onShowCustomView always switches to landscape.
        return onShowCustomView(view, callback);
    }

    @Override
    public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        LogUtil.v(LOG_TAG, "onShowCustomView");
        // A null view is refused. If a custom view is already showing, the new one is refused and
        // its callback is told at once that it was hidden.
        if (view == null) {
            return false;
        }

        if (customView != null && callback != null) {
            callback.onCustomViewHidden();
            return false;
        }

        customView = view;
        // The view is wrapped in a full-size holder that is added to the window's decor view, so
        // it covers the whole activity, including the header.
        fullscreenHolder = new FullscreenHolder(getContext());

        fullscreenHolder.addView(
                customView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );

        FrameLayout decor = (FrameLayout) context.getWindow().getDecorView();
        decor.addView(
                fullscreenHolder,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );

        customView.setKeepScreenOn(true);
        setCustomFullscreen(true);

        // When the focused child of the view is a VideoView, a listener is attached so that the
        // end of playback leaves full screen on its own.
        if (view instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) view;
            if (frameLayout.getFocusedChild() instanceof VideoView) {
                videoView = (VideoView) frameLayout.getFocusedChild();
                VideoCompletionListener videoCompletionListener = new VideoCompletionListener();
                videoView.setOnErrorListener(videoCompletionListener);
                videoView.setOnCompletionListener(videoCompletionListener);
            }
        }

        customViewCallback = callback;
        // Full-screen video always switches to landscape; onHideCustomView sets portrait on exit.
        context.setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        );
        return true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        // The home page's floating button is shown or hidden along with this fragment's
        // visibility. Other page types are left alone.
        BrowserPageFragment page = BrowserTabsManager.getInstance().getCurrentTab().getCurrentPage();

        if (page != null) {
            if (!hidden) {
                if (page instanceof BrowserHomePageFragment){
                    ((BrowserHomePageFragment)page).showFab();
                }
            } else {
                if (page instanceof BrowserHomePageFragment){
                    ((BrowserHomePageFragment)page).hideFab();
                }
            }
        }
    }

    @Override
    public boolean onHideCustomView() {

        LogUtil.v(LOG_TAG, "onHideCustomView");
        // Returns false when no custom view is showing. Otherwise it removes the holder from the
        // decor view and undoes the screen-on, full-screen and listener changes made in
        // onShowCustomView.
        if (customView == null) {
            return false;
        }

        FrameLayout decor = (FrameLayout) context.getWindow().getDecorView();
        if (decor != null) {
            decor.removeView(fullscreenHolder);
        }

        // The callback is notified only below KitKat, and any error from it is ignored.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            try {
                customViewCallback.onCustomViewHidden();
            } catch (Throwable e) {
            }
        }

        customView.setKeepScreenOn(false);
        setCustomFullscreen(false);


        fullscreenHolder = null;
        customView = null;

        if (videoView != null) {
            videoView.setOnErrorListener(null);
            videoView.setOnCompletionListener(null);
            videoView = null;
        }

        // Orientation is set to portrait on exit.
        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        customView = null;

        return true;
    }

    @Override
    public void onLongPress(String url, boolean isImage) {
        LogUtil.v(LOG_TAG, "onLongPress " + url + " " + isImage);
        // Long presses without a URL are ignored. Otherwise a link menu is built on the
        // bottom-sheet layout with this fragment as its controller and shown as a sheet.
        if (!TextUtils.isEmpty(url)) {
            IconLinkMenu sheetView = IconLinkMenu.build(mainLayout, LayoutInflater.from(getActivity()), url, isImage);
            sheetView.setBrowserController(this);
            showBottomMenu(sheetView);
        }
    }

    @Override
    public void copyToClipboard(String url) {
        PrivateBrowserClipboardManager.copyToClipboard(context, url);
    }

    @Override
    public void showWebPage(String url, boolean isNewTab) {
        // With isNewTab, a new tab is opened for the URL first. The URL is then loaded through the
        // tab manager's showWebPage.
        if (isNewTab) {
            BrowserTabsManager.getInstance().showNewTab(false, url);
        }
        BrowserTabsManager.getInstance().showWebPage(url);
    }

    @Override
    public void updateIconFile(final String url, final Bitmap bitmap) {
        LogUtil.v(LOG_TAG, "updateIconFile " + url);
        new Thread(() -> {
            List<Record> quickList = QuickPagesManager.getInstance().getGridList();
            List<BookmarkItem> bookmarkList = BookmarksManager.getInstance().getBookmarkList();
            String host = null;
            try {
                host = new URL(url).getHost();
                LogUtil.v(LOG_TAG, "host " + host);
                host = host.replace("www.", "");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // One time-based file name is shared by every item matched in this call, so the same
            // image is saved once and referenced by all of them.
            String fileName = System.currentTimeMillis() + ".png";
            boolean isSaveRealy = false;
            if (!TextUtils.isEmpty(host)) {
                if (quickList != null) {
                    for (Record record : quickList) {
                        if (TextUtils.isEmpty(record.getFilename())) {
                            try {
                                String itemHost = new URL(record.getURL()).getHost();
                                itemHost = itemHost.replace("www.", "");
                                LogUtil.v(LOG_TAG, "gridItem " + itemHost + " compare with " + host);
                                // Only items without an icon file are considered. Hosts match when
                                // they are equal or one contains the other: page host
                                // "m.example.com" matches item host "example.com". Items with
                                // malformed URLs are skipped.
                                if (itemHost.equals(host) || host.contains(itemHost) || itemHost.contains(host)) {
                                    LogUtil.v(LOG_TAG, "updating " + record.getURL());
                                    record.setFilename(fileName);
                                    QuickPagesManager.getInstance().updateQuickPage(record);
                                    isSaveRealy = true;
                                }
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                if (bookmarkList != null) {
                    for (BookmarkItem bookmarkItem : bookmarkList) {
                        if (TextUtils.isEmpty(bookmarkItem.getFilename())) {
                            try {
                                String itemHost = new URL(bookmarkItem.getURL()).getHost();
                                itemHost = itemHost.replace("www.", "");
                                LogUtil.v(LOG_TAG, "gridItem " + itemHost + " compare with " + host);
                                if (itemHost.equals(host) || host.contains(itemHost) || itemHost.contains(host)) {
                                    LogUtil.v(LOG_TAG, "updating " + bookmarkItem.getURL());
                                    bookmarkItem.setFilename(fileName);
                                    BookmarksManager.getInstance().updateBookmark(bookmarkItem);
                                    isSaveRealy = true;
                                }
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // The bitmap is written only when at least one quick page or bookmark was updated,
                // so no unreferenced file is created.
                if (isSaveRealy) {
                    LogUtil.v(LOG_TAG, "icon saved");
                    BrowserUnit.bitmap2File(getContext(), bitmap, fileName);
                }
            }
        }).start();
    }

    @Override
    public void toggleDialogBackground(boolean showBackgroundDim) {
    }

    private void dimOmnibox() {
        // Both overlays follow omniboxShown. The fragment-level dim is brought to the front so it
        // covers the page content while the omnibox is open.
        if (omniboxShown) {
            backgroundDarkRlv.setVisibility(View.VISIBLE);
            backgroundDarkRlv.bringToFront();
            if (omniDim != null) {
                omniDim.setVisibility(View.VISIBLE);
            }
        } else {
            backgroundDarkRlv.setVisibility(View.GONE);
            if (omniDim != null) {
                omniDim.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void OnNewBannerExistChanged(boolean isNewBannerExist) {
        // The dot may not exist yet, since it belongs to the navigation panel, so a null check
        // guards calls that arrive before the header is built.
        if (notificationIM != null) {
            notificationIM.setVisibility(isNewBannerExist? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onAccountStatusUpdated(PBAccountStatus status) {
        // A deep link deferred by checkIntent, while the user was logged in but not authorized, is
        // tried again whenever the account status changes.
        checkIntent();
    }

    /**
     * Attached only to a VideoView found inside a full-screen custom view. Completion of playback
     * leaves full screen through onHideCustomView.
     */
    private class VideoCompletionListener implements
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning false leaves the error unhandled by this listener.
            return false;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            onHideCustomView();
        }
    }

    @Override
    public boolean isNestedFragment() {
        // Reports this fragment as a top-level fragment.
        return false;
    }

    @Override
    public void browserBackAction() {
        // When the tab manager cannot go back any further, the activity is finished, which closes
        // the browser.
        if (!BrowserTabsManager.getInstance().goBack()) {
            context.finish();
        }
    }

    @Override
    public boolean canGoForward() {
        return BrowserTabsManager.getInstance().canGoForward();
    }

    @Override
    public boolean canGoBack() {
        return BrowserTabsManager.getInstance().canGoBack();
    }

    @Override
    public void browserForwardAction() {
        BrowserTabsManager.getInstance().goForward();
    }

    @Override
    public void browserHomeAction() {
        BrowserTabsManager.getInstance().showHomePage();
    }

    @Override
    public void browserNewTabAction() {
        BrowserTabsManager.getInstance().showNewTab();
    }

    @Override
    public void browserFindAction() {
        showSearchPanel();
    }

    @Override
    public void showBottomMenu(View v) {
        // Records a menu screen view for analytics, shows the given view as a bottom sheet and
        // clears any text selection on the web page.
        PrivateBrowserApplication.getInstance().trackScreenView(getActivity().getResources().getString(R.string.menu_screen));
        mainLayout.showWithSheetView(v);
        BrowserTabsManager.getInstance().clearSelectionOnWebPage();
    }
}
