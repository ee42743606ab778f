package com.meltarel.milkmanapp.db.DAOs

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.meltarel.milkmanapp.db.Entities.PurchaseEntryTrackingEntity

/**
 * Inserts use IGNORE, so a conflicting row is skipped and returns -1, also at its position in the
 * insertAll list. getAll has no ORDER BY, so SQLite gives no fixed order. getByMilkTimeAndDate
 * includes both date bounds and lists the newest createdAt first.
 */
@Dao
interface PurchaseEntryTrackingDao {

    /**
     * Save the purchase entry tracking
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(purchaseEntryTracking: PurchaseEntryTrackingEntity) : Long

    /**
     * Get all purchase entry tracking entry in the table
     */
    @Query("SELECT * FROM purchaseEntryTracking")
    fun getAll() : List<PurchaseEntryTrackingEntity>

    /**
     * Delete all the records from the purchase entry tracking
     */
    @Query("DELETE FROM purchaseEntryTracking")
    fun deleteAll()

    /**
     * Insert all the purchase entry tracking entries
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(values: List<PurchaseEntryTrackingEntity>) : List<Long>

    /**
     * Reset the primary key sequence of the purchase entry tracking table
     */
    @Query("DELETE FROM sqlite_sequence WHERE name = 'purchaseEntryTracking'")
    fun resetAutoIncrementKey()

    /**
     * Get purchase entry tracking entries for the given milk time within the date range, latest first
     */
    @Query("SELECT * FROM purchaseEntryTracking WHERE milkTime = :milkTime AND createdAt BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay ORDER BY createdAt DESC")
    fun getByMilkTimeAndDate(milkTime: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : List<PurchaseEntryTrackingEntity>
}
