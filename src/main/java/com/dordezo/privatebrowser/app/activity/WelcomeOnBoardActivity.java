/*
 * Shows one subscription offer and runs its purchase. onCreate binds the views and calls updateUI,
 * which closes the screen for a lifetime account and otherwise loads the purchases asynchronously.
 * showPurchases picks the remote-config product, falling back to SKU_INAPP1_SUBSCRIPTION, and
 * fills in the button and the price hint. A click passes the chosen sku to buy, which hides the
 * offer and hands the matching PurchaseInfo to PurchaseManager; the listener finishes the screen
 * on success or shows the offer again on failure. purchaseInProgress blocks back presses while a
 * purchase runs.
 */
package com.dordezo.privatebrowser.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.managers.PBAccountStatus;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.managers.RemoteConfigManager;
import com.dordezo.privatebrowser.app.purchases.PurchaseInfo;
import com.dordezo.privatebrowser.app.purchases.PurchaseManager;
import com.dordezo.privatebrowser.app.purchases.providers.google.GooglePurchaseProvider;
import com.dordezo.privatebrowser.app.views.BrowserToast;
import com.dordezo.privatebrowser.app.views.ProgressDialogController;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class WelcomeOnBoardActivity extends AbstractActivity {
    public static final String LOG_TAG = WelcomeOnBoardActivity.class.getSimpleName();
    /**
     * Read once, when the activity is constructed, so updateUI sees the account status as it was
     * at that moment.
     */
    private PBAccountStatus mAccountStatus = KSAsyncFacade.getInstance().getAccountStatus();
    private TextView purchaseTV;
    private TextView purchaseHintTV;
    private ProgressBar progressBar;
    /**
     * Replaced by the list from loadPurchases; showPurchases and buy both search it by id.
     */
    private List<PurchaseInfo> defaultPurchases = new ArrayList<>();
    private String currencyType;
    /**
     * Empty until showPurchases picks an offer; a click before then makes buy find no match.
     */
    private String sku = "";
    /**
     * True from buy until a purchase fails; onBackPressed ignores presses while it is set.
     */
    private boolean purchaseInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_on_board);

        //remote config
        RemoteConfigManager.reloadConfig();

        purchaseTV = findViewById(R.id.purchaseTV);
        purchaseHintTV = findViewById(R.id.purchaseHintTV);
        progressBar = findViewById(R.id.progressBar);

        purchaseTV.setOnClickListener(v -> buy(sku));

        updateUI();

        GooglePurchaseProvider.getInstance().init(this, getString(R.string.google_billing_public_key));
    }

    private void updateUI() {

        // A lifetime account has nothing to buy, so the screen closes through onBackPressed.
        if (mAccountStatus != null && mAccountStatus.isLifeTime()) {
            onBackPressed();
        } else {
            PurchaseManager.getInstance().loadPurchases(new PurchaseManager.SetupListener() {
                @Override
                public void onSetupCompleted(List<PurchaseInfo> purchases, String currency) {
                    LogUtil.v(LOG_TAG, "onSetupCompleted, got purchases: " + (purchases != null ? purchases.size() : 0)
                                       +  " money: " + currency);
                    // A null list is treated as an error that shows a toast and closes the screen;
                    // an empty list goes on to showPurchases, which finds no offer there and
                    // closes.
                    if (purchases != null) {
                        defaultPurchases = purchases;
                        currencyType = currency;
                        showPurchases();
                    } else {
                        BrowserToast.show(WelcomeOnBoardActivity.this, R.string.S_GENERAL_ERROR);
                        onBackPressed();
                    }
                }

                @Override
                public void onException(KSException ksException) {
                    // The error is handled on the UI thread, since the toast and the dialog need
                    // it.
                    runOnUiThread(() -> {
                        BrowserToast.show(WelcomeOnBoardActivity.this, ksException.getLocalizedMessage());
                        ProgressDialogController.getInstance().hideProgressDialog();
                        PrivateBrowserFragmentManager.getInstance().goBack();
                    });
                }
            });
        }
    }

    private void showPurchases() {
        PurchaseInfo mostPopularSubscriptionItem = null;

        // Search order is the remote-config id first, then SKU_INAPP1_SUBSCRIPTION; when neither
        // is present the screen closes.
        String mostPopularId = RemoteConfigManager.getWelcomeOnBoardPurchaseId();
        for (PurchaseInfo purchaseInfo : defaultPurchases) {
            if (purchaseInfo.getId().equals(mostPopularId)) {
                mostPopularSubscriptionItem = purchaseInfo;
                break;
            }
        }

        if (mostPopularSubscriptionItem == null) {
            for (PurchaseInfo purchaseInfo : defaultPurchases) {
                if (purchaseInfo.getId().equals(PurchaseManager.SKU_INAPP1_SUBSCRIPTION)) {
                    mostPopularSubscriptionItem = purchaseInfo;
                    break;
                }
            }
        }

        if (mostPopularSubscriptionItem == null) onBackPressed();

        PurchaseInfo popularSubscriptionItem = mostPopularSubscriptionItem;
        // Views are touched on the UI thread, because onSetupCompleted and onPurchaseFailed may
        // arrive off it.
        runOnUiThread(() -> {
            if (popularSubscriptionItem == null) {
                onBackPressed();
            } else {
                sku = popularSubscriptionItem.getId();
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                boolean isYear = popularSubscriptionItem.getId().equals(PurchaseManager.SKU_INAPP1_SUBSCRIPTION);

                if (purchaseTV != null) {
                    purchaseTV.setText(getString(R.string.S_USE_DAYS_FOR_FREE, Integer.toString(7)));
                    purchaseTV.setVisibility(View.VISIBLE);
                }
                if (purchaseHintTV != null) {
                    // The price is cut to two decimals, not rounded: 4.999 shows as 4.99, prefixed
                    // by the currency string from loadPurchases.
                    String price = currencyType + " " + new BigDecimal(popularSubscriptionItem.getPrice()).setScale(2, BigDecimal.ROUND_FLOOR).toString();
                    purchaseHintTV.setText(getString(R.string.S_THEREAFTER, getString(isYear ? R.string.S_PER_MONTH : R.string.S_PER_YEAR, price)));
                    purchaseHintTV.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    private void buy(String sku) {
        purchaseInProgress = true;
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        if (purchaseTV != null) purchaseTV.setVisibility(View.GONE);
        if (purchaseHintTV != null) purchaseHintTV.setVisibility(View.GONE);

        PurchaseInfo purchaseInfo = null;

        // Looks up the PurchaseInfo for sku; with no match, purchaseInfo stays null and is still
        // passed to PurchaseManager.
        if (defaultPurchases != null && !defaultPurchases.isEmpty()) {
            for (PurchaseInfo cycledPurchaseInfo : defaultPurchases) {
                if (sku.equals(cycledPurchaseInfo.getId())) {
                    purchaseInfo = cycledPurchaseInfo;
                    break;
                }
            }
        }

        PurchaseManager.getInstance().buy(purchaseInfo, onPurchaseListener);
    }

    private PurchaseManager.PurchaseListener onPurchaseListener
            = new PurchaseManager.PurchaseListener() {
        @Override
        public void onPurchaseSuccessful(PurchaseInfo purchaseInfo) {
            LogUtil.v(LOG_TAG, "onPurchaseSuccessful");
            PrivateBrowserApplication.getInstance().trackEvent(getResources().getString(R.string.purchase_category),
                    getResources().getString(R.string.purchase_completed_action));
            AppEventsLogger logger = AppEventsLogger.newLogger(WelcomeOnBoardActivity.this);
            // Currency.getInstance expects an ISO 4217 code, hence the upper-casing; the item
            // price is logged as the purchase amount.
            logger.logPurchase(BigDecimal.valueOf(purchaseInfo.getPrice()), Currency.getInstance(currencyType.toUpperCase()));
            KSAsyncFacade.getInstance().refreshAccountStatus();
            // Success finishes the activity directly rather than through onBackPressed, which
            // purchaseInProgress (still true here) would block.
            runOnUiThread(WelcomeOnBoardActivity.this::finish);
        }

        @Override
        public void onPurchaseFailed(KSException ksException) {
            LogUtil.v(LOG_TAG, "onPurchaseFailed");
            purchaseInProgress = false;
            // Response code 8004 is tracked as a cancel and shows no toast; any other code is
            // tracked as an error and shows S_PURCHASE_FAILED.
            if (ksException.getResponse().getResponseCode() != 8004) {
                PrivateBrowserApplication.getInstance().trackEvent(getResources().getString(R.string.purchase_category),
                        getResources().getString(R.string.purchase_error_action));
                runOnUiThread(() ->
                        BrowserToast.show(WelcomeOnBoardActivity.this, R.string.S_PURCHASE_FAILED));
            } else {
                PrivateBrowserApplication.getInstance().trackEvent(getResources().getString(R.string.purchase_category),
                        getResources().getString(R.string.purchase_canceled_action));
            }
            // The offer is shown again so the user can retry.
            showPurchases();
        }
    };
    
    @Override
    public void onBackPressed() {
        LogUtil.v(LOG_TAG, "onBackPressed purchaseInProgress=" + purchaseInProgress);
        // This also blocks the onBackPressed calls made by updateUI and showPurchases while a
        // purchase is running.
        if (purchaseInProgress) return;
        super.onBackPressed();
    }

}
