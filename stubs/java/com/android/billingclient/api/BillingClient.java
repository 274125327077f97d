// Stand-in for Play Billing's BillingClient: no Play Store here; answers come from PlayStoreStandIn, posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public @interface BillingResponseCode { int FEATURE_NOT_SUPPORTED = -2; int OK = 0; int USER_CANCELED = 1; }
    public @interface SkuType { String SUBS = "subs"; }
    public @interface FeatureType { String SUBSCRIPTIONS = "subscriptions"; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private Builder() {}
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public void startConnection(final BillingClientStateListener l) {
        // This stub always reports a successful setup; the real client connects to the Play Store
        // and can fail.
        main.post(() -> l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        final List<SkuDetails> found = PlayStoreStandIn.find(params.skus);
        main.post(() -> l.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // This stub opens no purchase screen; it delivers the queued PlayStoreStandIn result, or a
        // cancel, where Play Billing shows its purchase UI.
        final Purchase p = PlayStoreStandIn.takeNextPurchase();
        if (listener != null) main.post(() -> {
            if (p == null) listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            else listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(p));
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
        PlayStoreStandIn.acknowledge(params.token);
        main.post(() -> l.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }
}
