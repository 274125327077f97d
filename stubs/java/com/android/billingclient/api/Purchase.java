// Stand-in for Play Billing's Purchase (made only by PlayStoreStandIn; never acknowledged when delivered).
package com.android.billingclient.api;

public final class Purchase {
    public @interface PurchaseState { int PURCHASED = 1; int PENDING = 2; }

    private final int state;
    private final String token;
    Purchase(int state, String token) { this.state = state; this.token = token; }
    public int getPurchaseState() { return state; }
    /**
     * Always false in this stub. Play Billing reports whether the purchase was acknowledged.
     */
    public boolean isAcknowledged() { return false; }
    public String getPurchaseToken() { return token; }
}
