package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library's purchase listener (Google Play billing, not served): it
 * receives the outcome of a purchase flow; the list is null when nothing was bought.
 */
public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
