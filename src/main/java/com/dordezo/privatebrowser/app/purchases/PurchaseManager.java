/*
 * Loads the app's subscription products, prices them and runs purchases through a pluggable store
 * provider, all held in one process-wide singleton. setPurchaseProvider registers the month and
 * year SKUs. loadPurchases fetches the server's purchase list to decide which SKUs are offered,
 * then asks the provider for their prices, derives per-month price and savings, and reports to a
 * SetupListener. buy charges through the provider and validates the receipt with the server;
 * receipts that fail validation go to a persisted queue that setup retries. Every callback runs on
 * a background thread.
 */
package com.dordezo.privatebrowser.app.purchases;

import android.content.Context;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSPurchaseItem;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.purchases.providers.PurchaseProvider;
import com.dordezo.privatebrowser.app.purchases.providers.PurchaseProviderInfo;
import com.dordezo.privatebrowser.app.purchases.providers.google.GooglePurchaseProvider;
import com.dordezo.privatebrowser.app.util.AppExceptionDetails;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {
    private static final String LOG_TAG = PurchaseManager.class.getSimpleName();
    /**
     * Currency reported when setup ends with a null list, and the fallback when no symbol remains
     * in a formatted price.
     */
    private static final String DEFAULT_MONEY_TYPE = "$";

    private static final String VALIDATION_QUEUE_PREF = "VALIDATION_QUEUE_PREF";

    private static final String VPNU_ITEM_ID_KEY = "VPNU_ITEM_ID_KEY";
    private static final String VPNU_ITEM_RECEIPT_KEY = "VPNU_ITEM_RECEIPT_KEY";
    private static final String VPNU_ITEM_IS_SUBSCRIPTION = "VPNU_ITEM_IS_SUBSCRIPTION";
    private static final String VPNU_ITEM_IS_NEED_CHARGE = "VPNU_ITEM_IS_NEED_CHARGE";

    /**
     * Store used for loading and buying; replaced by setPurchaseProvider, including when loading
     * falls back to the secondary provider.
     */
    private PurchaseProvider purchaseProvider;
    private PurchaseProvider secondaryPurchaseProvider;

    /**
     * Filled by setPurchaseProvider from the provider's SKU for each product; empty before that,
     * and an empty SKU is left out of every map.
     */
    public static String SKU_INAPP1_SUBSCRIPTION = ""; // 1 month
    public static String SKU_INAPP2_SUBSCRIPTION = ""; // 1 year

    private static PurchaseManager instance; //объект класса

    /**
     * Keyed by SKU and rebuilt by setPurchaseProvider: period length in days (30 or 360), used to
     * compare prices per day.
     */
    private Map<String, Integer> purchaseDays;
    private Map<String, Boolean> bestPurch;
    private Map<String, Integer> subtitles;
    private Map<String, Integer> months;
    /**
     * SKUs registered for the current provider, month before year; sent to the provider's
     * loadItems and matched against the server list.
     */
    private List<String> purchaseKeys;
    private ArrayList<PurchaseInfo> purchases;
    /**
     * Subset of purchaseKeys that the server list offers; null until loadAppPurchaseList succeeds,
     * and loadPurchasesFromProvider reads it, so the list must load first.
     */
    private ArrayList<String> purchaseKeysFromAPI;

    private String moneyType;
    /**
     * Maps each offered PurchaseInfo back to the provider's item so buy can hand the provider its
     * own object; rebuilt on every provider load.
     */
    private HashMap<PurchaseInfo, PurchaseProviderInfo> providerInfoMap;

    /**
     * Set by init(); loading prices reads resource strings through it, and buy skips event
     * tracking while it is null.
     */
    private Context context;

    private PurchaseManager() {
    }

    public void init() {
        context = PrivateBrowserApplication.getInstance().getApplicationContext();
    }

    public static synchronized PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }

        return instance;
    }

    /**
     * Must run before loading: it resets every SKU map, so switching providers drops the previous
     * provider's keys.
     */
    public void setPurchaseProvider(PurchaseProvider provider) {
        LogUtil.v(LOG_TAG, "setPurchaseProvider " + provider.getClass().getName());
        this.purchaseProvider = provider;

        SKU_INAPP1_SUBSCRIPTION = provider.getSku("auto.1month");
        SKU_INAPP2_SUBSCRIPTION = provider.getSku("auto.1year");

        purchaseKeys = new ArrayList<>();
        purchaseDays = new HashMap<>();
        bestPurch = new HashMap<>();
        subtitles = new HashMap<>();
        months = new HashMap<>();

        addPurchaseInfo(SKU_INAPP1_SUBSCRIPTION, 1 * 30, false, R.string.S_1_MONTH, 1);
        addPurchaseInfo(SKU_INAPP2_SUBSCRIPTION, 12 * 30, false, R.string.S_1_YEAR, 12);

        LogUtil.v(LOG_TAG, "----add purchase keys----");
        for (String key : purchaseKeys) {
            LogUtil.v(LOG_TAG, "key = " + key);
        }
    }

    /**
     * Registers one product in all five collections together, so every SKU in purchaseKeys has
     * days, flag, subtitle and month entries.
     */
    private void addPurchaseInfo(String sku, int days, boolean isBest, int subtitle, int month) {
        if (!TextUtils.isEmpty(sku)) {
            purchaseKeys.add(sku);
            purchaseDays.put(sku, days);
            bestPurch.put(sku, isBest);
            subtitles.put(sku, subtitle);
            months.put(sku, month);
        }
    }

    /**
     * Retries receipts left in the validation queue on a worker thread, in the order they were
     * queued.
     */
    public void setup() {
        Deque<KSPurchaseItem> vpnPurchases = getItemsFromValidationQueue();

        if (!vpnPurchases.isEmpty()) {
            new Thread(() -> {
                while (!vpnPurchases.isEmpty()) {
                    KSPurchaseItem purchaseItem = vpnPurchases.getFirst();
                    try {
                        LogUtil.v(LOG_TAG, "try to validate item " + purchaseItem.getPurchaseID() + "\n" + purchaseItem.isSubscription() + "\n" + purchaseItem.isNeedCharge());
                        KSAsyncFacade.getInstance().getPurchaseManager().validatePurchaseItem(purchaseItem);
                        LogUtil.v(LOG_TAG, "validation successful!");
                        // Each success removes the head and persists the rest at once, so accepted
                        // items leave storage as soon as they succeed.
                        vpnPurchases.removeFirst();
                        saveValidationQueue(vpnPurchases);
                    } catch (KSException e) {
                        LogUtil.e(LOG_TAG, "Can not validate! " + purchaseItem.getPurchaseID());
                        e.printStackTrace();
                        // The first failure stops the loop, keeping the failed item and everything
                        // after it stored for the next setup call.
                        break;
                    }
                }
                // Runs after the loop whether it emptied the queue or stopped on a failure;
                // nothing is refreshed when the queue started empty.
                KSAsyncFacade.getInstance().refreshAccountStatus();
            }).start();
        }
    }

    public void onFinish() {
        LogUtil.v(LOG_TAG, "onSuccess");
        purchases = null;
    }

    /**
     * Two-stage load: the server list must succeed before the provider is queried; a server
     * failure goes straight to listener.onException.
     */
    public void loadPurchases(SetupListener listener) {
        LogUtil.v(LOG_TAG, "loadPurchases");
        loadAppPurchaseList(new AsyncOperationListener<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {
                loadPurchasesFromProvider(listener);
            }

            @Override
            public void onException(KSException e) {
                listener.onException(e);
            }
        });

    }

    private void loadPurchasesFromProvider(SetupListener listener) {
        LogUtil.v(LOG_TAG, "loadPurchasesFromProvider");
        new Thread(() -> {
            LogUtil.v(LOG_TAG, "load items");
            List<PurchaseProviderInfo> purchaseItemList = purchaseProvider.loadItems(purchaseKeys);
            // On an empty result with a different secondary provider, switch to it and repeat the
            // whole load, server list included. On the repeat the secondary is current, so another
            // empty result ends with a null list and the default currency. With no secondary set,
            // the code falls through and reports an empty list.
            if (purchaseItemList.isEmpty()) {
                if (secondaryPurchaseProvider != null) {
                    if (purchaseProvider != secondaryPurchaseProvider) {
                        LogUtil.e(LOG_TAG, "Can not get purchases from original provider!");
                        setPurchaseProvider(secondaryPurchaseProvider);
                        loadPurchases(listener);
                    } else {
                        listener.onSetupCompleted(null, DEFAULT_MONEY_TYPE);
                    }
                    return;
                }
            }
            LogUtil.v(LOG_TAG, purchaseItemList.size() + " items was loaded");
            purchases = new ArrayList<>();
            providerInfoMap = new HashMap<>();
            // The first loaded item sets the per-day baseline for savings, before the server
            // filter below, so it counts even if it is not offered.
            boolean first = true;
            double first_price = 0.;
            for (PurchaseProviderInfo providerPurchaseItem : purchaseItemList) {
                LogUtil.v(LOG_TAG, "providerPurchaseItem = " + providerPurchaseItem.getSku());
                double price;
                String code = providerPurchaseItem.getSku();
                String title = context.getResources().getString(subtitles.get(code));
                // A separate price type means getPrice() holds a bare number; otherwise it is a
                // formatted string whose number and currency are split apart.
                if (providerPurchaseItem.hasPriceType()) {
                    price = Double.parseDouble(providerPurchaseItem.getPrice());
                    setMoneyType(providerPurchaseItem.getPriceType());
                } else {
                    String formattedPrice = providerPurchaseItem.getPrice();
                    // A leading digit means the currency trails and the comma marks decimals:
                    // "12,99 €" becomes "12.99€", giving 12.99 and "€". Otherwise commas separate
                    // thousands: "$1,299.99" becomes "$1299.99".
                    if (isStartsWithDigit(formattedPrice)) {
                        formattedPrice = formattedPrice.replace(",", ".").replace(" ", "").replace("Ð’ ", "");
                    } else {
                        formattedPrice = formattedPrice.replace(",", "");
                    }

                    price = getPrice(formattedPrice);

                    String type = getMoneyType(formattedPrice, price);
                    if (!type.isEmpty()) {
                        setMoneyType(type);
                    }
                }
                if (first) {
                    first_price = price / purchaseDays.get(code);
                    first = false;
                }
                // Savings percent against the first item's per-day price, rounded to a multiple of
                // 5: a month at 10.00 is 0.333 a day and a year at 60.00 is 0.167, ratio 0.5,
                // giving 50. The first item gets 0.
                int procent = roundUp5((100 * (1 - ((price / purchaseDays.get(code)) / first_price))));
                // Per-month price truncated to two decimals: 60.00 over 12 months gives 5.0,
                // stored through concatenation as "5.0".
                double micros = roundDown2(price / months.get(code));
                boolean isSubscription = code.equals(SKU_INAPP1_SUBSCRIPTION) || code.equals(SKU_INAPP2_SUBSCRIPTION);
                PurchaseInfo purchaseInfo = new PurchaseInfo(code, micros + "", title, price, procent, bestPurch.get(code), isSubscription, months.get(code));
                // Only SKUs the server list offers are kept and made buyable; the others still
                // took part in the baseline above.
                if (purchaseKeysFromAPI.contains(code)) {
                    providerInfoMap.put(purchaseInfo, providerPurchaseItem);
                    purchases.add(purchaseInfo);
                }
            }
            LogUtil.v(LOG_TAG, "Money type: " + getMoneyType());
            for (PurchaseInfo purchase : purchases) {
                LogUtil.v(LOG_TAG, "purchases loaded " + purchase.getTitle());
            }
            listener.onSetupCompleted(purchases, moneyType);
        }).start();
    }

    /**
     * Expects a non-empty string; charAt(0) throws on an empty one.
     */
    public boolean isStartsWithDigit(String string) {
        char first = string.charAt(0);
        return first >= '0' && first <= '9';
    }


    /**
     * Runs on a worker thread and reports through listener from that thread. Only a PurchaseInfo
     * found in providerInfoMap from the last provider load can be bought.
     */
    public void buy(PurchaseInfo purchaseInfo, PurchaseListener listener) {
        LogUtil.i(LOG_TAG, "buy " + purchaseInfo);
        if (context != null) {
            PrivateBrowserApplication.getInstance().trackEvent(context.getResources().getString(R.string.purchase_category),
                    context.getResources().getString(R.string.inapp_selected_action));
        }
        new Thread(() -> {
            if (purchaseInfo != null && providerInfoMap.containsKey(purchaseInfo)) {
                PurchaseProviderInfo providerPurchaseItem = providerInfoMap.get(purchaseInfo);
                KSPurchaseItem item;
                try {
                    item = purchaseProvider.buyItem(providerPurchaseItem, purchaseInfo.isSubscription());
                } catch (KSException e) {
                    e.printStackTrace();
                    listener.onPurchaseFailed(e);
                    return;
                }
                // When the provider requires validation, the server checks the item; a failure
                // queues the receipt for setup() to retry and reports a wrapped exception carrying
                // the server's message.
                if (purchaseProvider.isValidationRequired()) {
                    if (item != null) {
                        LogUtil.v(LOG_TAG, "start validation...");
                        try {
                            KSAsyncFacade.getInstance().getPurchaseManager().validatePurchaseItem(item);
                            LogUtil.e(LOG_TAG, "purchase successful!");
                            listener.onPurchaseSuccessful(purchaseInfo);
                        } catch (KSException e) {
                            LogUtil.e(LOG_TAG, "validation failed with exception " + e.getResponse().getResponseCode());
                            e.printStackTrace();
                            addToValidationQueue(item);
                            listener.onPurchaseFailed(new KSException(new AppExceptionDetails(8002, "Purchase was not validated due to: " + e.getResponse().getResponseMessage())));
                        }
                    } else {
                        LogUtil.e(LOG_TAG, "item is null!");
                        listener.onPurchaseFailed(new KSException(new AppExceptionDetails(8003, "Purchase flow failed!")));
                    }
                } else {
                    LogUtil.e(LOG_TAG, "purchase successful!");
                    listener.onPurchaseSuccessful(purchaseInfo);
                }
            } else {
                LogUtil.v(LOG_TAG, "purchase not found!");
                listener.onPurchaseFailed(new KSException(new AppExceptionDetails(8001, "Purchase was not found!")));
            }
        }).start();
    }

    /**
     * Fetches the server's purchase list and keeps the local SKUs it names in purchaseKeysFromAPI.
     * Expects a JSON object whose purchases array holds objects with a name field; purchaseKeys
     * must already be set.
     */
    public void loadAppPurchaseList(AsyncOperationListener<Boolean> loadListener) {
        LogUtil.v(LOG_TAG, "loadAppPurchaseList ");
        new Thread(() -> {
            KSTransport transport = KSAsyncFacade.getInstance().getRequestTransport();
            KSRequest request = KSAsyncFacade.getInstance().getRequestBuilder().buildDordeZoAPIRequest("apppurchaselist");
            try {
                KSResponse response = transport.sendRequest(request);
                JSONObject json = new JSONObject(response.getResponseMessage());
                JSONArray array = json.getJSONArray("purchases");
                ArrayList<String> purchaseKeysIntersect = new ArrayList<String>();
                LogUtil.v(LOG_TAG, "---purchaseKeys---");
                for (String key : purchaseKeys) {
                    LogUtil.v(LOG_TAG, key + "");
                }
                // Each server name is compared with every local key by its last dot-separated
                // segment and adds at most one key, thanks to the break; a key named by two
                // entries appears twice.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject purchase = array.getJSONObject(i);
                    String purchaseName = purchase.getString("name");
                    LogUtil.v(LOG_TAG, "purchase = " + purchase);
                    LogUtil.v(LOG_TAG, "purchaseName = " + purchaseName);

                    if (!TextUtils.isEmpty(purchaseName)) {
                        for (String key : purchaseKeys) {
                            String apiName = getSkuID(purchaseName);
                            String googleName = getSkuID(key);
                            boolean equals = apiName.equals(googleName);
                            // The listed segment pairs count as equal in both directions, e.g.
                            // local "1year" matches server "1yearpro".
                            if (googleName.equals("1yearpro") && apiName.equals("1year") ||
                                    googleName.equals("1year") && apiName.equals("1yearpro") ||
                                    googleName.equals("infinity") && apiName.equals("100years") ||
                                    googleName.equals("100years") && apiName.equals("infinity") ||
                                    googleName.equals("auto") && apiName.equals("7days") ||
                                    googleName.equals("7days") && apiName.equals("auto") ||
                                    googleName.equals("auto") && apiName.equals("1year") ||
                                    googleName.equals("auto") && apiName.equals("1month") ||
                                    googleName.equals("1year") && apiName.equals("auto") ||
                                    googleName.equals("1month") && apiName.equals("auto")) {
                                equals = true;
                            }
                            // With a GooglePurchaseProvider, both names must also agree on
                            // containing "auto": server "x.1month" does not match key
                            // "y.auto.1month", though both end in "1month".
                            if (purchaseProvider instanceof GooglePurchaseProvider) {
                                if (key != null && equals && purchaseName.contains("auto") == key.contains("auto")) {
                                    purchaseKeysIntersect.add(key);
                                    break;
                                }
                            } else {
                                if (key != null && equals) {
                                    purchaseKeysIntersect.add(key);
                                    break;
                                }

                            }
                        }
                    }
                }
                LogUtil.v(LOG_TAG, "---purchaseKeysIntersect---");
                for (String key : purchaseKeysIntersect) {
                    LogUtil.v(LOG_TAG, key + "");
                }

                // Replaced only on success; on either failure the previous list, or null, stays.
                purchaseKeysFromAPI = purchaseKeysIntersect;
                if (loadListener != null) {
                    loadListener.onCompleted(true);
                }
            } catch (KSException e) {
                LogUtil.e(LOG_TAG, "load purchases list failed with error code: " + e.getResponse().getResponseCode() + ", and error msg " + e.getResponse().getResponseMessage());
                e.printStackTrace();
                if (loadListener != null) {
                    loadListener.onException(e);
                }
            } catch (JSONException e) {
                LogUtil.e(LOG_TAG, "can not parse response! " + e.getMessage());
                e.printStackTrace();
                if (loadListener != null) {
                    // Parse failures reach the listener as the transport's localized exception for
                    // code 1000 rather than the JSONException.
                    loadListener.onException(KSAsyncFacade.getInstance().getRequestTransport().getLocalizedException(1000));
                }
            }


        }).start();
    }


    public void setMoneyType(String moneyType) {
        this.moneyType = moneyType.replace(" ", "");
    }

    public String getMoneyType() {
        return moneyType;
    }


    public void setSecondaryPurchaseProvider(PurchaseProvider secondaryPurchaseProvider) {
        LogUtil.v(LOG_TAG, "setSecondaryPurchaseProvider " + secondaryPurchaseProvider.getClass().getName());
        this.secondaryPurchaseProvider = secondaryPurchaseProvider;
    }

    public Map<String, Integer> getPurchaseDays() {
        return purchaseDays;
    }

    /**
     * Returns the text after the last dot, e.g. "a.b.1month" gives "1month"; a name with no dot
     * comes back whole.
     */
    public String getSkuID(String sku) {
        String[] parts = sku.split("\\.");
        return parts[parts.length - 1];
    }

    /**
     * Removes the number as getPrice finds it from the price, so "$5.00" leaves "$". The fallback
     * is "$" when nothing remains.
     */
    private String getMoneyType(String price, double priceInt) {
        LogUtil.v(LOG_TAG, "getMoneyType " + price + " " + priceInt);
        String moneyType = price.replaceFirst("\\d+(?:\\.\\d+)?", "");
        if (TextUtils.isEmpty(moneyType)) {
            return DEFAULT_MONEY_TYPE;
        } else {
            return moneyType;
        }
    }

    /**
     * Parses the first number in the string and ignores any currency around it: "$1299.99" gives
     * 1299.99. A string with no digits gives 0.0.
     */
    private double getPrice(String price) {
        LogUtil.v(LOG_TAG, "getPrice " + price);
        double priceInt = 0.;
        // The decimal part is optional: "5" yields 5.0, as does "5.00".
        Pattern patternbottom = Pattern.compile("(\\d+(?:\\.\\d+)?)");
        Matcher m = patternbottom.matcher(price);
        if (m.find()) {
            priceInt = Double.parseDouble(m.group(1));
        }
        return priceInt;
    }

    /**
     * Truncates toward zero at two decimals: 3.3333 becomes (long) 333.33 = 333, then 3.33.
     */
    private double roundDown2(double d) {
        return (long) (d * 100) / 100d;
    }

    /**
     * Rounds to a multiple of 5, going up only when the remainder exceeds 2: 23 gives 25, 22 gives
     * 20 and 22.5 gives 25. Java's % keeps the sign, so -3 goes to -5.
     */
    private int roundUp5(double d) {
        int result = 0;
        if (d % 5 > 2) {
            result = (int) (Math.ceil(d / 5) * 5);
        } else if (d % 5 == 0) {
            result = (int) d;
        } else {
            result = (int) (Math.floor(d / 5) * 5);
        }
        return result;
    }

    /**
     * Divides magnitudes rounding up, then applies the combined sign: roundUp(7, 2) = 8 / 2 = 4
     * and roundUp(-7, 2) = -4. With num 0 the sign is -1, but -1 / 2 truncates to 0.
     */
    public static long roundUp(long num, long divisor) {
        return (((num > 0 ? 1 : -1) * (divisor > 0 ? 1 : -1)) * ((Math.abs(num) + Math.abs(divisor) - 1)) / Math.abs(divisor));
    }

    private void addToValidationQueue(KSPurchaseItem purchaseItem) {
        JSONArray array = ApplicationSettingsManager.getInstance().getJSONArrayPreference(VALIDATION_QUEUE_PREF);
        if (array == null) {
            array = new JSONArray();
        }
        array.put(convertItem(purchaseItem));
        ApplicationSettingsManager.getInstance().saveJSONArrayPreference(VALIDATION_QUEUE_PREF, array);
    }

    private void saveValidationQueue(Deque<KSPurchaseItem> vpnPurchases) {
        JSONArray array = new JSONArray();
        for (KSPurchaseItem purchaseItem : vpnPurchases) {
            array.put(convertItem(purchaseItem));
        }
        ApplicationSettingsManager.getInstance().saveJSONArrayPreference(VALIDATION_QUEUE_PREF, array);
    }

    /**
     * Reads the stored queue in order; entries parseItem rejects are skipped, and a malformed
     * array element ends reading but keeps the items already read.
     */
    private Deque<KSPurchaseItem> getItemsFromValidationQueue() {
        ArrayDeque<KSPurchaseItem> result = new ArrayDeque<>();
        JSONArray array = ApplicationSettingsManager.getInstance().getJSONArrayPreference(VALIDATION_QUEUE_PREF);
        if (array == null) {
            array = new JSONArray();
        }
        try {
            for (int i = 0; i < array.length(); i++) {
                KSPurchaseItem item = parseItem(array.getJSONObject(i));
                if (item != null) {
                    result.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Serializes the four fields that parseItem reads back; on a JSON error the partly filled
     * object is returned.
     */
    private JSONObject convertItem(KSPurchaseItem purchaseItem) {
        LogUtil.i(LOG_TAG, "convertItem " + purchaseItem.getPurchaseID() + "\n" + purchaseItem.isSubscription() + "\n" + purchaseItem.isNeedCharge());

        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put(VPNU_ITEM_ID_KEY, purchaseItem.getPurchaseID());
            obj.put(VPNU_ITEM_RECEIPT_KEY, purchaseItem.getReceipt());
            obj.put(VPNU_ITEM_IS_SUBSCRIPTION, purchaseItem.isSubscription());
            obj.put(VPNU_ITEM_IS_NEED_CHARGE, purchaseItem.isNeedCharge());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns null when the receipt, ID or subscription flag is missing or mistyped; a bad
     * need-charge field still returns the item, with that flag as the constructor left it.
     */
    private KSPurchaseItem parseItem(JSONObject item) {
        KSPurchaseItem purchaseItem = null;
        try {
            purchaseItem = new KSPurchaseItem(
                    item.getString(VPNU_ITEM_RECEIPT_KEY),
                    item.getString(VPNU_ITEM_ID_KEY),
                    item.getBoolean(VPNU_ITEM_IS_SUBSCRIPTION)
            );
            purchaseItem.setNeedCharge(item.getBoolean(VPNU_ITEM_IS_NEED_CHARGE));
            LogUtil.v(LOG_TAG, "parseItem needCharge = " + purchaseItem.isNeedCharge());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return purchaseItem;
    }

    /**
     * Called from a worker thread; onPurchaseFailed gets provider errors as thrown, and wrapped
     * errors for a missing item, failed validation or a null provider result.
     */
    public interface PurchaseListener {
        void onPurchaseSuccessful(PurchaseInfo purchaseInfo);

        void onPurchaseFailed(KSException e);
    }

    /**
     * Called from a worker thread; purchases is null when the secondary provider, as the current
     * provider, returned nothing.
     */
    public interface SetupListener {
        void onSetupCompleted(List<PurchaseInfo> purchases, String moneyType);

        void onException(KSException e);
    }
}
