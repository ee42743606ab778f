// Stand-in for the Play Billing Library (KTX) class SkuDetailsResult: a product query's result and products.
package com.android.billingclient.api;

import androidx.annotation.Nullable;

import java.util.List;

public final class SkuDetailsResult {

    private final BillingResult billingResult;
    private final List<SkuDetails> skuDetailsList;

    public SkuDetailsResult(BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
        this.billingResult = billingResult;
        this.skuDetailsList = skuDetailsList;
    }
}
