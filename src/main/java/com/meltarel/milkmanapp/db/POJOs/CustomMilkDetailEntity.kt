/*
 * Models one milk entry for a person, with a quantity, a time of day, two dates and a manual-entry
 * flag.
 */
package com.meltarel.milkmanapp.db.POJOs

import java.util.Date

data class CustomMilkDetailEntity(var id: Int = 0,
                                  var personId: Int = 0,
                                  var milkTime: Int = 0,
                                  var milkQty: Float = 0f,
                                  var receivedDate: Date = Date(),
                                  var manualEntry: Int = 0,
                                  var createdAt: Date = Date()){

    /**
     * Any milkTime other than 1, including the default 0, is labelled Morning.
     */
    val milkTimeLabel: String
        get() = if(milkTime == 1) "Evening" else "Morning"

    companion object{
        /**
         * There is one shared instance for the whole class, not one per entry.
         */
        var customMilkDetailCalculation: CustomMilkDetailCalculation = CustomMilkDetailCalculation()
    }

}
