package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play store behind the billing library (a billing service, not served):
 * it holds the products the store sells for this app and answers every purchase unpaid. Only a
 * test may let the next purchase go through or be cancelled, with {@link #setNextPurchaseResult}.
 * Purchases carry no signature; the account server checks a receipt with {@link #isIssued}, as the
 * real server asks the store.
 */
public final class BillingStandIn {

    /** product id -> product details JSON, in the store's order */
    private static final Map<String, String> PRODUCTS = new LinkedHashMap<>();

    private static final Map<String, JSONObject> ISSUED_PURCHASES = new LinkedHashMap<>();

    private static final AtomicInteger ORDER_COUNTER = new AtomicInteger();

    private static final int UNPAID = BillingClient.BillingResponseCode.ERROR;

    private static int nextPurchaseResult = UNPAID;

    static {
        addProduct("com.dordezo.privatebrowser.auto.1month", BillingClient.SkuType.SUBS, 4990000L, "USD", "$4.99", "1 month");
        addProduct("com.dordezo.privatebrowser.auto.1year", BillingClient.SkuType.SUBS, 39990000L, "USD", "$39.99", "1 year");
    }

    private BillingStandIn() {
    }

    /**
     * Test hook, for tests only: the result of the next purchase flow, after which the store
     * answers unpaid again. OK completes the purchase, USER_CANCELED cancels it, any other code
     * fails it.
     */
    public static synchronized void setNextPurchaseResult(int responseCode) {
        nextPurchaseResult = responseCode;
    }

    private static void addProduct(String productId, String type, long priceMicros, String currency,
                                   String formattedPrice, String title) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", productId);
            json.put("type", type);
            json.put("price", formattedPrice);
            json.put("price_amount_micros", priceMicros);
            json.put("price_currency_code", currency);
            json.put("title", title);
            json.put("description", title);
            PRODUCTS.put(productId, json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized List<SkuDetails> findProducts(List<String> productIds, String type) {
        List<SkuDetails> result = new ArrayList<>();
        for (Map.Entry<String, String> product : PRODUCTS.entrySet()) {
            try {
                SkuDetails details = new SkuDetails(product.getValue());
                if (productIds.contains(product.getKey()) && details.getType().equals(type)) {
                    result.add(details);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    static synchronized int takeNextPurchaseResult() {
        int result = nextPurchaseResult;
        nextPurchaseResult = UNPAID;
        return result;
    }

    /**
     * A purchased, not yet acknowledged item.
     */
    static synchronized Purchase completePurchase(String packageName, SkuDetails product) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "STANDIN." + ORDER_COUNTER.incrementAndGet());
            json.put("packageName", packageName);
            json.put("productId", product.getSku());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", "standin-" + UUID.randomUUID());
            json.put("autoRenewing", BillingClient.SkuType.SUBS.equals(product.getType()));
            ISSUED_PURCHASES.put(json.getString("purchaseToken"), json);

            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * False when the store issued no purchase with this token.
     */
    static synchronized boolean acknowledge(String purchaseToken) {
        // Acknowledging records nothing here, so the stored purchase JSON never gains
        // "acknowledged" and Purchase.isAcknowledged stays false, while the Play store marks an
        // acknowledged purchase as acknowledged.
        return ISSUED_PURCHASES.containsKey(purchaseToken);
    }

    /**
     * True when the store issued a purchase of this product with this token.
     */
    public static synchronized boolean isIssued(String purchaseToken, String productId) {
        JSONObject purchase = ISSUED_PURCHASES.get(purchaseToken);
        return purchase != null && productId.equals(purchase.optString("productId"));
    }
}
