package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library's product query listener (Google Play billing, not
 * served).
 */
public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
