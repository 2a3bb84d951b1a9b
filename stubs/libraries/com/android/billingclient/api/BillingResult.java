package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's BillingResult (Google Play billing, not served): the
 * code and text of a billing answer.
 */
public final class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
