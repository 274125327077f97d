// Stand-in for Play Billing's BillingFlowParams.
package com.android.billingclient.api;

public final class BillingFlowParams {
    final SkuDetails skuDetails;
    private BillingFlowParams(SkuDetails d) { skuDetails = d; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private SkuDetails d;
        private Builder() {}
        public Builder setSkuDetails(SkuDetails d) { this.d = d; return this; }
        /**
         * Unlike Play Billing, whose builder throws when no SkuDetails is set, build here accepts
         * a null one.
         */
        public BillingFlowParams build() { return new BillingFlowParams(d); }
    }
}
