package com.meltarel.milkmanapp.db.POJOs

/**
 * Totals are Long, wider than the Int totalMilkQty kept per Summary.
 */
data class SummaryInfo(
    var totalMilkPurchaseQty: Long = 0,
    var totalMilkSaleQty: Long = 0,
)
