/*
 * An immutable triple of strings, filled in by a provider and read through getters.
 */
package com.dordezo.privatebrowser.app.purchases.providers;

/**
 * A product as the store offers it. With a price type the price is a plain number and the type an
 * ISO currency code; without one the price is the store's formatted text, such as "$4.99".
 */
public class PurchaseProviderInfo {

    private final String sku;
    private final String price;
    private final String priceType;

    public PurchaseProviderInfo(String sku, String price, String priceType) {
        this.sku = sku;
        this.price = price;
        this.priceType = priceType;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceType() {
        return priceType;
    }

    public boolean hasPriceType() {
        // Callers must check this before reading the price: true means a number with a currency
        // code, and false means ready-made display text.
        return priceType != null;
    }
}
