package com.meltarel.milkmanapp.db.POJOs

/**
 * Totals are Float, like the milkQty they sum, so fractions of a litre are kept.
 */
data class SummaryInfo(
    var totalMilkPurchaseQty: Float = 0f,
    var totalMilkSaleQty: Float = 0f,
)
