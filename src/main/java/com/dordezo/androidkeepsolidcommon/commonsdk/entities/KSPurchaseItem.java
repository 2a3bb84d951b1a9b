/*
 * The receipt, the product id and the subscription flag are fixed at construction. The charge flag
 * and the extra fields are set afterwards, before the item is handed to a KSPurchaseManager.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import java.util.Map;

/**
 * A store purchase to be validated by the server: the product id, the store's receipt and any
 * extra fields the store gives with it.
 */
public class KSPurchaseItem {

    private final String receipt;
    private final String purchaseID;
    private final boolean subscription;
    /**
     * Stays false unless setNeedCharge is called.
     */
    private boolean needCharge;
    private Map<String, String> additionalInfo;

    public KSPurchaseItem(String receipt, String purchaseID, boolean subscription) {
        this.receipt = receipt;
        this.purchaseID = purchaseID;
        this.subscription = subscription;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getPurchaseID() {
        return purchaseID;
    }

    public boolean isSubscription() {
        return subscription;
    }

    public boolean isNeedCharge() {
        return needCharge;
    }

    public void setNeedCharge(boolean needCharge) {
        this.needCharge = needCharge;
    }

    /**
     * Null when the item has no extra fields.
     */
    public Map<String, String> getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(Map<String, String> additionalInfo) {
        // The map is stored as passed, not copied, so later changes to it show through
        // getAdditionalInfo.
        this.additionalInfo = additionalInfo;
    }
}
