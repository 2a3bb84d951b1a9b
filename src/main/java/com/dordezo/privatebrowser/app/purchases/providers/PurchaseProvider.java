package com.dordezo.privatebrowser.app.purchases.providers;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSPurchaseItem;

import java.util.List;

/**
 * A store that sells the app's plans. loadItems and buyItem block, so PurchaseManager calls them
 * on worker threads.
 */
public interface PurchaseProvider {

    /**
     * The store's product id for a plan such as "auto.1month"; empty when the store does not sell
     * it.
     */
    String getSku(String name);

    /**
     * The store's details of the given products, in their order. Never null.
     */
    List<PurchaseProviderInfo> loadItems(List<String> skus);

    /**
     * Runs the store's purchase flow. Returns null when it gives no purchase; a cancel by the
     * user throws code 8004.
     */
    KSPurchaseItem buyItem(PurchaseProviderInfo info, boolean isSubscription) throws KSException;

    /**
     * True when a bought item must be validated by the account server.
     */
    boolean isValidationRequired();
}
