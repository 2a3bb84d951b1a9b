/*
 * Robolectric tests that drive the browser screen through its own widgets and through the clients
 * installed on its web view, then check the tab list, the session and history records and what the
 * web view was asked to load. Each test opens the browser first, then enters addresses through
 * typeInOmnibox and fakes page loads with pageLoads. Web callbacks are not produced by a real
 * engine. The tests fetch the WebViewClient and WebChromeClient from the view's shadow and call
 * them directly with made-up arguments. BrowserTabsManager, RecordAction and
 * PrivateBrowserFragmentManager are singletons that hold the state each test reads after acting,
 * and idle() must run after an action before that state is checked.
 */
package com.dordezo.privatebrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appeaser.deckview.views.DeckChildView;
import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.Database.RecordAction;
import com.dordezo.privatebrowser.Unit.IntentUnit;
import com.dordezo.privatebrowser.View.FullscreenHolder;
import com.dordezo.privatebrowser.View.Preview;
import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.browser.BookmarksManager;
import com.dordezo.privatebrowser.app.browser.BrowserTabsManager;
import com.dordezo.privatebrowser.app.browser.QuickPagesManager;
import com.dordezo.privatebrowser.app.downloads.PrivateBrowserDownloadService;
import com.dordezo.privatebrowser.app.fragments.BrowserFragment;
import com.dordezo.privatebrowser.app.fragments.BrowserHomePageFragment;
import com.dordezo.privatebrowser.app.fragments.DownloadsFragment;
import com.dordezo.privatebrowser.app.fragments.InformationFragment;
import com.dordezo.privatebrowser.app.fragments.LoginActionFragment;
import com.dordezo.privatebrowser.app.fragments.SettingsFragment;
import com.dordezo.privatebrowser.app.fragments.TabsFragment;
import com.dordezo.privatebrowser.app.managers.DialogManager;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.util.ViewUtils;
import com.dordezo.privatebrowser.app.views.NinjaWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Browsing on the browser screen: the omnibox, navigation, tabs, menus, dialogs and what the web
 * view's clients do with the host's callbacks.
 */
public class BrowsingTest extends BrowserScreenTest {

    /**
     * The click goes to the toggler's parent view, not the toggler itself; the omnibox input only
     * exists for findViewById once this has opened it.
     */
    private void openOmnibox() {
        ((View) activity.findViewById(R.id.omniboxToggler).getParent()).performClick();
    }

