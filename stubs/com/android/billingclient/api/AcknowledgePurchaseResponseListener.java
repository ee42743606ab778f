// Stand-in for the Play Billing Library interface AcknowledgePurchaseResponseListener: the answer to
// acknowledgePurchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
