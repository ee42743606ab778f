/*
 * Plain holder with no Room table annotation, pairing two sale-shaped records, each with an id,
 * person, milk time, quantity and date, all nullable.
 */
package com.meltarel.milkmanapp.db.POJOs

import java.util.Date

data class CustomMilkDetail(
    var p1Id: Int? = 0,
    var p1PersonId: Int? = 0,
    var p1MilkTime: Int? = 0,
    var p1MilkQty: Float? = 0.0f,
    var p1ReceivedDate: Date? = Date(),

    var p2Id: Int? = 0,
    var p2PersonId: Int? = 0,
    var p2MilkTime: Int? = 0,
    var p2MilkQty: Float? = 0.0f,
    var p2ReceivedDate: Date? = Date(),
) {
    companion object {
        /**
         * A single instance is shared by every CustomMilkDetail, and because it is a var,
         * replacing it changes it for all of them.
         */
        var customMilkDetailCalculation = CustomMilkDetailCalculation()
    }
}
