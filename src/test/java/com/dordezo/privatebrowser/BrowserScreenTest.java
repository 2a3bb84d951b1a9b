/*
 * Base for browser-screen tests. It opens the browser past the sign-in screen and plays page loads
 * by calling the view's own clients in the order a web view does. It reads the UI by walking view
 * trees: menu rows in the bottom sheet, every row of a RecyclerView laid out tall, and the deck's
 * cards. HostWebView replaces WebView's shadow, so a test can set the title and can read which
 * loads, find calls and stops happened.
 */
package com.dordezo.privatebrowser;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appeaser.deckview.views.DeckChildView;
import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.browser.BrowserTabsManager;
import com.dordezo.privatebrowser.app.fragments.BrowserWebPageFragment;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.views.NinjaWebView;
import com.flipboard.bottomsheet.BottomSheetLayout;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests on the browser screen: the app is started as a signed-out user who has launched it before
 * (and seen the tips), who skips the sign-in screen. The web views' host is played by the test.
 */
@Config(shadows = BrowserScreenTest.HostWebView.class)
public abstract class BrowserScreenTest extends AppTest {

    protected PrivateBrowserActivity activity;

    protected PrivateBrowserActivity openBrowser() {
        ApplicationSettingsManager.getInstance().setLaunched(true);
        ApplicationSettingsManager.getInstance().setTipsShown(true);
        activity = launch();
        // The sign-in screen must show skipAuthButton after launch. The idle that follows lets the
        // page it opens settle.
        activity.findViewById(R.id.skipAuthButton).performClick();
        idle();
        return activity;
    }

    protected NinjaWebView webView() {
        // The current page must be a web page fragment, otherwise the cast throws
        // ClassCastException.
        return ((BrowserWebPageFragment) BrowserTabsManager.getInstance().getCurrentPage()).getWebView();
    }

    protected static HostWebView host(WebView view) {
        // Gives the HostWebView shadow that the class's Config installs on every WebView.
        return Shadow.extract(view);
    }

    /**
     * The host commits the page the view was asked for and tells the clients, as a web view does.
     */
    protected void pageLoads(WebView view, String url, String title) {
        // The URL goes into the host's history and the title is set before any callback, so
        // getTitle already returns it. The clients then get started, progress 60, the title,
        // progress 100 and finished in that order, so NinjaWebView marks the load finished before
        // onPageFinished arrives.
        host(view).pushEntryToHistory(url);
        host(view).title = title;
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 60);
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected void clickInSheet(int id) {
        sheet().getSheetView().findViewById(id).performClick();
        idle();
    }

    protected BottomSheetLayout sheet() {
        return activity.findViewById(R.id.browser_fragment_layout);
    }

    /**
     * The rows of the bottom sheet's list, as their texts.
     */
    protected List<String> menuRows() {
        ListView list = find(sheet().getSheetView(), ListView.class);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row's text is the text of every TextView in it, joined by spaces and trimmed. A
            // label "History" with a counter "(3)" reads "History (3)".
            rows.add(String.join(" ", texts(list.getAdapter().getView(i, null, list), new ArrayList<>())).trim());
        }
        return rows;
    }

    /**
     * Taps the row with this text in the bottom sheet's list.
     */
    protected void menu(int label) {
        ListView list = find(sheet().getSheetView(), ListView.class);
        String text = activity.getString(label);
        List<String> rows = menuRows();
        for (int i = 0; i < rows.size(); i++) {
            // A row matches the label exactly, or the label followed by a bracketed suffix such as
            // a count.
            if (rows.get(i).equals(text) || rows.get(i).startsWith(text + " (")) {
                // The click gets a new view for the row, and the position is used as the row id
                // too.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        fail("no menu row " + text + " in " + rows);
    }

    /**
     * The texts of the list's rows, after laying it out tall enough to show them all.
     */
    protected static List<String> shownRows(RecyclerView list) {
        // The list is measured and laid out 20000 px tall at its current width, so every row
        // within that height gets a child view. Rows beyond 20000 px are still missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getTop() + 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" ", texts(list.getChildAt(i), new ArrayList<>())).trim());
        }
        return rows;
    }

    /**
     * Opens the tab deck and returns its cards.
     */
    protected List<DeckChildView> deck() {
        click(R.id.pagesBtn);
        return cards(activity.findViewById(R.id.deckview), new ArrayList<>());
    }

    protected static List<DeckChildView> cards(View view, List<DeckChildView> into) {
        // Depth-first walk: a DeckChildView is collected and not searched further, and other
        // groups are searched in child order.
        if (view instanceof DeckChildView) {
            into.add((DeckChildView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cards(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    protected static List<String> texts(View view, List<String> into) {
        // Any TextView subclass, such as a Button, adds its text too, and group children are read
        // in child order.
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    protected static <T> T find(View view, Class<T> type) {
        // Returns the first match in depth-first order, checking the view itself before its
        // children, and null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The host's side of a web view that the framework's stand-in leaves out: the page title, the
     * find-in-page listener and the calls to find and stop.
     */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        /**
         * Returned by getTitle. It is null until a test sets it.
         */
        public String title;
        public WebView.FindListener findListener;
        /**
         * One entry per findNext call, true when searching forward.
         */
        public final List<Boolean> findNext = new ArrayList<>();
        /**
         * Counts stopLoading calls, and no load is stopped.
         */
        public int stops;
        /**
         * Every URL passed to loadUrl, in call order, including the ones NinjaWebView loads
         * itself.
         */
        public final List<String> loads = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            loads.add(url);
            // The URL is then passed on, so the base shadow's own loadUrl handling still runs.
            super.loadUrl(url);
        }

        @Implementation
        protected String getTitle() {
            return title;
        }

        @Implementation
        protected void setFindListener(WebView.FindListener listener) {
            findListener = listener;
        }

        @Implementation
        protected void findNext(boolean forward) {
            findNext.add(forward);
        }

        @Implementation
        protected void stopLoading() {
            stops++;
        }
    }
}