    /**
     * Opening first is required, because main_omnibox_input is looked up right after and would not
     * be showing otherwise.
     */
    private void typeInOmnibox(String text) {
        openOmnibox();
        AutoCompleteTextView omnibox = activity.findViewById(R.id.main_omnibox_input);
        omnibox.setText(text);
        // IME_ACTION_GO acts like the keyboard's Go key, which submits the text. idle() then runs
        // the posted work, so the load has been issued before the caller asserts on it.
        omnibox.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    @Test
    public void omniboxOpensTypedAddressSearchAndSuggestionInTheTabAndRecordsHistory() {
        openBrowser();
        // A fresh browser's only tab shows the home page fragment until something is loaded into
        // it.
        assertTrue(BrowserTabsManager.getInstance().getCurrentPage() instanceof BrowserHomePageFragment);

        // The address loads into a web view that takes the home page's place in the same tab,
        // which is why the tab count is still 1 below.
        typeInOmnibox("https://one.example/news");
        NinjaWebView view = webView();
        assertEquals("https://one.example/news", shadowOf(view).getLastLoadedUrl());
        // The title given here is the one history stores, so the record at index 0 has "One news"
        // rather than the URL.
        pageLoads(view, "https://one.example/news", "One news");
        assertEquals(1, BrowserTabsManager.getInstance().getTabs().size());
        assertEquals("https://one.example/news", ((TextView) activity.findViewById(R.id.omniboxToggler)).getText().toString());
        // Only one page has loaded so far, so index 0 is that page whatever order the list uses.
        List<Record> history = RecordAction.getInstance().listHistory(0, 10);
        assertEquals("One news", history.get(0).getTitle());
        assertEquals("https://one.example/news", history.get(0).getURL());

        // A word is no address: the web view fails to find such a host, and the client searches.
        typeInOmnibox("kittens");
        // The typed word goes to the web view as it stands. Nothing turns it into a search until
        // the load fails.
        assertEquals("kittens", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "http://kittens/");
        assertEquals("https://www.google.com/search?q=kittens%2F", shadowOf(view).getLastLoadedUrl());

        // A suggestion from history.
        openOmnibox();
        AutoCompleteTextView omnibox = activity.findViewById(R.id.main_omnibox_input);
        omnibox.setText("one");
        // Suggestions are filtered off the main thread, so waitFor polls until the adapter holds
        // exactly one row, the history entry that matches "one".
        waitFor("suggestions", () -> omnibox.getAdapter().getCount() == 1);
        omnibox.showDropDown();
        // The drop-down is a ListPopupWindow, which the application shadow exposes so the row can
        // be clicked like a tap.
        ListView list = shadowOf(activity.getApplication()).getLatestListPopupWindow().getListView();
        list.performItemClick(omnibox.getAdapter().getView(0, null, list), 0, 0);
        idle();
        assertEquals("https://one.example/news", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void reloadStopBackForwardHomeAndBackClosesATabWithNothingBehind() {
        openBrowser();
        click(R.id.menuBtn);
        // A second tab is opened so that closing this one later leaves a tab behind and does not
        // end the app at once.
        menu(R.string.S_NEW_TAB);
        assertEquals(2, BrowserTabsManager.getInstance().getTabs().size());
        typeInOmnibox("https://a.example/");
        NinjaWebView view = webView();
        pageLoads(view, "https://a.example/", "A");
        typeInOmnibox("https://b.example/");
        pageLoads(view, "https://b.example/", "B");

        // The refresh button stops a page that is loading and reloads one that has loaded.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 30);
        click(R.id.main_omnibox_refresh);
        assertEquals(1, host(view).stops);
        // Progress 100 marks the page as loaded. Clearing the recorded loads leaves only the
        // reload that the next click makes.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        host(view).loads.clear();
        click(R.id.main_omnibox_refresh);
        assertEquals(List.of("https://b.example/"), host(view).loads);

        // Back, forward and home sit in the bottom sheet that menuBtn opens, so every step opens
        // the menu again.
        click(R.id.menuBtn);
        clickInSheet(R.id.backBtn);
        assertEquals("https://a.example/", view.getUrl());
        click(R.id.menuBtn);
        clickInSheet(R.id.forwardBtn);
        assertEquals("https://b.example/", view.getUrl());
        click(R.id.menuBtn);
        clickInSheet(R.id.homeBtn);
        // Home shows the tab's start page but keeps its web view. Forward brings back the same
        // view instance, and the assertion below compares them by identity.
        assertTrue(BrowserTabsManager.getInstance().isHome());
        click(R.id.menuBtn);
        clickInSheet(R.id.forwardBtn);
        assertEquals(view, webView());

        // System Back: the page's history, then the tab's start page, then the tab closes; the
        // app ends when the last tab closes.
        activity.onBackPressed();
        idle();
        assertEquals("https://a.example/", view.getUrl());
        // Second Back, with no page history left, shows the tab's start page and keeps both tabs.
        activity.onBackPressed();
        idle();
        assertTrue(BrowserTabsManager.getInstance().isHome());
        assertEquals(2, BrowserTabsManager.getInstance().getTabs().size());
        assertFalse(activity.isFinishing());
        // Third Back, already on the start page, closes the tab. Fourth Back closes the remaining
        // one, the first tab, and that finishes the activity.
        activity.onBackPressed();
        idle();
        assertEquals(1, BrowserTabsManager.getInstance().getTabs().size());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabsOpenSwitchAndCloseInTheDeckAndComeBackFromTheSession() {
        openBrowser();
        typeInOmnibox("https://a.example/");
        pageLoads(webView(), "https://a.example/", "A");
        click(R.id.menuBtn);
        menu(R.string.S_NEW_TAB);
        typeInOmnibox("https://b.example/");
        pageLoads(webView(), "https://b.example/", "B");
        // The counter shows the number of open tabs, and the session store keeps one record per
        // tab.
        assertEquals("2", ((TextView) activity.findViewById(R.id.pagesNumTV)).getText().toString());
        assertEquals(2, RecordAction.getInstance().getTabsList().size());

        // deck() leaves the browser for the tabs screen, as the next assertion checks. Cards come
        // in tab order, so the first tab, titled "A", is card 0.
        List<DeckChildView> cards = deck();
        assertTrue(PrivateBrowserFragmentManager.getInstance().getCurrentFragment() instanceof TabsFragment);
        assertEquals(2, cards.size());
        assertEquals("A", ((Preview) cards.get(0).getAttachedKey()).getTitle());
        // Tapping a card switches to that tab and returns to the browser.
        cards.get(0).performClick();
        idle();
        assertEquals("https://a.example/", webView().getUrl());

        // The deck is fetched again because switching tabs left the tabs screen.
        cards = deck();
        ArrayList<View> close = new ArrayList<>();
        // The card's close button is found by its content description, "close", not by an id.
        cards.get(1).findViewsWithText(close, "close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
        idle();
        assertEquals(1, BrowserTabsManager.getInstance().getTabs().size());
        // Closing a tab also deletes its session record, and that record store is what brings tabs
        // back below.
        assertEquals(1, RecordAction.getInstance().getTabsList().size());

        // The system makes the screen again: the session brings the tab back with its page.
        activity.recreate();
        idle();
        activity = (PrivateBrowserActivity) PrivateBrowserFragmentManager.getInstance().getCurrentFragment().getActivity();
        // The rebuilt screen starts at a step that needs skipAuthButton before the browser shows.
        click(R.id.skipAuthButton);
        assertEquals(1, BrowserTabsManager.getInstance().getTabs().size());
        assertEquals("https://a.example/", webView().getUrl());
    }

    @Test
    public void aSessionWhoseRecordsHoldNoPageStartsWithANewTab() {
        // The tab's saved state was blank, and the store keeps it trimmed to nothing.
        RecordAction.getInstance().addTabItem(new Record("https://a.example/", " ", null, 0));
        // No saved page can be restored, so the browser starts with one fresh tab on its start
        // page instead.
        openBrowser();
        assertEquals(1, BrowserTabsManager.getInstance().getTabs().size());
        assertTrue(BrowserTabsManager.getInstance().isHome());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletTabStripOpensSwitchesAndClosesTabs() {
        openBrowser();
        RecyclerView strip = activity.findViewById(R.id.tabsList);
        click(R.id.addTabBtn);
        typeInOmnibox("https://b.example/");
        pageLoads(webView(), "https://b.example/", "B");
        // Robolectric does not lay out this RecyclerView, so without measure and layout no view
        // holders would be bound. A 2000 by 200 frame makes room for both items.
        strip.measure(0, 0);
        strip.layout(0, 0, 2000, 200);
        assertEquals(2, strip.getAdapter().getItemCount());

        // Position 0 is the first tab, which never loaded a page, so switching to it shows the
        // start page.
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tab_item_background).performClick();
        idle();
        assertEquals(0, BrowserTabsManager.getInstance().getCurrentTabPosition());
        assertTrue(BrowserTabsManager.getInstance().isHome());
        // The delete action on position 1 closes the tab that loaded B, and the strip's adapter
        // shrinks with the tab list.
        strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.deleteAction).performClick();
        idle();
        assertEquals(1, BrowserTabsManager.getInstance().getTabs().size());
        assertEquals(1, strip.getAdapter().getItemCount());
    }

    @Test
    public void findInPageCountsMatchesAndStepsThroughThem() {
        openBrowser();
        typeInOmnibox("https://a.example/");
        NinjaWebView view = webView();
        pageLoads(view, "https://a.example/", "A");
        click(R.id.menuBtn);
        menu(R.string.S_FIND_IN_PAGE);
        EditText box = activity.findViewById(R.id.main_search_box);
        box.setText("fox");
        // The test plays the web view's find listener: match 0 of 3, counting done. The label
        // shows the match number counting from 1, so it reads "1/3".
        host(view).findListener.onFindResultReceived(0, 3, true);
        assertEquals("1/3", ((TextView) activity.findViewById(R.id.search_results_tv)).getText().toString());
        click(R.id.main_search_down);
        click(R.id.main_search_up);
        // Down asks the view for the next match (findNext(true)) and up for the previous one
        // (false), recorded in click order.
        assertEquals(List.of(true, false), host(view).findNext);
        // A search with no matches clears the label and makes the up arrow unclickable.
        host(view).findListener.onFindResultReceived(0, 0, true);
        assertEquals("", ((TextView) activity.findViewById(R.id.search_results_tv)).getText().toString());
        assertFalse(activity.findViewById(R.id.main_search_up).isClickable());

        click(R.id.main_search_cancel);
        // Cancel takes the search bar out of the view tree altogether, so the box can no longer be
        // found.
        assertNull(activity.findViewById(R.id.main_search_box));
    }

    @Test
    public void bottomMenuItemsOpenTheirScreens() {
        openBrowser();
        typeInOmnibox("https://a.example/");
        pageLoads(webView(), "https://a.example/", "A");
        PrivateBrowserFragmentManager screens = PrivateBrowserFragmentManager.getInstance();

        click(R.id.menuBtn);
        menu(R.string.S_DOWNLOADS);
        assertTrue(screens.getCurrentFragment() instanceof DownloadsFragment);
        activity.onBackPressed();
        idle();
        // Back from a menu screen returns to the browser fragment. Each later section relies on
        // that before it opens the menu again.
        assertTrue(screens.getCurrentFragment() instanceof BrowserFragment);
        click(R.id.menuBtn);
        menu(R.string.S_SETTINGS);
        assertTrue(screens.getCurrentFragment() instanceof SettingsFragment);
        activity.onBackPressed();
        idle();
        click(R.id.menuBtn);
        menu(R.string.S_INFORMATION);
        assertTrue(screens.getCurrentFragment() instanceof InformationFragment);
        activity.onBackPressed();
        idle();

        // Signed out: notifications ask to sign in first.
        click(R.id.menuBtn);
        menu(R.string.S_NOTIFICATIONS_CENTER);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(screens.getCurrentFragment() instanceof LoginActionFragment);
        activity.onBackPressed();
        idle();
        click(R.id.menuBtn);
        menu(R.string.S_SIGN_IN_SHORT);
        assertTrue(screens.getCurrentFragment() instanceof LoginActionFragment);
        activity.onBackPressed();
        idle();

        click(R.id.menuBtn);
        menu(R.string.S_HISTORY);
        // History opens in a new tab on the home page, with that page's history tab selected, so
        // the tab count grows to 2.
        assertEquals(2, BrowserTabsManager.getInstance().getTabs().size());
        assertEquals(BrowserHomePageFragment.HISTORY_TAB, ((BrowserHomePageFragment) BrowserTabsManager.getInstance().getCurrentPage()).getCurrentItem());
    }

    /**
     * A web view hands a long press to its long-click listener, as the host does.
     */
    private void longPress(WebView view) {
        // The context menu appears only after queued work runs, so idle() must come before the
        // menu is read.
        shadowOf(view).getOnLongClickListener().onLongClick(view);
        idle();
    }

    @Test
    public void longPressOnALinkOrAnImageOffersOpenNewTabCopyAndDownload() {
        openBrowser();
        typeInOmnibox("https://a.example/");
        NinjaWebView view = webView();
        pageLoads(view, "https://a.example/", "A");

        // The hit test says the press was on a link, so the menu offers the three link rows and no
        // download.
        host(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://link.example/"));
        longPress(view);
        assertEquals(List.of("Open in new tab", "Open", "Copy link"), menuRows());
        menu(R.string.S_COPY);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://link.example/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        longPress(view);
        menu(R.string.S_OPEN);
        assertEquals("https://link.example/", shadowOf(view).getLastLoadedUrl());
        longPress(view);
        menu(R.string.S_OPEN_NEW_TAB);
        // Opening the link in a new tab adds a tab whose web view becomes current, and that view
        // both requested and reports the link.
        assertEquals(2, BrowserTabsManager.getInstance().getTabs().size());
        assertEquals("https://link.example/", shadowOf(webView()).getLastLoadedUrl());
        assertEquals("https://link.example/", webView().getUrl());
        // Each tab's session record keeps the tab's place.
        assertEquals(List.of(0L, 1L), RecordAction.getInstance().getTabsList().stream().map(Record::getOrdinal).collect(Collectors.toList()));

        // An image can be downloaded, once storage may be written (the system runs the service
        // that the app starts and binds).
        ServiceController<PrivateBrowserDownloadService> service = Robolectric.buildService(PrivateBrowserDownloadService.class).create();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(activity, PrivateBrowserDownloadService.class), service.get().onBind(null));
        host(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://a.example/cat.png"));
        longPress(view);
        menu(R.string.S_DOWNLOADS);
        // A download first asks for write-storage permission. Nothing is started until the grant
        // is delivered below.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is handed to the activity as the system would hand it, with the request code
        // the activity used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The download starts the service with an intent that carries the image URL under
        // DOWNLOAD_TAG.
        assertTrue(shadowOf(activity.getApplication()).getAllStartedServices().stream().anyMatch(started ->
                "https://a.example/cat.png".equals(started.getStringExtra(PrivateBrowserDownloadService.DOWNLOAD_TAG))));
        service.destroy();
    }

    @Test
    public void favouritesDialogAddsAndRemovesThePageAsQuickPageAndBookmarkWithItsIcon() {
        openBrowser();
        typeInOmnibox("https://fav.example/");
        NinjaWebView view = webView();
        // The favicon is set before the load so the favourite can be saved with an icon file.
        host(view).setFavicon(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        pageLoads(view, "https://fav.example/", "Fav");

        click(R.id.menuBtn);
        clickInSheet(R.id.favoriteBtn);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        CheckBox quickPage = dialog.getCustomView().findViewById(R.id.quickPageRadioBtn);
        CheckBox bookmark = dialog.getCustomView().findViewById(R.id.bookmarkRadioBtn);
        assertFalse(quickPage.isChecked() || bookmark.isChecked());
        quickPage.setChecked(true);
        bookmark.setChecked(true);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(QuickPagesManager.getInstance().isQuickPageExists("https://fav.example/"));
        assertTrue(BookmarksManager.getInstance().isBookmarkExists("https://fav.example/"));
        // The icons are written off the main thread. A non-null filename on both the quick-page
        // and bookmark records means each icon was stored.
        waitFor("the site icon on both", () -> RecordAction.getInstance().listGrid().stream().anyMatch(r -> r.getURL().equals("https://fav.example/") && r.getFilename() != null)
                && RecordAction.getInstance().listBookmarks().stream().anyMatch(r -> r.getURL().equals("https://fav.example/") && r.getFilename() != null));

        click(R.id.menuBtn);
        // Once the page is a favourite, the sheet's button shows the active icon, which the shadow
        // drawable reports by resource id.
        assertEquals(R.drawable.ic_favorite_active, shadowOf(((ImageView) sheet().getSheetView().findViewById(R.id.favoriteBtn)).getDrawable()).getCreatedFromResId());
        clickInSheet(R.id.favoriteBtn);
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        quickPage = dialog.getCustomView().findViewById(R.id.quickPageRadioBtn);
        // When the dialog opens again, its boxes are ticked from what is stored, so the quick page
        // shows as checked.
        assertTrue(quickPage.isChecked());
        quickPage.setChecked(false);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Unticking only the quick page removes only that record. The bookmark stays.
        assertFalse(QuickPagesManager.getInstance().isQuickPageExists("https://fav.example/"));
        assertTrue(BookmarksManager.getInstance().isBookmarkExists("https://fav.example/"));
    }

    @Test
    public void specialLinksGoToOtherAppsOrTheStoreAndLoadErrorsShowTheErrorPage() {
        openBrowser();
        typeInOmnibox("https://a.example/");
        NinjaWebView view = webView();
        pageLoads(view, "https://a.example/", "A");
        WebViewClient client = shadowOf(view).getWebViewClient();

        // No app for mail or calls: a dialog offers to look for one in the store.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:ann@mail.example?subject=Hi"));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://play.google.com/store/search?q=mail&c=apps", shadowOf(view).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+15550100"));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://play.google.com/store/search?q=dial&c=apps", shadowOf(view).getLastLoadedUrl());
        // A market link is rewritten to a store page over http and loaded at once, with no dialog.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=app.example"));
        assertEquals("http://play.google.com/store/apps/details?id=app.example", shadowOf(view).getLastLoadedUrl());

        // With the apps there, the links go to them.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "other.app";
        app.activityInfo.name = "Main";
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        Intent mail = IntentUnit.getEmailIntent(MailTo.parse("mailto:ann@mail.example?subject=Hi"));
        packages.addResolveInfoForIntent(mail, app);
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15550100")), app);
        client.shouldOverrideUrlLoading(view, "mailto:ann@mail.example?subject=Hi");
        // With an app found, the mail link becomes a send intent that carries the address and
        // subject from the mailto URI.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("ann@mail.example", started.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", started.getStringExtra(Intent.EXTRA_SUBJECT));
        client.shouldOverrideUrlLoading(view, "tel:+15550100");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // An intent URI is parsed and started. The started intent carries the scheme and path as
        // its data, has the BROWSABLE category added and no component, even though the URI named
        // one.
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;package=other.app;component=other.app/.Hidden;end"));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals("zxing://scan/", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());
        // An ordinary web link returns false, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://b.example/"));

        // A site that cannot be reached shows the error page in its place.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", "https://down.example/");
        assertEquals("https://down.example/", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("This page is not available"));
        // Offline, an unknown host is no search either.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a host lookup error shows the error page. Unlike the earlier
        // case, it does not become a search.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "http://nowhere/");
        assertEquals("http://nowhere/", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void certificateErrorsAreAnsweredAndFormAndSignInQuestionsShowOnTheScreen() {
        openBrowser();
        typeInOmnibox("https://a.example/");
        NinjaWebView view = webView();
        pageLoads(view, "https://a.example/", "A");
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A certificate that no known authority signed is refused at once.
        List<String> answers = new ArrayList<>();
        // The handler records cancel() so the test can see how the client answered without a real
        // engine.
        SslErrorHandler ssl = new SslErrorHandler() {
            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        SslCertificate certificate = new SslCertificate("a.example", "Own CA", new Date(0), new Date());
        // An untrusted-authority error is cancelled straight away with no dialog, so "cancel" is
        // the only answer recorded.
        client.onReceivedSslError(view, ssl, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://a.example/"));
        assertEquals(List.of("cancel"), answers);

        // Sending a form again is asked on the browser's screen.
        client.onFormResubmission(view, Message.obtain(new Handler(Looper.getMainLooper(), m -> answers.add("not sent")), 0),
                Message.obtain(new Handler(Looper.getMainLooper(), m -> answers.add("sent")), 0));
        android.app.AlertDialog resend = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The question must be shown in the browser's activity. The test checks this through the
        // dialog's decor view.
        assertEquals(activity, ViewUtils.getActivityFromView(resend.getWindow().getDecorView()));
        // The positive button dispatches the resend message, so "sent" follows the earlier
        // "cancel".
        resend.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("cancel", "sent"), answers);

        // So is a site's sign-in, whose answer goes to the site.
        String[] login = new String[2];
        // The handler records what proceed() receives, to show the sign-in dialog passes the typed
        // fields on to the site.
        client.onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                login[0] = username;
                login[1] = password;
            }
        }, "a.example", "Members");
        MaterialDialog signIn = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity, ViewUtils.getActivityFromView(signIn.getWindow().getDecorView()));
        ((EditText) signIn.getCustomView().findViewById(R.id.loginHTTPAuth)).setText("ann");
        ((EditText) signIn.getCustomView().findViewById(R.id.passwordHTTPAuth)).setText("Secret1");
        // The positive button hands the login and password fields to proceed() in that order.
        signIn.getActionButton(DialogAction.POSITIVE).performClick();
        assertArrayEquals(new String[]{"ann", "Secret1"}, login);
    }

    @Test
    public void aDialogWithOkAndCancelLabelsShowsBothAndOkRunsTheAction() {
        openBrowser();
        boolean[] ok = {false};
        // The assertions below show the first label becomes the positive button and the fourth the
        // negative one. The lambda is the action that the positive button runs.
        DialogManager.getInstance().showDialog(activity, R.string.S_OPEN, R.string.S_ATTENTION, R.string.EMAIL_APPS_NOT_FOUND_ANDROID, R.string.S_CANCEL, (d, which) -> ok[0] = true);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.S_CANCEL), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(activity.getString(R.string.S_OPEN), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ok[0]);
    }

    @Test
    public void adsAreBlockedExceptOnWhiteListedSites() {
        openBrowser();
        // Domains added here are whitelisted, so ads on pages from them are not blocked.
        RecordAction.getInstance().addDomain("friend.example");
        typeInOmnibox("https://news.example/");
        NinjaWebView view = webView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        WebResourceResponse blocked = client.shouldInterceptRequest(view, request("https://ads.doubleclick.net/banner.js"));
        assertEquals("text/plain", blocked.getMimeType());
        assertNull(client.shouldInterceptRequest(view, request("https://news.example/style.css")));

        typeInOmnibox("https://www.friend.example/");
        assertNull(client.shouldInterceptRequest(view, request("https://ads.doubleclick.net/banner.js")));
        // A link from there to another site blocks again.
        client.shouldOverrideUrlLoading(view, "https://news.example/other");
        assertEquals("text/plain", client.shouldInterceptRequest(view, request("https://googleads.g.doubleclick.net/x")).getMimeType());
    }

    /**
     * A bare GET request for a sub-resource, with no headers, gesture or redirect. The tests
     * change only the URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void fullscreenVideoAndFileChooserOpenAndClose() {
        openBrowser();
        typeInOmnibox("https://video.example/");
        NinjaWebView view = webView();
        pageLoads(view, "https://video.example/", "Video");
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();

        FrameLayout video = new FrameLayout(activity);
        WebChromeClient.CustomViewCallback callback = () -> { };
        // The video view is placed in a FullscreenHolder on the window's decor, and the screen
        // turns to landscape and full screen.
        chrome.onShowCustomView(video, callback);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        FullscreenHolder holder = find(decor, FullscreenHolder.class);
        assertEquals(holder, video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Back does not leave the page while the video is full screen.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        assertEquals(view, webView());
        // Hiding the video removes the holder, returns the screen to portrait and clears the
        // full-screen flag.
        chrome.onHideCustomView();
        assertNull(find(decor, FullscreenHolder.class));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Uri[][] chosen = new Uri[1][];
        // True means the client will answer the callback itself. It starts a chooser that wraps a
        // GET_CONTENT intent and waits for the result.
        assertTrue(chrome.onShowFileChooser(view, uris -> chosen[0] = uris, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        // The chosen file's URI comes back as the result data and reaches the callback as the only
        // element of the array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/cat.png")));
        idle();
        assertEquals(Uri.parse("content://files/cat.png"), chosen[0][0]);

        // A chooser left without a choice answers nothing.
        assertTrue(chrome.onShowFileChooser(view, uris -> chosen[0] = uris, null));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The earlier array is still held, so the null check below passes only if the cancelled
        // chooser calls back again with null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(chosen[0]);
    }
}
