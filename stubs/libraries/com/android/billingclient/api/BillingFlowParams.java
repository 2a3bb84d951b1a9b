package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's purchase flow parameters (Google Play billing, not
 * served): the product to buy.
 */
public class BillingFlowParams {

    private final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static class Builder {

        private SkuDetails skuDetails;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            // A missing SkuDetails goes through build() here as null, while the real builder
            // throws IllegalArgumentException when no SkuDetails was set.
            return new BillingFlowParams(skuDetails);
        }
    }
}
