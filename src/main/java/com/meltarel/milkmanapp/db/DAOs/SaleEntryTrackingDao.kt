package com.meltarel.milkmanapp.db.DAOs

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.meltarel.milkmanapp.db.Entities.SaleEntryTrackingEntity

/**
 * Inserts use IGNORE, so a conflicting row is skipped and returns -1, also at its position in the
 * insertAll list. getAll has no ORDER BY, so SQLite gives no fixed order. getByMilkTimeAndDate
 * includes both date bounds and lists the newest createdAt first.
 */
@Dao
interface SaleEntryTrackingDao {

    /**
     * Save the sale entry tracking
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(saleEntryTracking: SaleEntryTrackingEntity) : Long

    /**
     * Get all sale entry tracking entry in the table
     */
    @Query("SELECT * FROM sale_entry_tracking")
    fun getAll() : List<SaleEntryTrackingEntity>

    /**
     * Delete all the records from the sale entry tracking
     */
    @Query("DELETE FROM sale_entry_tracking")
    fun deleteAll()

    /**
     * Insert all the sale entry tracking entries
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(values: List<SaleEntryTrackingEntity>) : List<Long>

    /**
     * Reset the primary key sequence of the sale entry tracking table
     */
    @Query("DELETE FROM sqlite_sequence WHERE name = 'sale_entry_tracking'")
    fun resetAutoIncrementKey()

    /**
     * Get sale entry tracking entries for the given milk time within the date range, latest first
     */
    @Query("SELECT * FROM sale_entry_tracking WHERE milkTime = :milkTime AND createdAt BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay ORDER BY createdAt DESC")
    fun getByMilkTimeAndDate(milkTime: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : List<SaleEntryTrackingEntity>

}
