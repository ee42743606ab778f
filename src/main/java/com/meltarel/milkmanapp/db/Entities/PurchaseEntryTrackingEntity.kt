/*
 * Room row for the purchaseEntryTracking table holding just a milkTime and its creation timestamp.
 */
package com.meltarel.milkmanapp.db.Entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "purchaseEntryTracking")
data class PurchaseEntryTrackingEntity(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var milkTime: Int = 0,
    var createdAt:Date = Date(),

)
