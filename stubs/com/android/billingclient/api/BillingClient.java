// Stand-in for the Play Billing Library class BillingClient (the store is not reachable from this
// build). It answers as an unpaid user would: startConnection answers OK, querySkuDetailsAsync finds
// every asked sku, and launchBillingFlow ends without a purchase (the PurchasesUpdatedListener gets
// USER_CANCELED and no purchases). All answers come on the main thread.
//
// FOR TESTS ONLY: testPurchaseState (and testPurchaseAcknowledged) make the purchase flow answer OK
// with one purchase in that state. Nothing in the app sets them; tests must reset them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    /**
     * FOR TESTS ONLY. 0 (the default): the purchase flow ends with USER_CANCELED and no purchase.
     * Any other value (e.g. Purchase.PurchaseState.PURCHASED): the flow answers OK with one purchase
     * in that state.
     */
    public static int testPurchaseState = 0;

    /** FOR TESTS ONLY. Whether the purchase handed out under testPurchaseState is already acknowledged. */
    public static boolean testPurchaseAcknowledged = false;

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(ok()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType()));
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(ok(), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int state = testPurchaseState;
        final boolean acknowledged = testPurchaseAcknowledged;
        if (purchasesUpdatedListener != null) {
            mainHandler.post(() -> {
                if (state == 0) {
                    purchasesUpdatedListener.onPurchasesUpdated(
                            new BillingResult(BillingResponseCode.USER_CANCELED, "The user left the purchase flow."),
                            null);
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(ok(), Collections.singletonList(
                            new Purchase(state, "test-purchase-token", acknowledged)));
                }
            });
        }
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(ok()));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
