/*
 * Tests the plan screen and the purchase paths: prices taken from the store, plans filtered to
 * those the account server sells, and purchases made through BillingStandIn, whose result is set
 * per purchase and then validated by the server. A failed validation is queued in a preference and
 * resent on the next start; a trial account is offered a welcome purchase; the sales banner
 * reports views and clicks and buys from its own link. The inherited `server` counts requests by
 * name and holds each account's expiry in seconds, which paidDays turns into whole days for the
 * checks.
 */
package com.dordezo.privatebrowser.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStandIn;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSPurchaseItem;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.activity.WelcomeOnBoardActivity;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.fragments.BrowserFragment;
import com.dordezo.privatebrowser.app.fragments.PurchaseFragment;
import com.dordezo.privatebrowser.app.fragments.SalesBannerFragment;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.purchases.PurchaseInfo;
import com.dordezo.privatebrowser.app.purchases.PurchaseManager;
import com.dordezo.privatebrowser.app.purchases.providers.PurchaseProvider;
import com.dordezo.privatebrowser.app.purchases.providers.PurchaseProviderInfo;
import com.dordezo.privatebrowser.app.util.SalesBannerManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plans, the store (billing stand-in) and the account server's validation of purchases (issue 9).
 */
public class PurchaseTest extends AccountServerTest {

    /**
     * Seconds in a day, because the server's expiredDate and currentTimeMillis / 1000 are both in
     * seconds.
     */
    static final long DAY = 24 * 60 * 60;

    /**
     * Each plan layout reuses the same child ids, so the child is looked up inside the given
     * plan's layout.
     */
    static String text(View root, int layout, int id) {
        return ((TextView) root.findViewById(layout).findViewById(id)).getText().toString();
    }

    long paidDays() {
        // Negative once the account has expired. Division truncates, so a period of N full days
        // read moments after it starts gives N - 1: 364 for a new year, and 394 once a month is
        // added to it.
        return (server.account(LOGIN).expiredDate - System.currentTimeMillis() / 1000) / DAY;
    }

    PrivateBrowserActivity signedInOnPurchaseScreen() {
        PrivateBrowserActivity activity = launchToChoice();
        signInDirectly(activity);
        PrivateBrowserFragmentManager.getInstance().showPurchaseFragment();
        // The year plan becoming visible is the sign that the plan list has loaded.
        waitFor("plans", () -> activity.findViewById(R.id.oneYearLayout).getVisibility() == View.VISIBLE);
        return activity;
    }

