package com.dordezo.privatebrowser.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStandIn;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.NotifBrowserActivity;
import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.browser.BrowserTabsManager;
import com.dordezo.privatebrowser.app.fragments.BrowserFragment;
import com.dordezo.privatebrowser.app.fragments.PurchaseFragment;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's links, privatebrowser://..., from a VIEW intent and from a push's page (issue 11).
 */
public class DeepLinkTest extends ShellTest {

    /**
     * A VIEW intent like the one the system delivers when such a link is tapped.
     */
    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static String currentTabUrl() {
        return BrowserTabsManager.getInstance().getCurrentTab().getCurrentPage().getUrl();
    }

    @Test
    public void eachLinkReachingTheRunningAppOpensItsTarget() {
        // The controller delivers later intents to this same running activity.
        ActivityController<PrivateBrowserActivity> controller = signIn();
        PrivateBrowserActivity activity = controller.get();
        String autologin = AuthManager.getInstance().getUserInfo().getAutologinUrl();

        // InApp opens the purchase screen; the plans appear only after the products load, hence
        // the wait.
        controller.newIntent(link("privatebrowser://InApp"));
        idle();
        assertTrue(current() instanceof PurchaseFragment);
        waitFor("the plans", () -> activity.findViewById(R.id.oneYearLayout).getVisibility() == View.VISIBLE);

        // After openlink/, the rest of the link is the URL opened in the browser.
        controller.newIntent(link("privatebrowser://openlink/https://news.example/today"));
        idle();
        assertTrue(current() instanceof BrowserFragment);
        assertEquals("https://news.example/today", currentTabUrl());

        controller.newIntent(link("https://plain.example/"));
        idle();
        assertEquals("https://plain.example/", currentTabUrl());

        // The tab count is taken first to show that the office and site links below each add one
        // tab.
        int tabs = BrowserTabsManager.getInstance().getTabs().size();
        controller.newIntent(link("privatebrowser://office/billing"));
        idle();
        // office opens the account's autologin URL.
        assertEquals(autologin, currentTabUrl());
        controller.newIntent(link("privatebrowser://site/pricing"));
        idle();
        // The site link's session is the third-from-last path segment of the autologin URL: for an
        // autologin ending ".../S/a/b", parts[length - 3] is "S".
        String[] parts = autologin.split("/");
        assertEquals("https://www.site.example/pricing?app=privatebrowser_Android&sess=" + parts[parts.length - 3]
                + "&usr=" + LOGIN + "&sig=sig", currentTabUrl());
        assertEquals(tabs + 2, BrowserTabsManager.getInstance().getTabs().size());

        controller.newIntent(link("privatebrowser://app_market"));
        idle();
        // app_market without a package opens the app's own store page in another activity.
        assertEquals(Constants.APP_PLAY_MARKET_URL, shadowOf(activity).getNextStartedActivity().getDataString());

        // A bundle is bought at once from the store.
        BillingStandIn.setNextPurchaseResult(BillingClient.BillingResponseCode.OK);
        controller.newIntent(link("privatebrowser://purchase?bundleIds=com.dordezo.privatebrowser.auto.1year"));
        waitFor("the purchase to reach the account server", () -> server.count("apppurchase") == 1);
        assertEquals("com.dordezo.privatebrowser.auto.1year", server.last("apppurchase").params.get("purchaseid"));
    }

    @Test
    public void linkThatStartsTheAppOpensItsTarget() {
        // The link in the launch intent is handled at start, with no earlier activity.
        Robolectric.buildActivity(PrivateBrowserActivity.class,
                link("privatebrowser://openlink/https://news.example/today")).setup();
        idle();
        assertTrue(current() instanceof BrowserFragment);
        assertEquals("https://news.example/today", currentTabUrl());
    }

    @Test
    public void linksOnAPushPageOpenTheirTargets() throws Exception {
        signIn();
        String autologin = AuthManager.getInstance().getUserInfo().getAutologinUrl();
        // The HTML only fills the page; links are fed to the page's client directly.
        Intent open = new Intent().putExtra(NotifBrowserActivity.HTML_INTENT_KEY, "<a href='privatebrowser://InApp'>Buy</a>");

        // A new page is built for each link because handling some links finishes the page's
        // activity.
        NotifBrowserActivity page = Robolectric.buildActivity(NotifBrowserActivity.class, open).setup().get();
        // true means the app took the link itself; office starts an activity on the autologin URL.
        assertTrue(click(page, "privatebrowser://office/billing"));
        assertEquals(autologin, shadowOf(page).getNextStartedActivity().getDataString());

        page = Robolectric.buildActivity(NotifBrowserActivity.class, open).setup().get();
        // app_market with a package name opens that package's store page and finishes the page.
        click(page, "privatebrowser://app_market/com.example.reader");
        assertEquals("http://play.google.com/store/apps/details?id=com.example.reader", shadowOf(page).getNextStartedActivity().getDataString());
        assertTrue(page.isFinishing());

        page = Robolectric.buildActivity(NotifBrowserActivity.class, open).setup().get();
        // mailto becomes a SEND intent with the address and subject taken out of the link.
        click(page, "mailto:help@support.example?subject=Offer");
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Offer", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The purchase link opens the purchase screen of a new start, once the user is signed in.
        click(page, "privatebrowser://InApp?bundleIds=com.dordezo.privatebrowser.auto.1year");
        // The purchase link starts the main activity with SHOW_PURCHASES_ACTION and finishes the
        // page.
        Intent purchases = shadowOf(page).getNextStartedActivity();
        assertEquals(PrivateBrowserActivity.SHOW_PURCHASES_ACTION, purchases.getAction());
        assertTrue(page.isFinishing());
        // Resetting singletons and pointing the app at the server again makes the next build act
        // as a new start, which then opens the purchase screen.
        resetSingletons();
        server.pointAppAt();
        Robolectric.buildActivity(PrivateBrowserActivity.class, purchases).setup();
        waitFor("the purchase screen", () -> current() instanceof PurchaseFragment);
        // Other schemes are left to the page.
        assertEquals(false, click(page, "https://news.example/"));
    }

    /**
     * Returns the client's answer for the URL: true when the app handled it, false when the page
     * should load it.
     */
    private static boolean click(NotifBrowserActivity page, String url) {
        WebView web = page.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        return client.shouldOverrideUrlLoading(web, url);
    }
}
