/*
 * Holds a month's milk quantity, bill, cash received and remaining payment, each defaulting to
 * zero.
 */
package com.meltarel.milkmanapp.db.POJOs

data class PaymentSummaryInfo(var totalMilkQty: Double = 0.0,
                              var thisMonthBill: Double = 0.0,
                              var totalCashRecievedInThisMonth: Double = 0.0,
                              var remainingPayment: Double = 0.0)
