/*
 * Holds one person's milk total with purchase and sale ids; personType 1 is labelled supplier, and
 * any other value is labelled customer.
 */
package com.meltarel.milkmanapp.db.POJOs

import android.content.Context
import com.meltarel.milkmanapp.R

data class Summary(
    var purchaseId: Int = 0,
    var saleId: Int = 0,
    var personId: Int = 0,
    var personName: String = "",
    var personType: Int = 0,
    var milkTime: Int = 0,
    var totalMilkQty: Float = 0f
) {

    companion object {
        /**
         * One mutable SummaryInfo shared by all Summary instances, so reassigning it changes the
         * totals that every reader sees.
         */
        var summaryInfo: SummaryInfo = SummaryInfo()
    }

    // Conditional label getters
    fun getPersonTypeLabel(): String = if (personType == 1) "Supplier" else "Customer"

    fun getPersonTypeLabel(ctx: Context): String =
        if (personType == 1) ctx.getString(R.string.label_supplier)
        else ctx.getString(R.string.label_customer)
}
