/*
 * Groups five mutable Double figures for milk quantity, rate, bill and payments, all zero by
 * default.
 */
package com.meltarel.milkmanapp.db.POJOs

data class CustomMilkDetailCalculation(
    var totalMilkQty: Double = 0.0,
    var milkRate: Double = 0.0,
    var totalBill: Double = 0.0,
    var receivedAmount: Double = 0.0,
    var remainingOrAdvance: Double = 0.0)
