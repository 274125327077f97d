// Stand-in for Play Billing's AcknowledgePurchaseParams.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    final String token;
    private AcknowledgePurchaseParams(String token) { this.token = token; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String token;
        private Builder() {}
        public Builder setPurchaseToken(String token) { this.token = token; return this; }
        /**
         * This stub accepts a missing token, unlike Play Billing, whose build throws.
         */
        public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(token); }
    }
}
