package com.meltarel.milkmanapp.db.DAOs

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.meltarel.milkmanapp.db.Entities.PurchaseEntity
import com.meltarel.milkmanapp.db.POJOs.CustomMilkDetail
import com.meltarel.milkmanapp.db.POJOs.CustomMilkDetailEntity
import com.meltarel.milkmanapp.db.POJOs.PurchaseDetail

/**
 * Room access for the purchase table. Inserts use IGNORE, so a conflicting row is skipped and its
 * returned id is -1, at the same position in the insertAll list. getTotalMilkQtyByPersonId counts
 * a NULL milkQty as 0, but SUM over no rows is still NULL. getPurchaseDetailList returns one row
 * per purchase entry of the day and milk time, ordered by the supplier's sortOrderNo.
 * getMilkDetailByPersonId pairs each entry (p1) with another entry of the same day (p2), so a day
 * with two entries comes back as two mirrored rows.
 */
@Dao
interface PurchaseDao {

    /**
     * Save the recent purchase to the table
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(purchase: PurchaseEntity) : Long

    /**
     * Get all purchase entry in the table
     */
    @Query("SELECT * FROM purchase ORDER BY createdAt")
    fun getAll() : List<PurchaseEntity>


    /**
     * Get all purchase entry based on person id in the table
     */
    @Query("SELECT * FROM purchase WHERE personId = :personId ORDER BY receivedDate DESC")
    fun getByPersonId(personId: Int) : List<PurchaseEntity>


    /**
     * Delete purchase based on id. Id is being used here as primary key
     */
    @Query("DELETE FROM purchase WHERE id = :entryId")
    fun deleteByEntryId(entryId: Int)

    /**
     * Delete all the records from the purchase
     */
    @Query("DELETE FROM purchase")
    fun deleteAll()


    /**
     * Update the purchase details.
     * It has inbuilt conflict strategy.
     * The conflict strategy defaults to OnConflictStrategy.ABORT.
     */
    @Update
    fun update(purchase: PurchaseEntity) : Int

    /**
     * Insert all the purchase list
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(purchaseItems: List<PurchaseEntity>) : List<Long>

    /**
     * Reset the primary key sequence of the purchase table
     */
    @Query("DELETE FROM sqlite_sequence WHERE name = 'purchase'")
    fun resetAutoIncrementKey()

    /**
     * Delete purchase entry based on the person id
     */
    @Query("DELETE FROM purchase WHERE personId = :personId")
    fun deleteByPersonId(personId: Int)


    /**
     * Get total purchased milk qty by the specific supplier
     */
    @Query("SELECT SUM(CASE WHEN milkQty IS NULL THEN 0 ELSE milkQty END) AS total_milk_qty FROM purchase WHERE personId = :personId AND receivedDate BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay")
    fun getTotalMilkQtyByPersonId(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String): Double

    /**
     * Update purchase milk qty
     */
    @Query("UPDATE purchase SET milkQty = :milkQty WHERE id = :purchaseId")
    fun updateMilkQty(purchaseId: Int, milkQty: Float) : Int

    /**
     * Get last available supplier entry of the selected month
     */
    @Query("SELECT * FROM purchase WHERE personId=:personId AND receivedDate BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay ORDER BY receivedDate DESC LIMIT 1")
    fun getLastPurchaseEntryOfMonth(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : PurchaseEntity

    /**
     * Get the list of supplier detail based on selected date and milk time
     */
    @Query("SELECT b.id AS purchaseId, b.personId AS personId, a.sortOrderNo AS personSortOrderNo, a.name AS personName, IFNULL(b.milkQty, 0) AS milkQty, a.area AS area, a.cityOrVillage AS cityOrVillage FROM purchase b INNER JOIN person a ON a.id = b.personId WHERE (b.receivedDate BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay) AND b.milkTime = :milkTime ORDER BY a.sortOrderNo")
    fun getPurchaseDetailList(milkTime: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : List<PurchaseDetail>


    /**
     * Get the list of milk detail for the given supplier based on selected date
     */
    @Query("SELECT p1.id AS p1Id, p1.personId AS p1PersonId, p1.milkTime AS p1MilkTime, p1.milkQty AS p1MilkQty, p1.receivedDate AS p1ReceivedDate, p2.id AS p2Id, p2.personId AS p2PersonId, p2.milkTime AS p2MilkTime, p2.milkQty AS p2MilkQty, p2.receivedDate AS p2ReceivedDate FROM purchase p1 INNER JOIN person p ON p.id = p1.personId LEFT OUTER JOIN purchase p2 ON p2.personId = p1.personId AND date(p2.receivedDate) = date(p1.receivedDate) AND p2.id <> p1.id WHERE p1.personId = :personId AND (p1.receivedDate BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay) ORDER BY date(p1.receivedDate), p1.milkTime, p1.id")
    fun getMilkDetailByPersonId(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : List<CustomMilkDetail>

    /**
     * Get the list of purchase entries for the given supplier based on selected date range
     */
    @Query("SELECT pu.id AS id, pu.personId AS personId, pu.milkTime AS milkTime, pu.milkQty AS milkQty, pu.receivedDate AS receivedDate, pu.manualEntry AS manualEntry, pu.createdAt AS createdAt FROM person p INNER JOIN purchase pu ON p.id = pu.personId WHERE pu.personId = :personId AND (pu.receivedDate BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay)")
    fun getCustomMilkDetailEntityByPersonId(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : List<CustomMilkDetailEntity>

    /**
     * Both sides go through SQLite date(), so only the calendar day is compared and the time is
     * ignored. A value date() cannot read becomes NULL and matches nothing. DISTINCT collapses
     * several entries by one supplier.
     */
    @Query("SELECT DISTINCT personId FROM purchase WHERE milkTime = :milkTime AND date(receivedDate) = date (:dateStr)")
    fun getSupplierIds(milkTime: Int, dateStr: String) : List<Int>
}
