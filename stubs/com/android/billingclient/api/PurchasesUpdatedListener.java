// Stand-in for the Play Billing Library interface PurchasesUpdatedListener: the end of a purchase flow
// (the stand-in passes USER_CANCELED and null purchases unless a test switch is set).
package com.android.billingclient.api;

import androidx.annotation.Nullable;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases);
}
