/*
 * An immutable value whose identity is its id alone: the title, price and subscription flag are
 * carried for display and play no part in equals or hashCode.
 */
package com.dordezo.privatebrowser.app.purchases;

/**
 * A plan as shown to the user. Two plans with the same id are equal, so a plan built from an id
 * alone finds the loaded one in PurchaseManager's map.
 */
public class PurchaseInfo {

    private final String id;
    private final String title;
    private final double price;
    private final boolean subscription;

    public PurchaseInfo(String id, String pricePerMonth, String title, double price, int savePercent,
                        boolean best, boolean subscription, int months) {
        this.id = id;
        this.title = title;
        this.price = price;
        this.subscription = subscription;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public double getPrice() {
        return price;
    }

    public boolean isSubscription() {
        return subscription;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PurchaseInfo)) return false;
        // A plan with a null id equals only itself, since every other instance falls through to
        // false.
        return id != null && id.equals(((PurchaseInfo) obj).id);
    }

    @Override
    public int hashCode() {
        // Null ids hash to 0, which keeps hashCode consistent with equals.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "PurchaseInfo " + id + " " + title + " " + price;
    }
}
