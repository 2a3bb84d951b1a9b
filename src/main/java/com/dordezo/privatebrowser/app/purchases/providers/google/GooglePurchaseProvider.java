/*
 * Turns the billing library's asynchronous callbacks into blocking calls. Each operation starts a
 * request, then waits on a CountDownLatch that the callback releases, with a time limit everywhere
 * except the purchase flow itself. One shared instance holds the billing client, the activity and
 * a cache of store products. Without init, store calls return empty or null, and destroy resets
 * everything. loadItems fills the cache that buyItem reads, and buyItem waits for
 * onPurchasesUpdated, which reaches it through finishPurchaseFlow; fields shared by callers and
 * callbacks are guarded by the instance's lock.
 */
package com.dordezo.privatebrowser.app.purchases.providers.google;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSPurchaseItem;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.purchases.providers.PurchaseProvider;
import com.dordezo.privatebrowser.app.purchases.providers.PurchaseProviderInfo;
import com.dordezo.privatebrowser.app.purchases.providers.google.lib.SkuDetails;
import com.dordezo.privatebrowser.app.util.AppExceptionDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Sells the plans through Google Play billing. Product ids are the package name followed by the
 * plan's name ("<package>.auto.1month"); ids with ".auto." are subscriptions. A bought item is
 * acknowledged to the store before it goes to the account server, which validates it.
 */
public class GooglePurchaseProvider implements PurchaseProvider, PurchasesUpdatedListener {

    private static final String LOG_TAG = GooglePurchaseProvider.class.getSimpleName();

    /**
     * The limit for connecting, querying products and acknowledging; when it passes, the caller
     * goes on with whatever state exists then.
     */
    private static final long STORE_TIMEOUT_SECONDS = 30;

    private static GooglePurchaseProvider instance;

    private Activity activity;
    private String packageName = "";

    private BillingClient billingClient;
    /**
     * The latch of the connection attempt in progress, or null when there is none.
     */
    private CountDownLatch connecting;

    /** The store's products loaded last, by id; a purchase flow needs them. */
    private final Map<String, com.android.billingclient.api.SkuDetails> storeProducts = new ConcurrentHashMap<>();

    /**
     * Set only while buyItem waits; purchaseResult and purchases carry the answer from the
     * callback to the waiting thread and are read under the lock.
     */
    private CountDownLatch purchaseFlow;
    private BillingResult purchaseResult;
    private List<Purchase> purchases;

    private GooglePurchaseProvider() {
    }

    public static synchronized GooglePurchaseProvider getInstance() {
        if (instance == null) {
            instance = new GooglePurchaseProvider();
        }
        return instance;
    }

    /**
     * Binds the provider to the activity that shows the store's purchase screens and starts the
     * connection to the store.
     */
    public synchronized void init(Activity activity, String base64PublicKey) {
        LogUtil.v(LOG_TAG, "init " + activity);
        this.activity = activity;
        // Until init runs, packageName is empty, so getSku yields ids that start with a dot.
        this.packageName = activity.getPackageName();

        // The client is built once, on the application context, and reused by later inits; only
        // the activity is replaced.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }
        if (!billingClient.isReady()) {
            startConnection();
        }
    }

    public boolean isSameActivity(Activity activity) {
        return this.activity == activity;
    }

    /**
     * Ends the store connection. A purchase flow still waiting ends without a purchase.
     */
    public synchronized void destroy() {
        LogUtil.v(LOG_TAG, "destroy");
        if (billingClient != null) {
            billingClient.endConnection();
            // Nulling the client makes every later call fail fast until init builds a new one.
            billingClient = null;
        }
        activity = null;
        connecting = null;
        storeProducts.clear();
        // Releases a buyItem that is still waiting; with a null result it returns null.
        finishPurchaseFlow(null, null);
    }

    @Override
    public String getSku(String name) {
        return packageName + "." + name;
    }

