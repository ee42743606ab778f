/*
 * Room row for the purchase table, linked to a person only through the plain personId value with
 * no declared foreign key.
 */
package com.meltarel.milkmanapp.db.Entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "purchase")
data class PurchaseEntity (
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var personId: Int = 0,
    var milkTime: Int = 0,
    var milkQty: Float = 0.0f,
    var receivedDate: Date = Date(),
    var manualEntry: Int = 0,
    var createdAt: Date = Date(),

)
