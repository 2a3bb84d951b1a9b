/*
 * Shows the subscription purchase screen with a monthly and a yearly plan card, and starts the
 * purchase when a card is tapped. On resume or a configuration change it fetches the offered
 * purchases once through PurchaseManager and caches them, with a loading flag so fetches don't
 * overlap. It then renders each plan's price, split into integer and two-digit fractional parts,
 * along with a yearly savings figure. Between onStart and onStop it listens for account status
 * updates and leaves the screen when the account is lifetime. A successful purchase asks
 * KSAsyncFacade to refresh the status, which comes back through onAccountStatusUpdated and
 * re-renders the cards.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.appevents.AppEventsLogger;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.interfaces.OnAccountStatusUpdateListener;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.managers.PBAccountStatus;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.purchases.PurchaseInfo;
import com.dordezo.privatebrowser.app.purchases.PurchaseManager;
import com.dordezo.privatebrowser.app.views.BrowserToast;
import com.dordezo.privatebrowser.app.views.ProgressDialogController;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class PurchaseFragment extends AbstractFragment implements OnAccountStatusUpdateListener, View.OnClickListener {

    public static final String LOG_TAG = PurchaseFragment.class.getSimpleName();
    /**
     * Cached offers from the last successful fetch. While this list is empty, loadPurchases starts
     * a fetch; once it holds items, they are rendered directly and no new request is made.
     */
    private List<PurchaseInfo> defaultPurchases = new ArrayList<>();
    private LinearLayout contentLL;
    /**
     * Set before a fetch starts and cleared in either callback, so the onResume and
     * onConfigurationChanged calls that arrive meanwhile don't start a second request.
     */
    private boolean loading;
    private ConstraintLayout llEconomyPlan;
    private ConstraintLayout rlProfessionalPlan;
    private TextView oneMonthPurchasePriceTV;
    private TextView oneMonthPurchasePriceDecimalTV;
    private TextView oneMonthPurchaseCurrencyTV;
    private TextView oneMonthPurchaseDescriptionTV;
    private TextView oneYearPurchasePriceTV;
    private TextView oneYearPurchasePriceDecimalTV;
    private TextView oneYearPurchaseCurrencyTV;
    private TextView oneYearPurchaseDescriptionTV;
    private TextView oneYearPurchaseDescription2TV;
    private TextView oneYearSaveTV;

    /**
     * Currency string delivered with the purchase list; null until the first successful fetch. It
     * is shown as-is beside the prices and upper-cased for the purchase analytics call.
     */
    private String currencyType;
    /**
     * Starts from the facade's current status and is replaced by every update received while the
     * fragment is subscribed.
     */
    private PBAccountStatus mAccountStatus = KSAsyncFacade.getInstance().getAccountStatus();

    @Override
    public boolean isNestedFragment() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View contentView = setContentView(R.layout.purchase_fragment);
        prepareToolbar(getString(R.string.S_PURCHASE), R.id.toolbar, true);

        if (defaultPurchases == null) {
            defaultPurchases = new ArrayList<>();
        }

        contentLL = (LinearLayout) contentView.findViewById(R.id.contentLL);
        llEconomyPlan = (ConstraintLayout) contentView.findViewById(R.id.oneMonthLayout);
        rlProfessionalPlan = (ConstraintLayout) contentView.findViewById(R.id.oneYearLayout);

        // Both cards contain children with the same ids, so each lookup is scoped to its card to
        // get that card's own view.
        oneMonthPurchasePriceTV = (TextView) llEconomyPlan.findViewById(R.id.purchasePriceTV);
        oneMonthPurchasePriceDecimalTV = (TextView) llEconomyPlan.findViewById(R.id.purchasePriceDecimalTV);
        oneMonthPurchaseCurrencyTV = (TextView) llEconomyPlan.findViewById(R.id.purchaseCurrencyTV);
        oneMonthPurchaseDescriptionTV = (TextView) llEconomyPlan.findViewById(R.id.purchaseDescriptionTV);
        TextView oneMonthPurchasePeriodTV = (TextView) llEconomyPlan.findViewById(R.id.purchasePeriodTV);
        // The per-month string carries a "%s" placeholder; removing it and trimming leaves just
        // the period label.
        oneMonthPurchasePeriodTV.setText(getString(R.string.S_PER_MONTH).replace("%s", "").trim());


        oneYearPurchasePriceTV = (TextView) rlProfessionalPlan.findViewById(R.id.purchasePriceTV);
        oneYearPurchasePriceDecimalTV = (TextView) rlProfessionalPlan.findViewById(R.id.purchasePriceDecimalTV);
        oneYearPurchaseCurrencyTV = (TextView) rlProfessionalPlan.findViewById(R.id.purchaseCurrencyTV);
        oneYearPurchaseDescriptionTV = (TextView) rlProfessionalPlan.findViewById(R.id.purchaseDescriptionTV);
        oneYearPurchaseDescription2TV = (TextView) rlProfessionalPlan.findViewById(R.id.purchaseDescription2TV);
        oneYearSaveTV = (TextView) rlProfessionalPlan.findViewById(R.id.saveTV);

        TextView oneYearPurchasePeriodTV = (TextView) rlProfessionalPlan.findViewById(R.id.purchasePeriodTV);
        oneYearPurchasePeriodTV.setText(getString(R.string.S_PER_YEAR).replace("%s", "").trim());

        // The literal 7 is passed as the format argument of the trial text on both cards.
        oneMonthPurchaseDescriptionTV.setText(getString(R.string.S_TRIAL_INCLUDED,
                Integer.toString(7)));
        oneYearPurchaseDescriptionTV.setText(getString(R.string.S_TRIAL_INCLUDED,
                Integer.toString(7)));

        // Both cards share this fragment as listener; onClick tells them apart by view id.
        llEconomyPlan.setOnClickListener(this);
        rlProfessionalPlan.setOnClickListener(this);

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscription lasts only while the fragment is started and is dropped in onStop
        // before super.onStop.
        KSAsyncFacade.getInstance().subscribe(this);
    }

    @Override
    public void onStop() {
        KSAsyncFacade.getInstance().unsubscribe(this);
        super.onStop();
    }

    @Override
    public void onAccountStatusUpdated(PBAccountStatus accountStatus) {
        LogUtil.d(LOG_TAG, "Account status was updated!");
        mAccountStatus = accountStatus;
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> showPurchases());
        }
    }

    @Override
    public void onClick(View view) {
        // Maps each card's id to the SKU it sells; any other id is ignored.
        switch (view.getId()) {
            case R.id.oneMonthLayout:
                buy(PurchaseManager.SKU_INAPP1_SUBSCRIPTION);
                break;
            case R.id.oneYearLayout:
                buy(PurchaseManager.SKU_INAPP2_SUBSCRIPTION);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With a filled cache this only re-renders; with an empty one it starts a fetch unless one
        // is already running.
        loadPurchases();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadPurchases();

        PrivateBrowserApplication.getInstance().trackScreenView(getActivity().getResources().getString(R.string.purchase_screen));
    }

    /**
     * When a fetch is already in progress, nothing happens here; the pending result renders itself
     * on completion.
     */
    private void loadPurchases() {
        if (defaultPurchases == null || defaultPurchases.isEmpty()) {
            if (!loading) {
                loading = true;
                ProgressDialogController.getInstance().showProgressDialog(getString(R.string.S_FETCHING), false);

                PurchaseManager.getInstance().loadPurchases(new PurchaseManager.SetupListener() {
                    @Override
                    public void onSetupCompleted(List<PurchaseInfo> purchaseInfos, String currency) {
                        LogUtil.v(LOG_TAG, "onSetupCompleted, got purchases: " + (purchaseInfos != null ? purchaseInfos.size() : 0) + " money: " + currency);
                        loading = false;
                        ProgressDialogController.getInstance().hideProgressDialog();

                        if (purchaseInfos != null) {
                            currencyType = currency;
                            defaultPurchases = purchaseInfos;
                            if (getActivity() != null) {
                                // The screen may be left before the posted task runs.
                                getActivity().runOnUiThread(() -> {
                                    if (isAdded()) {
                                        showPurchases();
                                    }
                                });
                            }
                        } else {
                            BrowserToast.show(getActivity(), R.string.S_GENERAL_ERROR);
                        }
                    }

                    @Override
                    public void onException(KSException e) {
                        loading = false;
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                BrowserToast.show(getActivity(), e.getLocalizedMessage());
                                ProgressDialogController.getInstance().hideProgressDialog();
                                PrivateBrowserFragmentManager.getInstance().goBack();
                            });
                        }
                    }
                });
            }
        } else {
            showPurchases();
        }
    }

    /**
     * Synchronized because it is reached both from the update listener and from fetch completion.
     * It hides both cards first and re-shows only the cards whose SKU appears in the cached list,
     * so a plan missing from the list stays hidden.
     */
    private synchronized void showPurchases() {

        if ((mAccountStatus != null) && (mAccountStatus.isLifeTime())) {
            PrivateBrowserFragmentManager.getInstance().goBack();
        } else if (!defaultPurchases.isEmpty()) {
            if (llEconomyPlan != null) {
                llEconomyPlan.setVisibility(View.GONE);
            }

            if (rlProfessionalPlan != null) {
                rlProfessionalPlan.setVisibility(View.GONE);
            }

            contentLL.setVisibility(View.VISIBLE);

            // A price left at 0 means that SKU was not in the list, which later disables the
            // savings figure.
            double dOneMonthPrice = 0;
            double dOneYearPrice = 0;

            for (PurchaseInfo purchaseInfo : defaultPurchases) {
                if (purchaseInfo.getId().equals(PurchaseManager.SKU_INAPP1_SUBSCRIPTION)) {
                    dOneMonthPrice = purchaseInfo.getPrice();

                    if (llEconomyPlan != null) {
                        llEconomyPlan.setVisibility(View.VISIBLE);
                    }

                    if (oneMonthPurchasePriceTV != null) {
                        // The cast truncates toward zero, so a price of 4.99 shows "4".
                        oneMonthPurchasePriceTV.setText(String.format(Locale.getDefault(), "%d", (int)purchaseInfo.getPrice()));
                    }

                    // Example: BigDecimal.valueOf(4.99) keeps the decimal form 4.99; subtracting
                    // 4.0 gives 0.99, and shifting two places gives 99. A price of 5.05 yields 5,
                    // which "%02d" prints as "05". Digits beyond the second are dropped by
                    // intValue.
                    if (oneMonthPurchasePriceDecimalTV != null) {
                        // fractional part of the price as two digits
                        int nDecimal = BigDecimal.valueOf(purchaseInfo.getPrice())
                                .subtract(BigDecimal.valueOf(Math.floor(purchaseInfo.getPrice())))
                                .movePointRight(2).intValue();
                        oneMonthPurchasePriceDecimalTV.setText(String.format(Locale.getDefault(), "%02d", nDecimal));
                    }

                    if (oneMonthPurchaseCurrencyTV != null) {
                        oneMonthPurchaseCurrencyTV.setText(currencyType);
                    }

                } else if (purchaseInfo.getId().equals(PurchaseManager.SKU_INAPP2_SUBSCRIPTION)) {
                    dOneYearPrice = purchaseInfo.getPrice();

                    if (rlProfessionalPlan != null) {
                        rlProfessionalPlan.setVisibility(View.VISIBLE);
                    }

                    if (oneYearPurchasePriceTV != null) {
                        oneYearPurchasePriceTV.setText(String.format(Locale.getDefault(), "%d", (int)purchaseInfo.getPrice()));
                    }

                    if (oneYearPurchasePriceDecimalTV != null) {
                        // Same two-digit fraction computation as for the monthly card.
                        int nDecimal = BigDecimal.valueOf(purchaseInfo.getPrice())
                                .subtract(BigDecimal.valueOf(Math.floor(purchaseInfo.getPrice())))
                                .movePointRight(2).intValue();
                        oneYearPurchasePriceDecimalTV.setText(String.format(Locale.getDefault(), "%02d", nDecimal));
                    }

                    if (oneYearPurchaseCurrencyTV != null) {
                        oneYearPurchaseCurrencyTV.setText(currencyType);
                    }

                    if ((oneYearPurchaseDescription2TV != null) && (currencyType != null)) {
                       // Monthly equivalent of the yearly price, floored to two decimals. For
                       // example, 39.99 / 12 = 3.3325 shows "3.33". new BigDecimal(double) takes
                       // the exact binary value, so flooring applies to that value. This text is
                       // set only once a currency is known.
                       oneYearPurchaseDescription2TV.setText(String.format(getResources().getString(R.string.S_BILLED_PER_MONTH),
                               String.format(Locale.getDefault(), "%s %s", currencyType, new BigDecimal(purchaseInfo.getPrice() / 12)
                                       .setScale(2, BigDecimal.ROUND_FLOOR).toString())));
                    }
                }
            }

            // Savings are 12 monthly payments minus the yearly price, and only when both SKUs are
            // present. With 4.99 and 39.99 the result is about 19.89, floored to two decimals from
            // its binary value below.
            double nYearlySaveCost = 0;
            if ((dOneMonthPrice != 0) && (dOneYearPrice != 0)) {
                nYearlySaveCost = dOneMonthPrice * 12 - dOneYearPrice;
            }

            // A zero or negative result, including the case where a plan is missing, hides the
            // save label.
            if (nYearlySaveCost <= 0) {
                oneYearSaveTV.setVisibility(View.GONE);
            } else {
                oneYearSaveTV.setVisibility(View.VISIBLE);
                oneYearSaveTV.setText(getString(R.string.S_SAVE_MONEY,
                        currencyType + " " + new BigDecimal(nYearlySaveCost)
                                .setScale(2, BigDecimal.ROUND_FLOOR)
                                .toString()));
            }
        }
    }


    /**
     * Linear search of the cache by SKU. With no match or an empty cache, purchaseInfo stays null
     * and is still handed to PurchaseManager.buy.
     */
    private void buy(String nPosition) {
        PurchaseInfo purchaseInfo = null;
        if (defaultPurchases != null && (!defaultPurchases.isEmpty())) {
            for (PurchaseInfo info : defaultPurchases) {
                if (nPosition.equals(info.getId())) {
                    purchaseInfo = info;
                    break;
                }
            }
        }
        PurchaseManager.getInstance().buy(purchaseInfo, onPurchaseListener);
    }

    /**
     * Shared callback for every purchase started by buy.
     */
    private PurchaseManager.PurchaseListener onPurchaseListener = new PurchaseManager.PurchaseListener() {
        @Override
        public void onPurchaseSuccessful(PurchaseInfo purchaseInfo) {
            LogUtil.v(LOG_TAG, "onPurchaseSuccessful");
            if (getActivity() != null) {
                PrivateBrowserApplication.getInstance().trackEvent(getActivity().getResources().getString(R.string.purchase_category),
                        getActivity().getResources().getString(R.string.purchase_completed_action));

                AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
                logger.logPurchase(BigDecimal.valueOf(purchaseInfo.getPrice()),
                        Currency.getInstance(currencyType.toUpperCase()));
            }
            KSAsyncFacade.getInstance().refreshAccountStatus();
        }

        @Override
        public void onPurchaseFailed(KSException exception) {
            LogUtil.v(LOG_TAG, "onPurchaseFailed");

            // 8004: the purchase was canceled by the user
            if (exception.getResponse().getResponseCode() != 8004) {
                if (getActivity() != null) {
                    PrivateBrowserApplication.getInstance().trackEvent(getActivity().getResources().getString(R.string.purchase_category),
                            getActivity().getResources().getString(R.string.purchase_error_action));
                    getActivity().runOnUiThread(() -> BrowserToast.show(getActivity(), R.string.S_PURCHASE_FAILED));
                }
            } else {
                if (getActivity() != null) {
                    PrivateBrowserApplication.getInstance().trackEvent(getActivity().getResources().getString(R.string.purchase_category),
                            getActivity().getResources().getString(R.string.purchase_canceled_action));
                }
            }
        }
    };
}
