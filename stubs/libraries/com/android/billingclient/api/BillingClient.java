package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

/**
 * Stand-in for the Play Billing Library's BillingClient (Google Play billing, a service that is
 * not served). It talks to BillingStandIn instead of the store and calls its listeners at once on
 * the calling thread. A purchase flow answers unpaid unless a test set another result.
 */
public class BillingClient {

    /**
     * Holds only some of the library's response codes, for example not ITEM_ALREADY_OWNED. The
     * values given match the library's.
     */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Setup always succeeds here, whereas the library's connection to Google Play can fail, for
     * example with BILLING_UNAVAILABLE.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
            return;
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                BillingStandIn.findProducts(params.getSkusList(), params.getSkuType()));
    }

    /**
     * The flow's outcome goes to the PurchasesUpdatedListener before this returns.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        }
        SkuDetails product = params.getSkuDetails();
        if (BillingStandIn.findProducts(Collections.singletonList(product.getSku()), product.getType()).isEmpty()) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product " + product.getSku());
        }

        int result = BillingStandIn.takeNextPurchaseResult();
        if (result == BillingResponseCode.OK) {
            Purchase purchase = BillingStandIn.completePurchase(context.getPackageName(), product);
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(result, ""), Collections.singletonList(purchase));
        } else {
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(result, "Purchase not completed"), null);
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!ready) {
            listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"));
            return;
        }
        boolean acknowledged = BillingStandIn.acknowledge(params.getPurchaseToken());
        listener.onAcknowledgePurchaseResponse(acknowledged
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase"));
    }

    public static final class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener and without enablePendingPurchases, whereas the Play
         * Billing Library's build throws IllegalArgumentException in both cases.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
