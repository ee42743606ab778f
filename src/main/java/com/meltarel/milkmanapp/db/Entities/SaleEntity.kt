/*
 * Room row for the "sales" table: a milk quantity tied to a person, a milk time and a received
 * date.
 */
package com.meltarel.milkmanapp.db.Entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Leaving id at 0 lets Room assign the key on insert.
 */
@Entity(tableName = "sales")
data class SaleEntity(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var personId: Int = 0,
    var milkTime: Int = 0,
    var milkQty: Float = 0.0f,
    var receivedDate: Date = Date(),
    var manualEntry: Int = 0,
    var createdAt: Date = Date()
)
