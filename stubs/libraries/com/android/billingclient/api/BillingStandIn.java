package com.android.billingclient.api;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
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
 * Purchases it completes are signed with the stand-in's own key, whose public half is the app's
 * google_billing_public_key resource.
 */
public final class BillingStandIn {

    private static final String PRIVATE_KEY =
            "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQDPgnYhQ4c2OszwR5A7bqiY5Frcg2nRM2Gf+B9a"
            + "WCDlJLu4F97vr+m1GMUilE+Sp00MOM/wRYAFXteoNUfbatBRE9PmPRvGsKcGFbcKagvalAwFwGc14+RBD+aakHPf"
            + "pHAoUMkiFJQPK3wCRaJPtKINMEecAr1fM187XnSAes6hDWsTESFFHc+4/2pqzpVcDs2rzxRHAC5NS4Wj1DOdHbgo"
            + "CkUs2J17neGbT/yiIt9GIx+hOBbvD+SiZtfyeHGYlrhQ7WVsM/EuIO4cgdcPaBkj7nG0OK2HMsKL2rbunZuzN7E9"
            + "5VyKdSpe4wQiJwcnV4H6rrYWZltTxMI1aXsVVuifAgMBAAECggEAOhS6isnzZQ7lQNXO/YuWHiFAe1s++YKnrxZM"
            + "dEWZg3maH0dzK2RyBjHWL70SXqp8KtEWBpr1X8txkk/Deps1jpP9qgJtrVnRjiby0jPneHkaultlqBRO1ZUlRxrq"
            + "i+zjRa2C9oqK/In/zkT+Ts/w0b8zM+wiZCylWaEw+6sj/biZ5saLpQNYJQIBMVqyyhXsj/hboUcK8SE8MdX0EJBl"
            + "PrQz/iPGaunNSDYl3Ibrmz8RRLjHtAMsdYmQNfFlTfqTHc9Qv0e12RQOKSxICC2v3yIcpS95HKgO/6KBZMhijCBP"
            + "jy5IWtapVD6FCQvvN3e5vXSbiVrsxVVIwMByzesy+QKBgQD3i2qksIuxFG5vZHVSzEFk6M2C96GixARoVAfWqx8V"
            + "/+N5jR2XsUpoIBm5Bsw3Lgb7uUzo9969xwO6nvK5FuhPCIaSPvTq+WvDJH420uj/sRVlqiu5UweiiELE9zpD60Ef"
            + "alsC3fYnPNiFuD5xXcRYDojihuPysArzlt4xWLmyGQKBgQDWmPhoq+QoQOe6RXrNDlvDqHEzDpcyKtCYs6hbtb9j"
            + "UavK2DhlBdLwII4xNBiHs0FVH9URRnE5RNLbIFoAG+qkweqmyebXlQokV/KjhDoLgJEUXeVe78oGVR3qF1mjkYXv"
            + "nC35x/mekzfsXw0f/K6iDywV8wXAvxtEVG966Yf3dwKBgQD0Mbnv4KDM/MS8ajM6jHfuHaGuEq6GrCtU56Ab6g7u"
            + "WtGBdO2+WIx4D0KQvd3yiRsmcvMl1m8KcyqAjJAQekKMxHJMDoL40Te292bymjhzE7Nx6N7dIMUlVpnXR7NYkNhb"
            + "L0W8nE1ZA7LspoYiu0cXPq9WF48CNxt2lFt3/nig8QKBgQDJPN/NwEuPl/X2Douu2WUiIMYum+MbL103pVoezluw"
            + "dnkEGikgSwrZFZ5h87mBH48HlXdH4OfyTWDyDe94JLWwVQyH5dPsnB3LoRGvVyLbgHAMSlT65yBrOcx4pfbwVVnl"
            + "LW9LycSCeQm7RhNXyKu220V7O89MRan7NLbp6y8O1wKBgFpwmydtVslEz1oNQHo//joL/oJ8O2N+hAkIxO5WbZPR"
            + "esxSLsNwfHHJ/Sl33lmHA1ARRhkzejt846z9foFv07pK2Mum7i7HpES8yi73AuJYteL7B3C/lOSu0TwvxbjxM8Wq"
            + "dhFOWPFMu7y6ud2IhN0u/kT54SiU70GFxOIjhCiA";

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
     * A purchased, not yet acknowledged item with a signature over its JSON.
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
            json.put("acknowledged", false);
            ISSUED_PURCHASES.put(json.getString("purchaseToken"), json);

            String data = json.toString();
            return new Purchase(data, sign(data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * False when the store issued no purchase with this token.
     */
    static synchronized boolean acknowledge(String purchaseToken) {
        JSONObject purchase = ISSUED_PURCHASES.get(purchaseToken);
        if (purchase == null) {
            return false;
        }
        try {
            purchase.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private static String sign(String data) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
