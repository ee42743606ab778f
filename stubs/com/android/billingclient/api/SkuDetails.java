// Stand-in for the Play Billing Library class SkuDetails: a product the BillingClient stand-in found
// for an asked sku (it finds every asked sku).
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + sku + ", " + type + ")";
    }
}