    @Override
    public List<PurchaseProviderInfo> loadItems(List<String> skus) {
        List<PurchaseProviderInfo> result = new ArrayList<>();
        // No ids, no client, or no connection within the limit all give an empty list rather than
        // an error.
        if (skus == null || skus.isEmpty() || !waitForConnection()) {
            return result;
        }

        // The store is queried separately per product type, so the ids are split by
        // isSubscription; an empty group makes queryProducts return at once.
        List<String> subscriptions = new ArrayList<>();
        List<String> products = new ArrayList<>();
        for (String sku : skus) {
            if (isSubscription(sku)) {
                subscriptions.add(sku);
            } else {
                products.add(sku);
            }
        }
        // Each query blocks up to the limit. Results land in storeProducts, which also keeps
        // products from earlier loads.
        queryProducts(BillingClient.SkuType.SUBS, subscriptions);
        queryProducts(BillingClient.SkuType.INAPP, products);

        // Kept in the order asked for: PurchaseManager compares every plan with the first one.
        for (String sku : skus) {
            com.android.billingclient.api.SkuDetails product = storeProducts.get(sku);
            // Ids the store did not return, or that timed out, are left out, so the result can be
            // shorter than the request.
            if (product == null) {
                continue;
            }
            try {
                SkuDetails details = new SkuDetails(isSubscription(sku) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP,
                        product.getOriginalJson());
                if (details.hasPriceInfo()) {
                    // With price info, the store's amount field and currency code are passed;
                    // without it, the formatted price with no type.
                    result.add(new PurchaseProviderInfo(sku, Double.toString(details.getPrice_amount_micros()), details.getPrice_currency_code()));
                } else {
                    result.add(new PurchaseProviderInfo(sku, details.getPrice(), null));
                }
            } catch (JSONException e) {
                LogUtil.e(LOG_TAG, "Can not parse product " + sku + ": " + e.getMessage());
            }
        }
        LogUtil.v(LOG_TAG, result.size() + " of " + skus.size() + " products loaded");
        return result;
    }

    /**
     * Must not run on the main thread: the store's screen is started there and this waits for its
     * outcome.
     */
    @Override
    public KSPurchaseItem buyItem(PurchaseProviderInfo info, boolean isSubscription) throws KSException {
        LogUtil.v(LOG_TAG, "buyItem " + (info != null ? info.getSku() : null));
        if (info == null || !waitForConnection()) {
            return null;
        }

        // A product missing from the cache, for example when buyItem runs before loadItems, is
        // fetched on its own first.
        com.android.billingclient.api.SkuDetails product = storeProducts.get(info.getSku());
        if (product == null) {
            queryProducts(isSubscription ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP,
                    Collections.singletonList(info.getSku()));
            product = storeProducts.get(info.getSku());
        }

        final BillingClient client;
        final Activity flowActivity;
        final CountDownLatch flow = new CountDownLatch(1);
        // The client and activity are read under the lock, and the latch is installed as the
        // answer fields are cleared, so a callback can fill in only this flow's answer.
        synchronized (this) {
            client = billingClient;
            flowActivity = activity;
            if (product == null || client == null || flowActivity == null) {
                LogUtil.e(LOG_TAG, "Can not start the purchase of " + info.getSku());
                return null;
            }
            purchaseFlow = flow;
            purchaseResult = null;
            purchases = null;
        }

        final BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(product).build();
        // The billing screen must start on the main thread. A launch that fails at once releases
        // the waiting thread with its error, while a launched flow is ended by onPurchasesUpdated.
        flowActivity.runOnUiThread(() -> {
            BillingResult launchResult = client.launchBillingFlow(flowActivity, params);
            if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                finishPurchaseFlow(launchResult, null);
            }
        });

        try {
            // No time limit here: the wait lasts as long as the user stays on the store's screen,
            // and only the callback, a failed launch or destroy ends it.
            flow.await();
        } catch (InterruptedException e) {
            LogUtil.e(LOG_TAG, "Purchase flow interrupted");
            return null;
        }

        BillingResult result;
        List<Purchase> bought;
        synchronized (this) {
            result = purchaseResult;
            bought = purchases;
        }

