/*
 * Room row for the "sale_entry_tracking" table, holding only a milk time and a creation date per
 * entry.
 */
package com.meltarel.milkmanapp.db.Entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * createdAt defaults to the moment the object is built, not the moment it is inserted.
 */
@Entity(tableName = "sale_entry_tracking")
data class SaleEntryTrackingEntity(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var milkTime: Int = 0,
    var createdAt: Date = Date()
)
