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
 * every sale for the person; both count NULL milk_qty as 0, but SUM over no rows is NULL. In
 * getSaleDetailList, sr_no is the largest sr_no for the person plus one, so 4 gives 5 and NULL
 * gives 1. The LEFT JOINs keep customers with no sale or payment at 0, and each matching sale and
 * payment pair yields its own row. The joins on person drop sales whose person_id has no person
 * row, and repeat a sale once for each matching person row. In the dated getMilkDetailByPersonId,
 * milk_qty is not aggregated, so with several entries at one sale_date only one row's quantity is
 * returned. getCustomerIds compares only the calendar day through date().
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
    @Query("SELECT * FROM sales WHERE person_id = :personId ORDER BY sale_date DESC")
    fun getByPersonId(personId: Int) : List<SaleEntity>

    /**
     * Delete sales based on id. Id is being used here as primary key
     */
    @Query("DELETE FROM sales WHERE sale_entry_id = :entryId")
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
    @Query("SELECT SUM(CASE WHEN milk_qty IS NULL THEN 0 ELSE milk_qty END) AS total_milk_qty FROM sales WHERE person_id = :personId")
    fun getTotalMilkQtyByPersonId(personId: Int) : Double


    /**
     * Get the list of customer ids based on selected date and cow or buffalow type
     */
    @Query("SELECT DISTINCT person_id FROM sales WHERE milk_type = :milkTime AND date(sale_date) = date (:dateStr)")
    fun getCustomerIds(milkTime: Int, dateStr: String) : List<Int>

    /**
     * Get the list of sale detail based on selected date and cow or buffalow type
     */
    @Query("SELECT a.sr_no AS srNo, a.person_id AS personId, a.sanga_no AS sangaNo, a.name AS name, IFNULL(CASE WHEN b.milk_qty IS NULL THEN 0 ELSE b.milk_qty END, 0) AS milkQty, IFNULL(c.cash, 0) AS cash, 0 AS rate FROM (SELECT IFNULL(MAX(sr_no),0) + 1 AS sr_no, person_id, sanga_no, name, tran_date, calf FROM person WHERE person_type IN (1,3) GROUP BY person_id, sanga_no, name) AS a LEFT OUTER JOIN sales b ON a.person_id = b.person_id AND (b.sale_date BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay) AND b.milk_type = :milkTime LEFT OUTER JOIN payment c ON a.person_id = c.personId AND (c.transactionDate BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay) WHERE a.calf = :milkTime ORDER BY a.name")
    fun getSaleDetailList(milkTime: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : List<SaleDetail>

    /**
     * Get the list of sale detail based on selected date and cow or buffalow type
     */
    @Query("SELECT s.* FROM sales s INNER JOIN person p ON s.person_id=p.person_id WHERE s.milk_type = :milkTime AND s.person_id=:personId AND (s.sale_date BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay)")
    fun getMilkDetailByPersonIdAndMilkTime(milkTime: Int, personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : List<SaleEntity>

    /**
     * Get the list of sale detail for the given customer, latest first
     */
    @Query("SELECT s.* FROM sales s INNER JOIN person p ON s.person_id=p.person_id WHERE s.person_id=:personId ORDER BY s.sale_date DESC")
    fun getMilkDetailByPersonId(personId: Int) : List<SaleEntity>

    /**
     * Get the list of milk detail for the given customer based on selected date
     */
    @Query("SELECT MAX(a.sr_no) AS sr_no, a.person_id AS person_id, a.name AS name, a.milk_qty AS milk_qty, a.sale_date AS sale_date FROM (SELECT p.sr_no AS sr_no, p.person_id AS person_id, p.name AS name, pu.milk_qty AS milk_qty, sale_date AS sale_date FROM person p INNER JOIN sales pu ON p.person_id = pu.person_id WHERE pu.person_id = :personId AND (pu.sale_date BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay)) AS a GROUP BY a.person_id, a.sale_date")
    fun getMilkDetailByPersonId(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : List<CustomMilkDetail>

    /**
     * Get the list of milk detail for the given customer based on selected date and cow or buffalow type
     */
    @Query("SELECT MAX(a.sr_no) AS sr_no, a.person_id AS person_id, a.name AS name, a.milk_qty AS milk_qty, a.cow_milk_qty AS cow_milk_qty, a.buffalow_milk_qty AS buffalow_milk_qty, a.sale_date AS sale_date FROM (SELECT p.sr_no AS sr_no, p.person_id AS person_id, p.name AS name, pu.milk_qty AS milk_qty, SUM(CASE WHEN pu.milk_type THEN pu.milk_qty ELSE 0.0 END) AS cow_milk_qty, SUM(CASE WHEN (pu.milk_type IS NULL OR pu.milk_type=0) THEN pu.milk_qty ELSE 0.0 END) AS buffalow_milk_qty, pu.sale_date AS sale_date FROM person p INNER JOIN sales pu ON p.person_id = pu.person_id WHERE pu.person_id = :personId AND (pu.sale_date BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay))AS a GROUP BY a.person_id, a.sale_date ORDER BY a.sale_date DESC")
    fun getCustomMilkEntityDetailByPersonId(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : List<CustomMilkDetailEntity>

    /**
     * Delete sales based on person id
     */
    @Query("DELETE FROM sales WHERE person_id = :personId")
    fun deleteByPersonId(personId: Int)

    /**
     * Update sales milk qty
     */
    @Query("UPDATE sales SET milk_qty = :milkQty WHERE sale_entry_id = :saleId")
    fun updateMilkQty(saleId: Int, milkQty: Float) : Int

    /**
     * Get last available customer entry of the selected month
     */
    @Query("SELECT * FROM sales WHERE person_id=:personId AND sale_date BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay ORDER BY sale_date DESC LIMIT 1")
    fun getLastSaleEntryOfMonth(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : SaleEntity


    /**
     * Get total sold milk qty to the specific customer based on specific date range
     */
    @Query("SELECT SUM(CASE WHEN milk_qty IS NULL THEN 0 ELSE milk_qty END) AS total_milk_qty FROM sales WHERE person_id = :personId AND sale_date BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay")
    fun getTotalMilkQtyByPersonId(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String): Double
}
