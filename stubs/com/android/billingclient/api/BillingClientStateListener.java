// Stand-in for the Play Billing Library interface BillingClientStateListener: the BillingClient
// stand-in always calls onBillingSetupFinished with OK.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
