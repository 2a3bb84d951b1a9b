package com.dordezo.androidkeepsolidcommon.commonsdk.managers.services;

import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSPurchaseManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSPurchaseItem;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUAsyncClient;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUCallback;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Sends store purchase data to the server through the "apppurchase" API call. Async calls run on a
 * cached thread pool and may run in parallel.
 */
public class KSDefaultPurchaseManager implements KSPurchaseManager {

    private static final String LOG_TAG = KSDefaultAccountManager.class.getSimpleName();

    private KSTransport transport;

    private final KSRequestBuilder requestBuilder;

    private VPNUAsyncClient client;

    /**
     * Initializes a newly created KSDefaultPurchaseManager with KSTransport passed as param.
     * @param transport
     */
    public KSDefaultPurchaseManager(KSTransport transport) {
        this.transport = transport;
        this.requestBuilder = transport.getRequestBuilder();
        ExecutorService service  = Executors.newCachedThreadPool();
        this.client = new VPNUAsyncClient(service);
    }

    /**
     * Creates a purchase transaction on the server with the 'google_play_purch' payment type.
     * The charge parameter is '1' if the item needs a real charge, '0' otherwise.
     * @param purchaseItem Specified KSPurchaseItem
     * @return true if transaction was successfully created, false otherwise
     * @throws KSException
     */
    @Override
    public boolean validatePurchaseItem(KSPurchaseItem purchaseItem) throws KSException {
        // The default payment type here, in validatePurchaseItemAsync and in
        // getCurrentPurchaseType is the same literal, so change all three together.
        return validatePurchaseItem(purchaseItem, "google_play_purch");
    }

    /**
     * Creates a purchase transaction on the server.
     * The charge parameter is '1' if the item needs a real charge, '0' otherwise.
     * @param purchaseItem Specified KSPurchaseItem
     * @param paymentType payment type, e.g. 'google_play_purch'
     * @return true if transaction was successfully created, false otherwise
     * @throws KSException
     */
    @Override
    public boolean validatePurchaseItem(KSPurchaseItem purchaseItem, String paymentType) throws KSException {
        // A null item, or an empty purchase ID or receipt, fails with code 343 before any request.
        // The payment type is not checked and is passed as given, null included.
        if (purchaseItem == null || TextUtils.isEmpty(purchaseItem.getPurchaseID()) || TextUtils.isEmpty(purchaseItem.getReceipt())) {
            throw transport.getLocalizedException(343);
        }

        KSRequest request = requestBuilder.buildAPIRequest("apppurchase");

        request.putParameterObject("purchaseid", purchaseItem.getPurchaseID());
        request.putParameterObject("receipt", purchaseItem.getReceipt());
        request.putParameterObject("purch_type", paymentType);
        // Booleans are sent as the strings "1" and "0".
        request.putParameterObject("autoRenewing", "" + (purchaseItem.isSubscription() ? 1 : 0)); //0/1
        request.putParameterObject("charge", "" + (purchaseItem.isNeedCharge() ? 1: 0)); //0/1

        // Extra info is optional, and a null map is skipped. Its entries are put after the fixed
        // parameters, so a key that repeats one of them is passed to putParameterObject a second
        // time.
        if (purchaseItem.getAdditionalInfo() != null) {
            for (Map.Entry<String, String> entry: purchaseItem.getAdditionalInfo().entrySet()) {
                request.putParameterObject(entry.getKey(), entry.getValue());
            }
        }

        KSResponse response = transport.sendRequest(request);

        // Returns false when the server does not report success.
        return response.isResultSuccessful();
    }


    /**
     * Creates a purchase transaction on the server with the 'google_play_purch' payment type.
     * The charge parameter is '1' if the item needs a real charge, '0' otherwise.
     * @param purchaseItem Specified KSPurchaseItem
     * @param callback AsyncClient Callback
     * @return Future with true if transaction was successfully created, false otherwise
     */
    @Override
    public Future<Boolean> validatePurchaseItemAsync(final KSPurchaseItem purchaseItem, VPNUCallback<Boolean> callback) {
        return validatePurchaseItemAsync(purchaseItem, "google_play_purch", callback);
    }

    /**
     * Creates a purchase transaction on the server.
     * The charge parameter is '1' if the item needs a real charge, '0' otherwise.
     * @param callback AsyncClient Callback
     * @param purchaseItem Specified KSPurchaseItem
     * @param paymentType payment type, e.g. 'google_play_purch'
     * @return Future with true if transaction was successfully created, false otherwise
     */
    @Override
    public Future<Boolean> validatePurchaseItemAsync(final KSPurchaseItem purchaseItem, final String paymentType, VPNUCallback<Boolean> callback) {
        return client.submitTask(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return validatePurchaseItem(purchaseItem, paymentType);
            }
        }, callback);
    }


    /**
     * Must match the default payment type used by validatePurchaseItem and
     * validatePurchaseItemAsync.
     */
    public String getCurrentPurchaseType() {
        return   "google_play_purch";
    }
}
