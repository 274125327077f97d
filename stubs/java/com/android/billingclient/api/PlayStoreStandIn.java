// Stand-in-only controls for the Play Billing stand-in (replaces the Play Store's catalogue and purchase screen).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayStoreStandIn {
    private static final Map<String, String> catalogue = new LinkedHashMap<>();
    private static final List<String> acknowledged = new ArrayList<>();
    private static Integer nextState;
    private static int tokens;

    private PlayStoreStandIn() {}

    /** Puts a SKU with its display price in the catalogue (empty until called). */
    public static synchronized void addSku(String sku, String price) { catalogue.put(sku, price); }

    /** For tests only: the next purchase flow delivers one purchase in this state (Purchase.PurchaseState.PURCHASED or PENDING); one flow only. */
    public static synchronized void setNextPurchase(int purchaseState) {
        if (purchaseState != Purchase.PurchaseState.PURCHASED && purchaseState != Purchase.PurchaseState.PENDING)
            throw new IllegalArgumentException("state " + purchaseState);
        nextState = purchaseState;
    }

    /** Tokens acknowledged so far, in order. */
    public static synchronized List<String> acknowledgedTokens() { return new ArrayList<>(acknowledged); }

    /** Empties the catalogue, drops any pending purchase and the acknowledgements. */
    public static synchronized void reset() { catalogue.clear(); acknowledged.clear(); nextState = null; }

    static synchronized List<SkuDetails> find(List<String> skus) {
        List<SkuDetails> out = new ArrayList<>();
        if (skus != null) for (String s : skus) if (catalogue.containsKey(s)) out.add(new SkuDetails(catalogue.get(s)));
        return out;
    }

    static synchronized Purchase takeNextPurchase() {
        if (nextState == null) return null;
        Purchase p = new Purchase(nextState, "stand-in-token-" + (++tokens));
        nextState = null;
        return p;
    }

    static synchronized void acknowledge(String token) { acknowledged.add(token); }
}
