/*
 * Parses one product-details JSON string into plain fields that the getters then return unchanged.
 * Text fields are read with optString, so a missing key yields an empty string, not an error. The
 * numeric price and currency code are read only when both keys are present. Otherwise hasPriceInfo
 * stays false, the amount stays 0.0 and the currency code stays null.
 */
package com.dordezo.privatebrowser.app.purchases.providers.google.lib;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private String mItemType;
    private String mSku;
    private String mType;
    private String mPrice;
    private String mTitle;
    private String mDescription;
    private String mJson;
    private boolean hasPriceInfo = false;
    private double price_amount_micros;
    private String price_currency_code;

    public SkuDetails(String mItemType, String jsonSkuDetails) throws JSONException {
        this.mItemType = mItemType;
        this.mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");

        if (o.has("price_amount_micros") && o.has("price_currency_code")){
            // The micros value is divided into whole currency units, so 1990000 becomes 1.99, and
            // that divided amount is what getPrice_amount_micros returns.
            price_amount_micros = (double) o.getLong("price_amount_micros") / 1000000;
            price_currency_code = o.getString("price_currency_code");
            hasPriceInfo = true;
        }

    }

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // Callers that give no item type get "inapp".
        this("inapp", jsonSkuDetails);
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean hasPriceInfo() {
        return hasPriceInfo;
    }

    public double getPrice_amount_micros() {
        return price_amount_micros;
    }

    public String getPrice_currency_code() {
        return price_currency_code;
    }

    @Override
    public String toString() {
        // The raw JSON string is included as it was passed in.
        return "SkuDetails:" + mJson;
    }
}