        // A null result means destroy ended the flow.
        if (result == null) {
            LogUtil.e(LOG_TAG, "Purchase flow ended without an answer");
            return null;
        }
        // Only a cancel is thrown, so callers can tell it apart from the other failures, which all
        // give null.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            throw new KSException(new AppExceptionDetails(8004, "Purchase was canceled by the user"));
        }
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || bought == null) {
            LogUtil.e(LOG_TAG, "Purchase failed: " + result.getResponseCode() + " " + result.getDebugMessage());
            return null;
        }

        for (Purchase purchase : bought) {
            // The answer can list several purchases; only the one with the requested id counts.
            if (!info.getSku().equals(purchase.getSku())) {
                continue;
            }
            // A pending purchase, such as one still awaiting payment, gives null instead of an
            // item.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                LogUtil.e(LOG_TAG, "Purchase is not completed yet: " + purchase.getSku());
                return null;
            }
            if (!purchase.isAcknowledged()) {
                // The acknowledgement is awaited before the item is returned, but its outcome is
                // only logged.
                acknowledge(client, purchase);
            }

            KSPurchaseItem item = new KSPurchaseItem(purchase.getPurchaseToken(), purchase.getSku(), isSubscription);
            // The raw purchase JSON and its signature go along so the account server can validate
            // the purchase.
            item.setNeedCharge(true);
            Map<String, String> additionalInfo = new HashMap<>();
            additionalInfo.put("purchase_data", purchase.getOriginalJson());
            additionalInfo.put("signature", purchase.getSignature());
            item.setAdditionalInfo(additionalInfo);
            return item;
        }

        LogUtil.e(LOG_TAG, "The store returned no purchase of " + info.getSku());
        return null;
    }

    @Override
    public boolean isValidationRequired() {
        return true;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        LogUtil.v(LOG_TAG, "onPurchasesUpdated " + billingResult.getResponseCode());
        // Also called for purchases made outside buyItem; finishPurchaseFlow ignores the answer
        // when no flow is waiting.
        finishPurchaseFlow(billingResult, purchases);
    }

    private synchronized void finishPurchaseFlow(BillingResult result, List<Purchase> bought) {
        // Only the first answer per flow is kept: the latch field is cleared right after release,
        // so later answers are dropped.
        if (purchaseFlow == null) {
            return;
        }
        purchaseResult = result;
        purchases = bought;
        purchaseFlow.countDown();
        purchaseFlow = null;
    }

    private static boolean isSubscription(String sku) {
        // '<package>.auto.1month' contains '.auto.' and is a subscription; an id without it is an
        // in-app product.
        return sku.contains(".auto.");
    }

    private synchronized CountDownLatch startConnection() {
        // Calls made during an attempt share its latch instead of starting another connection.
        if (connecting != null) {
            return connecting;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        connecting = latch;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                LogUtil.v(LOG_TAG, "onBillingSetupFinished " + billingResult.getResponseCode());
                synchronized (GooglePurchaseProvider.this) {
                    // Cleared only while it is still this attempt's latch, so a newer attempt
                    // started after destroy is left alone.
                    if (connecting == latch) {
                        connecting = null;
                    }
                }
                // Released on success and failure alike; waitForConnection then checks isReady to
                // tell them apart.
                latch.countDown();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged; the next waitForConnection sees the client is not
                // ready and connects again.
                LogUtil.v(LOG_TAG, "onBillingServiceDisconnected");
            }
        });
        return latch;
    }

    /**
     * Connects when needed; false when the store cannot be reached.
     */
    private boolean waitForConnection() {
        CountDownLatch latch;
        synchronized (this) {
            if (billingClient == null) {
                return false;
            }
            if (billingClient.isReady()) {
                return true;
            }
            // The connection is started under the lock but awaited outside it, so the setup
            // callback, which needs the lock, can run in the meantime.
            latch = startConnection();
        }
        try {
            // A timeout is not an error here; the readiness check below decides.
            latch.await(STORE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
        synchronized (this) {
            return billingClient != null && billingClient.isReady();
        }
    }

    private void queryProducts(String type, List<String> skus) {
        BillingClient client = billingClient;
        if (skus.isEmpty() || client == null) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
        client.querySkuDetailsAsync(params, (billingResult, products) -> {
            // A failed query leaves the cache as it was, so callers find those ids missing.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && products != null) {
                for (com.android.billingclient.api.SkuDetails product : products) {
                    storeProducts.put(product.getSku(), product);
                }
            } else {
                LogUtil.e(LOG_TAG, "Product query failed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            }
            done.countDown();
        });
        try {
            done.await(STORE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LogUtil.e(LOG_TAG, "Product query interrupted");
        }
    }

    private void acknowledge(BillingClient client, Purchase purchase) {
        final CountDownLatch done = new CountDownLatch(1);
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        client.acknowledgePurchase(params, billingResult -> {
            LogUtil.v(LOG_TAG, "acknowledged " + purchase.getSku() + ": " + billingResult.getResponseCode());
            done.countDown();
        });
        try {
            done.await(STORE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LogUtil.e(LOG_TAG, "Acknowledgement interrupted");
        }
    }
}
