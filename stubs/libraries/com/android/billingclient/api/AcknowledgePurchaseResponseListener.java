package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's acknowledgement listener (Google Play billing, not
 * served).
 */
public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
