package com.meltarel.milkmanapp.db.Entities

import java.util.Date

/**
 * All fields default, so it can be built empty; createdAt defaults to construction time.
 */
data class SaleEntryTrackingEntity(
    var id: Int = 0,
    var milkTime: Int = 0,
    var createdAt: Date = Date()
)
