/*
 * Routes a link string to the matching screen or action. Ordinary addresses open in a new browser
 * tab. Links under the app's own scheme open the purchase screen, an account or site page, the
 * store listing, a wrapped address, or a bundle purchase. Routing always runs on the UI thread
 * because it drives fragments and tabs. The purchase path loads the offers, buys a bundle by id,
 * and reports success, failure or cancellation to analytics.
 */
package com.dordezo.privatebrowser.app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.UIThreadHelper;
import com.dordezo.privatebrowser.app.activity.NotifBrowserActivity;
import com.dordezo.privatebrowser.app.browser.BrowserTabsManager;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.purchases.PurchaseInfo;
import com.dordezo.privatebrowser.app.purchases.PurchaseManager;
import com.dordezo.privatebrowser.app.views.BrowserToast;
import com.dordezo.privatebrowser.app.views.ProgressDialogController;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

import static com.dordezo.privatebrowser.app.util.Constants.APP_PLAY_MARKET_URL;
import static com.dordezo.privatebrowser.app.util.Constants.APP_SCHEME;
import static com.dordezo.privatebrowser.app.util.Constants.APP_URL_OPENLINK;
import static com.dordezo.privatebrowser.app.util.Constants.APP_URL_PURCHASE;
import static com.dordezo.privatebrowser.app.util.Constants.APP_URL_PURCHASE_BUNDLE_ID;

public class DeepLinkUtils {


    public static void deepLink(Context context, String url) {
        // Callers on any thread may use this; the work is posted through UIThreadHelper with the
        // given context.
        UIThreadHelper.runOnUIThread(context, () -> deepLinkInternal(context, url));
    }


    private static void deepLinkInternal(Context context, String url) {
        // Null and empty links are dropped silently.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Anything not under the app scheme counts as a web address: the root fragment is shown,
        // then a new tab opens and loads it.
        if (!url.startsWith(APP_SCHEME)) {
            PrivateBrowserFragmentManager.getInstance().showRootFragment();
            BrowserTabsManager.getInstance().showNewTab(true, url);
            BrowserTabsManager.getInstance().showWebPage(url);

        } else if (url.startsWith(APP_SCHEME + "InApp")) {
            PrivateBrowserFragmentManager.getInstance().showPurchaseFragment();

        } else if (url.startsWith(APP_SCHEME + "office")) {
            PrivateBrowserFragmentManager.getInstance().showRootFragment();
            String finalUrl;
            if (AuthManager.getInstance().isLoggedIn()) {
                // Logged-in users get the office link resolved against their auto-login base;
                // others get a fixed account base instead.
                finalUrl = NotifBrowserActivity.parseOfficeSchema(url, AuthManager.getInstance().getUserInfo().getAutologinUrl());
            } else {
                finalUrl = NotifBrowserActivity.parseOfficeSchema(url, "https://account.example/");
            }
            BrowserTabsManager.getInstance().showNewTab(true, finalUrl);
            BrowserTabsManager.getInstance().showWebPage(finalUrl);
        } else if (url.startsWith(APP_SCHEME + "site")) {
            PrivateBrowserFragmentManager.getInstance().showRootFragment();
            String finalUrl;
            if (AuthManager.getInstance().isLoggedIn()) {
                finalUrl = NotifBrowserActivity.parseSiteSchema(url, AuthManager.getInstance().getUserInfo().getAutologinUrl());
            } else {
                // Site links are resolved the same way, with their own fallback base when the user
                // is logged out.
                finalUrl = NotifBrowserActivity.parseSiteSchema(url, "");
            }

            BrowserTabsManager.getInstance().showNewTab(true, finalUrl);
            BrowserTabsManager.getInstance().showWebPage(finalUrl);
        } else if (url.startsWith(APP_SCHEME + "app_market")) {

            Intent openMarket = new Intent(Intent.ACTION_VIEW);
            openMarket.setData(Uri.parse(APP_PLAY_MARKET_URL));
            // Without a context, the store listing is not opened.
            if (context != null) {
                context.startActivity(openMarket);
            }
        } else if (url.startsWith(APP_URL_OPENLINK)) {
            PrivateBrowserFragmentManager.getInstance().showRootFragment();
            String finalUrl = url.replace(APP_URL_OPENLINK, "");

            BrowserTabsManager.getInstance().showNewTab(true, finalUrl);
            BrowserTabsManager.getInstance().showWebPage(finalUrl);
        } else if (url.startsWith(APP_URL_PURCHASE)) {
            Uri uri = Uri.parse(url);
            String bundleId = uri.getQueryParameter(APP_URL_PURCHASE_BUNDLE_ID);

            // A missing or empty bundleIds parameter falls back to the general purchase screen.
            if (TextUtils.isEmpty(bundleId)) {
                PrivateBrowserFragmentManager.getInstance().showPurchaseFragment();
            } else {
                buyBundle(context, bundleId);
            }
        }
    }


    /**
     * Shows a progress dialog and loads the available purchases; once they are ready, it hides the
     * dialog and starts buying the bundle. The success and failure callbacks report to analytics.
     */
    private static void buyBundle(Context context, final String bundleId) {
        ProgressDialogController
                .getInstance()
                .showProgressDialog(context.getString(R.string.S_PROCESSING), false);

        PurchaseManager.getInstance().loadPurchases(new PurchaseManager.SetupListener() {
            @Override
            public void onSetupCompleted(List<PurchaseInfo> purchases, String moneyType) {
                ProgressDialogController.getInstance().hideProgressDialog();
                PurchaseManager.getInstance().buy(
                        new PurchaseInfo(bundleId, "", "", 0, 0, false, bundleId.contains(".auto."), 0),
                        new PurchaseManager.PurchaseListener() {
                            @Override
                            public void onPurchaseSuccessful(PurchaseInfo purchaseInfo) {

                                PrivateBrowserApplication.getInstance().trackEvent(
                                        context.getResources().getString(R.string.purchase_category),
                                        context.getResources().getString(R.string.purchase_completed_action));
                                AppEventsLogger logger = AppEventsLogger.newLogger(context);
                                // The amount comes from the returned purchase, and the currency
                                // from the setup's money type, upper-cased to form an ISO 4217
                                // code for Currency.getInstance.
                                logger.logPurchase(BigDecimal.valueOf(purchaseInfo.getPrice()),
                                        Currency.getInstance(moneyType.toUpperCase()));
                                // Asks for a fresh account status once the purchase succeeds.
                                KSAsyncFacade.getInstance().refreshAccountStatus();
                            }

                            @Override
                            public void onPurchaseFailed(KSException ex) {
                                int errorCode = ex.getResponse().getResponseCode();
                                // Response code 8004 is tracked as a cancellation with no toast.
                                // Any other code is tracked as an error and shows a
                                // purchase-failed toast on the UI thread.
                                if (errorCode != 8004) {
                                    PrivateBrowserApplication.getInstance().trackEvent(
                                            context.getResources().getString(R.string.purchase_category),
                                            context.getResources().getString(R.string.purchase_error_action));
                                    final Context finalContext = context;
                                    UIThreadHelper.runOnUIThread(context, () ->
                                            BrowserToast.show(finalContext, R.string.S_PURCHASE_FAILED));
                                } else {
                                    PrivateBrowserApplication.getInstance().trackEvent(
                                            context.getResources().getString(R.string.purchase_category),
                                            context.getResources().getString(R.string.purchase_canceled_action));
                                }
                            }
                        });
            }

            @Override
            public void onException(KSException ex) {

            }
        });
    }
}
