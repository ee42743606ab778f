package com.meltarel.milkmanapp.db.DAOs

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.meltarel.milkmanapp.db.Entities.SaleEntity
import com.meltarel.milkmanapp.db.POJOs.CustomMilkDetail
import com.meltarel.milkmanapp.db.POJOs.CustomMilkDetailEntity
import com.meltarel.milkmanapp.db.POJOs.SaleDetail

/**
 * Room access for the sales table. Unlike purchase, inserts use REPLACE, which deletes a
 * conflicting row and writes the new one. update uses IGNORE, so a conflicting update is skipped
 * and returns 0. getAll has no ORDER BY. The getTotalMilkQtyByPersonId overload without dates sums
 * every sale for the person; both count NULL milkQty as 0, but SUM over no rows is NULL.
 * getSaleDetailList returns one row per sale entry of the day and milk time, ordered by the
 * customer's sortOrderNo. The joins on person drop sales whose personId has no person row. The
 * dated getMilkDetailByPersonId pairs each entry (p1) with another entry of the same day (p2), so a
 * day with two entries comes back as two mirrored rows. getCustomerIds compares only the calendar
 * day through date().
 */
@Dao
interface SaleDao {

    /**
     * Save the recent sale to the table
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(sale: SaleEntity) : Long

    /**
     * Get all sales entry in the table
     */
    @Query("SELECT * FROM sales")
    fun getAll() : List<SaleEntity>


    /**
     * Get sales based on person id in the table
     */
    @Query("SELECT * FROM sales WHERE personId = :personId ORDER BY receivedDate DESC")
    fun getByPersonId(personId: Int) : List<SaleEntity>

    /**
     * Delete sales based on id. Id is being used here as primary key
     */
    @Query("DELETE FROM sales WHERE id = :entryId")
    fun deleteByEntryId(entryId: Int)

    /**
     * Delete all sales
     */
    @Query("DELETE FROM sales")
    fun deleteAll()

    /**
     * Update the sale details, ignoring on conflict.
     */
    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun update(sale: SaleEntity) : Int

    /**
     * Insert all the sales at once, replacing on conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(saleItems: List<SaleEntity>) : List<Long>

    /**
     * Reset the primary key sequence of the sales table
     */
    @Query("DELETE FROM sqlite_sequence WHERE name = 'sales'")
    fun resetAutoIncrementKey()


    /**
     * Get total sold milk qty to the specific customer
     */
    @Query("SELECT SUM(CASE WHEN milkQty IS NULL THEN 0 ELSE milkQty END) AS total_milk_qty FROM sales WHERE personId = :personId")
    fun getTotalMilkQtyByPersonId(personId: Int) : Double


    /**
     * Get the list of customer ids based on selected date and milk time
     */
    @Query("SELECT DISTINCT personId FROM sales WHERE milkTime = :milkTime AND date(receivedDate) = date (:dateStr)")
    fun getCustomerIds(milkTime: Int, dateStr: String) : List<Int>

    /**
     * Get the list of sale detail based on selected date and milk time
     */
    @Query("SELECT b.id AS purchaseId, b.personId AS personId, a.sortOrderNo AS personSortOrderNo, a.name AS personName, IFNULL(b.milkQty, 0) AS milkQty, a.area AS area, a.cityOrVillage AS cityOrVillage FROM sales b INNER JOIN person a ON a.id = b.personId WHERE (b.receivedDate BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay) AND b.milkTime = :milkTime ORDER BY a.sortOrderNo")
    fun getSaleDetailList(milkTime: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : List<SaleDetail>

    /**
     * Get the list of sale detail based on selected date and milk time
     */
    @Query("SELECT s.* FROM sales s INNER JOIN person p ON s.personId=p.id WHERE s.milkTime = :milkTime AND s.personId=:personId AND (s.receivedDate BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay)")
    fun getMilkDetailByPersonIdAndMilkTime(milkTime: Int, personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : List<SaleEntity>

    /**
     * Get the list of sale detail for the given customer, latest first
     */
    @Query("SELECT s.* FROM sales s INNER JOIN person p ON s.personId=p.id WHERE s.personId=:personId ORDER BY s.receivedDate DESC")
    fun getMilkDetailByPersonId(personId: Int) : List<SaleEntity>

    /**
     * Get the list of milk detail for the given customer based on selected date
     */
    @Query("SELECT p1.id AS p1Id, p1.personId AS p1PersonId, p1.milkTime AS p1MilkTime, p1.milkQty AS p1MilkQty, p1.receivedDate AS p1ReceivedDate, p2.id AS p2Id, p2.personId AS p2PersonId, p2.milkTime AS p2MilkTime, p2.milkQty AS p2MilkQty, p2.receivedDate AS p2ReceivedDate FROM sales p1 INNER JOIN person p ON p.id = p1.personId LEFT OUTER JOIN sales p2 ON p2.personId = p1.personId AND date(p2.receivedDate) = date(p1.receivedDate) AND p2.id <> p1.id WHERE p1.personId = :personId AND (p1.receivedDate BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay) ORDER BY date(p1.receivedDate), p1.milkTime, p1.id")
    fun getMilkDetailByPersonId(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : List<CustomMilkDetail>

    /**
     * Get the list of sale entries for the given customer based on selected date range, latest first
     */
    @Query("SELECT pu.id AS id, pu.personId AS personId, pu.milkTime AS milkTime, pu.milkQty AS milkQty, pu.receivedDate AS receivedDate, pu.manualEntry AS manualEntry, pu.createdAt AS createdAt FROM person p INNER JOIN sales pu ON p.id = pu.personId WHERE pu.personId = :personId AND (pu.receivedDate BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay) ORDER BY pu.receivedDate DESC")
    fun getCustomMilkEntityDetailByPersonId(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : List<CustomMilkDetailEntity>

    /**
     * Delete sales based on person id
     */
    @Query("DELETE FROM sales WHERE personId = :personId")
    fun deleteByPersonId(personId: Int)

    /**
     * Update sales milk qty
     */
    @Query("UPDATE sales SET milkQty = :milkQty WHERE id = :saleId")
    fun updateMilkQty(saleId: Int, milkQty: Float) : Int

    /**
     * Get last available customer entry of the selected month
     */
    @Query("SELECT * FROM sales WHERE personId=:personId AND receivedDate BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay ORDER BY receivedDate DESC LIMIT 1")
    fun getLastSaleEntryOfMonth(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : SaleEntity


    /**
     * Get total sold milk qty to the specific customer based on specific date range
     */
    @Query("SELECT SUM(CASE WHEN milkQty IS NULL THEN 0 ELSE milkQty END) AS total_milk_qty FROM sales WHERE personId = :personId AND receivedDate BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay")
    fun getTotalMilkQtyByPersonId(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String): Double
}
