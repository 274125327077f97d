// Stand-in for Play Billing's SkuDetails (a catalogue entry of PlayStoreStandIn).
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku, price;
    SkuDetails(String sku, String price) { this.sku = sku; this.price = price; }
    public String getSku() { return sku; }
    public String getPrice() { return price; }
}