    void buyAndWaitForToast(PrivateBrowserActivity activity, int plan) {
        // Earlier toasts are dropped so that waitFor sees only the one from this purchase.
        ShadowToast.reset();
        activity.findViewById(plan).performClick();
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void planScreenShowsTheStorePricesAndAnUnpaidStoreGivesNoPaidPeriod() {
        PrivateBrowserActivity activity = signedInOnPurchaseScreen();
        View root = activity.getWindow().getDecorView();
        // The store price 4.99 USD is split into whole part, decimals and currency.
        assertEquals("4", text(root, R.id.oneMonthLayout, R.id.purchasePriceTV));
        assertEquals("99", text(root, R.id.oneMonthLayout, R.id.purchasePriceDecimalTV));
        assertEquals("USD", text(root, R.id.oneMonthLayout, R.id.purchaseCurrencyTV));
        assertEquals("39", text(root, R.id.oneYearLayout, R.id.purchasePriceTV));
        assertEquals(View.VISIBLE, root.findViewById(R.id.saveTV).getVisibility());

        // A plan the server does not sell is not shown.
        server.setPlans("auto.1year");
        PrivateBrowserFragmentManager.getInstance().goBack();
        idle();
        PrivateBrowserFragmentManager.getInstance().showPurchaseFragment();
        waitFor("plans", () -> server.count("apppurchaselist") == 2 && root.findViewById(R.id.oneYearLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(R.id.oneMonthLayout).getVisibility());

        // No purchase result was set, so the store does not complete. Nothing is sent to the
        // server and no paid period follows.
        buyAndWaitForToast(activity, R.id.oneYearLayout);
        assertEquals(activity.getString(R.string.S_PURCHASE_FAILED), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.count("apppurchase"));
        assertTrue(paidDays() < 0);
        assertFalse(KSAsyncFacade.getInstance().isServersAvailable());
    }

    /** A store that gives its formatted prices only, without a currency code. */
    static PurchaseProvider store(String packageName, String... prices) {
        // getSku prefixes the package name. loadItems pairs each given sku with the price at the
        // same index and passes no currency code. With no prices it returns an empty list, and
        // fewer skus than prices would throw.
        return new PurchaseProvider() {
            public String getSku(String name) {
                return packageName + "." + name;
            }

            public List<PurchaseProviderInfo> loadItems(List<String> skus) {
                List<PurchaseProviderInfo> items = new ArrayList<>();
                for (int i = 0; i < prices.length; i++) {
                    items.add(new PurchaseProviderInfo(skus.get(i), prices[i], null));
                }
                return items;
            }

            public KSPurchaseItem buyItem(PurchaseProviderInfo info, boolean isSubscription) {
                return null;
            }

            public boolean isValidationRequired() {
                return true;
            }
        };
    }

    @Test
    public void anEmptyStoreFallsBackOnceAndWholePricesKeepTheirMoneyType() {
        PrivateBrowserActivity activity = launchToChoice();
        signInDirectly(activity);
        // The primary store returns nothing, so the listener's answer has to come from the
        // secondary one.
        PurchaseManager.getInstance().setPurchaseProvider(store(activity.getPackageName()));
        PurchaseManager.getInstance().setSecondaryPurchaseProvider(store(activity.getPackageName(), "¥500", "¥4,800"));
        // A concurrent list, so an add made by the listener on any thread is seen by the polling
        // in waitFor.
        List<List<PurchaseInfo>> answers = new CopyOnWriteArrayList<>();
        PurchaseManager.getInstance().loadPurchases(new PurchaseManager.SetupListener() {
            public void onSetupCompleted(List<PurchaseInfo> purchases, String moneyType) {
                answers.add(purchases);
            }

            public void onException(KSException e) {
            }
        });
        waitFor("plans", () -> !answers.isEmpty());
        assertEquals(2, answers.get(0).size());
        // "¥4,800" becomes 4800: the grouping comma is dropped, and the symbol becomes the money
        // type.
        assertEquals(500, answers.get(0).get(0).getPrice(), 0);
        assertEquals(4800, answers.get(0).get(1).getPrice(), 0);
        assertEquals("¥", PurchaseManager.getInstance().getMoneyType());
    }

    @Test
    public void boughtPlanIsValidatedByTheServerAndAFailedValidationIsRetriedAtTheNextStart() throws Exception {
        PrivateBrowserActivity activity = signedInOnPurchaseScreen();

        // The store completes, the server is down: the purchase is queued.
        BillingStandIn.setNextPurchaseResult(BillingClient.BillingResponseCode.OK);
        // The store succeeds, but the server fails the next validation request.
        server.failNext("apppurchase");
        buyAndWaitForToast(activity, R.id.oneYearLayout);
        assertEquals(activity.getString(R.string.S_PURCHASE_FAILED), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.count("apppurchase"));
        assertTrue(paidDays() < 0);
        // The failed validation is kept for a later retry.
        JSONArray queue = ApplicationSettingsManager.getInstance().getJSONArrayPreference("VALIDATION_QUEUE_PREF");
        assertEquals(1, queue.length());

        // The next start signs in again and sends the queued purchase.
        resetSingletons();
        activity = launch();
        waitFor("retried validation", () -> paidDays() >= 364);
        // The purchase id is the store's sku form, the package name plus the plan name.
        assertEquals(server.last("apppurchase").params.get("purchaseid"), activity.getPackageName() + ".auto.1year");
        // The queue's file is rewritten on the app's thread; a read in between finds it empty.
        waitFor("queue emptied", () -> {
            JSONArray left = ApplicationSettingsManager.getInstance().getJSONArrayPreference("VALIDATION_QUEUE_PREF");
            return left != null && left.length() == 0;
        });

        // A purchase validated at once adds its period and the status follows.
        PrivateBrowserFragmentManager.getInstance().showPurchaseFragment();
        // A final copy, because lambdas cannot capture the reassigned `activity`.
        PrivateBrowserActivity screen = activity;
        waitFor("plans", () -> screen.findViewById(R.id.oneMonthLayout).getVisibility() == View.VISIBLE);
        BillingStandIn.setNextPurchaseResult(BillingClient.BillingResponseCode.OK);
        screen.findViewById(R.id.oneMonthLayout).performClick();
        // 394 is the year's 364 plus 30 days for the monthly plan.
        waitFor("paid", () -> paidDays() >= 394);
        // The app's account status now carries the same expiry as the server, as a string.
        waitFor("status", () -> Long.toString(server.account(LOGIN).expiredDate).equals(KSAsyncFacade.getInstance().getAccountStatus().getExpiredDate()));
        assertTrue(KSAsyncFacade.getInstance().isServersAvailable());
        assertTrue(current() instanceof PurchaseFragment);

        // A lifetime account has nothing to buy: the screen closes.
        server.givePaidPeriod(LOGIN, 100 * 366);
        KSAsyncFacade.getInstance().refreshAccountStatus();
        waitFor("screen closed", () -> current() instanceof BrowserFragment);
    }

    @Test
    public void trialAccountGetsTheWelcomeOfferAndCanCancelOrBuy() {
        server.addAccount(LOGIN, PASSWORD);
        server.giveTrial(LOGIN, 7);
        PrivateBrowserActivity activity = launchToChoice();
        choose(activity, 2);
        signIn(activity, LOGIN, PASSWORD);
        // The welcome offer opens as a separate activity, which is built below from the intent
        // that was started.
        waitFor("welcome offer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeOnBoardActivity.class.getName(), intent.getComponent().getClassName());

        WelcomeOnBoardActivity welcome = Robolectric.buildActivity(WelcomeOnBoardActivity.class, intent).setup().get();
        TextView offer = welcome.findViewById(R.id.purchaseTV);
        waitFor("offer", () -> offer.getVisibility() == View.VISIBLE);
        // The offer names the seven trial days, and the hint names the monthly price.
        assertEquals(welcome.getString(R.string.S_USE_DAYS_FOR_FREE, "7"), offer.getText().toString());
        assertEquals(welcome.getString(R.string.S_THEREAFTER, welcome.getString(R.string.S_PER_MONTH, "USD 4.99")),
                ((TextView) welcome.findViewById(R.id.purchaseHintTV)).getText().toString());

        // A cancel in the store shows the offer again, without a message.
        ShadowToast.reset();
        // Cancelled in the store: the offer hides during the purchase, then returns with no toast
        // and no validation request.
        BillingStandIn.setNextPurchaseResult(BillingClient.BillingResponseCode.USER_CANCELED);
        offer.performClick();
        assertEquals(View.GONE, offer.getVisibility());
        waitFor("offer again", () -> offer.getVisibility() == View.VISIBLE);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(0, server.count("apppurchase"));

        BillingStandIn.setNextPurchaseResult(BillingClient.BillingResponseCode.OK);
        offer.performClick();
        waitFor("closed", welcome::isFinishing);
        // A completed purchase ends the trial, and the paid period follows.
        assertFalse(server.account(LOGIN).trialPeriod);
        assertTrue(paidDays() >= 36);
    }

    @Test
    public void bannerScreenReportsViewAndClickAndItsPurchaseLinkBuys() {
        String link = server.baseUrl() + "/offer";
        // Banner 5 points at a page on the test server.
        server.setBanner(5, link);
        PrivateBrowserActivity activity = launchToChoice();
        signInDirectly(activity);
        waitFor("badge", SalesBannerManager::isNewBannerExist);

        PrivateBrowserFragmentManager.getInstance().showSalesBannerFragment();
        idle();
        WebView page = ((SalesBannerFragment) current()).getView().findViewById(R.id.webView);
        waitFor("banner page", () -> link.equals(shadowOf(page).getLastLoadedUrl()));
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The page's finish is reported by hand, because the WebView here loads nothing; this
        // triggers the view report and marks the banner as seen.
        client.onPageFinished(page, link);
        waitFor("view reported", () -> server.count("viewbanner") == 1);
        assertEquals("5", server.last("viewbanner").params.get("id"));
        assertEquals(View.VISIBLE, page.getVisibility());
        assertFalse(SalesBannerManager.isNewBannerExist());
        assertEquals(link, SalesBannerManager.getLastViewedBannerUrl());

        // A tap on the page's purchase link buys the plan it names.
        BillingStandIn.setNextPurchaseResult(BillingClient.BillingResponseCode.OK);
        // The purchase link is taken over by the app (true), is reported as a click, and buys the
        // sku named in bundleIds.
        assertTrue(client.shouldOverrideUrlLoading(page, "privatebrowser://purchase?bundleIds=" + activity.getPackageName() + ".auto.1month"));
        waitFor("click reported", () -> server.count("clickbanner") == 1);
        assertEquals("5", server.last("clickbanner").params.get("id"));
        waitFor("paid", () -> paidDays() >= 29);
    }

    @Test
    public void bannerPageThatFailsToLoadKeepsTheErrorAndStaysUnseen() {
        String link = server.baseUrl() + "/offer";
        server.setBanner(5, link);
        signInDirectly(launchToChoice());
        waitFor("badge", SalesBannerManager::isNewBannerExist);

        PrivateBrowserFragmentManager.getInstance().showSalesBannerFragment();
        idle();
        View screen = current().getView();
        WebView page = screen.findViewById(R.id.webView);
        waitFor("banner page", () -> link.equals(shadowOf(page).getLastLoadedUrl()));
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A connection error arrives between the page's start and finish.
        client.onPageStarted(page, link, null);
        client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", link);
        client.onPageFinished(page, link);
        // The error view stays up, the page stays hidden, and the banner still counts as new.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.errorRL).getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        assertTrue(SalesBannerManager.isNewBannerExist());
    }
}
