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
 * a NULL milk_qty as 0, but SUM over no rows is still NULL. In getPurchaseDetailList, sr_no is the
 * largest sr_no for the person plus one, so 4 gives 5 and NULL gives 1. The LEFT JOINs keep
 * suppliers with no purchase or payment, whose milkQty and cash become 0. Each matching purchase
 * and payment pair yields its own row, so two purchases and one payment give two rows that repeat
 * the same cash. getMilkDetailByPersonId groups by milk_qty as well, so two entries with the same
 * date and quantity come back as one row.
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
    @Query("SELECT * FROM purchase ORDER BY created_at")
    fun getAll() : List<PurchaseEntity>


    /**
     * Get all purchase entry based on person id in the table
     */
    @Query("SELECT * FROM purchase WHERE person_id = :personId ORDER BY purchase_date DESC")
    fun getByPersonId(personId: Int) : List<PurchaseEntity>


    /**
     * Delete purchase based on id. Id is being used here as primary key
     */
    @Query("DELETE FROM purchase WHERE purchase_entry_id = :entryId")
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
    @Query("DELETE FROM purchase WHERE person_id = :personId")
    fun deleteByPersonId(personId: Int)


    /**
     * Get total purchased milk qty by the specific supplier
     */
    @Query("SELECT SUM(CASE WHEN milk_qty IS NULL THEN 0 ELSE milk_qty END) AS total_milk_qty FROM purchase WHERE person_id = :personId AND purchase_date BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay")
    fun getTotalMilkQtyByPersonId(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String): Double

    /**
     * Update purchase milk qty
     */
    @Query("UPDATE purchase SET milk_qty = :milkQty WHERE purchase_entry_id = :purchaseId")
    fun updateMilkQty(purchaseId: Int, milkQty: Float) : Int

    /**
     * Get last available supplier entry of the selected month
     */
    @Query("SELECT * FROM purchase WHERE person_id=:personId AND purchase_date BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay ORDER BY purchase_date DESC LIMIT 1")
    fun getLastPurchaseEntryOfMonth(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : PurchaseEntity

    /**
     * Get the list of supplier detail based on selected date and cow or buffalow type
     */
    @Query("SELECT a.sr_no AS srNo, a.person_id AS personId, a.sanga_no AS sangaNo, a.name AS name, IFNULL(CASE WHEN b.milk_qty IS NULL THEN 0 ELSE b.milk_qty END, 0) AS milkQty, IFNULL(c.cash, 0) AS cash, 0 AS rate FROM (SELECT IFNULL(MAX(sr_no),0) + 1 AS sr_no, person_id, sanga_no, name, tran_date, calf FROM person WHERE person_type IN (2,3) GROUP BY person_id, sanga_no, name) AS a LEFT OUTER JOIN purchase b ON a.person_id = b.person_id AND (b.purchase_date BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay) AND b.milk_type = :milkTime LEFT OUTER JOIN payment c ON a.person_id = c.personId AND (c.transactionDate BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay) WHERE a.calf = :milkTime ORDER BY a.name")
    fun getPurchaseDetailList(milkTime: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : List<PurchaseDetail>


    /**
     * Get the list of milk detail for the given supplier based on selected date
     */
    @Query("SELECT MAX(a.sr_no) AS sr_no, a.person_id AS person_id, a.name AS name, a.milk_qty AS milk_qty, a.purchase_date AS purchase_date FROM (SELECT p.sr_no AS sr_no, p.person_id AS person_id, p.name AS name, pu.milk_qty AS milk_qty, pu.purchase_date AS purchase_date FROM person p INNER JOIN purchase pu ON p.person_id = pu.person_id WHERE pu.person_id = :personId AND (pu.purchase_date BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay)) AS a GROUP BY a.person_id, a.milk_qty , a.purchase_date")
    fun getMilkDetailByPersonId(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : List<CustomMilkDetail>

    /**
     * Get the list of milk detail for the given supplier based on selected date and cow or buffalow type
     */
    @Query("SELECT MAX(a.sr_no) AS sr_no, a.person_id AS person_id, a.name AS name, a.milk_qty AS milk_qty, a.cow_milk_qty AS cow_milk_qty, a.buffalow_milk_qty AS buffalow_milk_qty, a.purchase_date AS purchase_date FROM (SELECT p.sr_no AS sr_no, p.person_id AS person_id, p.name AS name, pu.milk_qty AS milk_qty, SUM(CASE WHEN pu.milk_type THEN pu.milk_qty ELSE 0.0 END) AS cow_milk_qty, SUM(CASE WHEN (pu.milk_type IS NULL OR pu.milk_type=0) THEN pu.milk_qty ELSE 0.0 END) AS buffalow_milk_qty, pu.purchase_date AS purchase_date FROM person p INNER JOIN purchase pu ON p.person_id = pu.person_id WHERE pu.person_id = :personId AND (pu.purchase_date BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay))AS a GROUP BY a.person_id, a.purchase_date")
    fun getCustomMilkDetailEntityByPersonId(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : List<CustomMilkDetailEntity>

    /**
     * Both sides go through SQLite date(), so only the calendar day is compared and the time is
     * ignored. A value date() cannot read becomes NULL and matches nothing. DISTINCT collapses
     * several entries by one supplier.
     */
    @Query("SELECT DISTINCT person_id FROM purchase WHERE milk_type = :milkTime AND date(purchase_date) = date (:dateStr)")
    fun getSupplierIds(milkTime: Int, dateStr: String) : List<Int>
}
