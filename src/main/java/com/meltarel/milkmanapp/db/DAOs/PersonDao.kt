package com.meltarel.milkmanapp.db.DAOs

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery

import com.meltarel.milkmanapp.db.Entities.PersonEntity

/**
 * Room access for the person table. Customer queries use personType 0 and supplier queries use 1.
 * The milk-time queries also pick persons whose milkTime is 2 (both). The dated queries pick
 * persons whose startDate is on or before the given day; getNew*Ids pick only active persons
 * (status 1). REPLACE deletes the conflicting row before inserting the new one. An empty id list
 * in the NOT IN queries matches every row, because SQLite treats NOT IN () as true.
 */
@Dao
interface PersonDao {

    /**
     * Save the person to the table
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(person: PersonEntity) : Long

    /**
     * Get all person in the table
     */
    @Query("SELECT * FROM person ORDER BY sortOrderNo")
    fun getAll() : List<PersonEntity>

    /**
     * Get the person with the highest order number for the given person type
     */
    @Query("SELECT * FROM person WHERE personType = :personType ORDER BY sortOrderNo DESC LIMIT 1")
    fun getLastPersonSortByOrderNo(personType : Int) : PersonEntity?

    /**
     * Get persons based on person type
     */
    @Query("SELECT * FROM person WHERE personType=:type ORDER BY sortOrderNo")
    fun getByPersonType(type : Int) : List<PersonEntity>


    /**
     * Get supplier person based on milk time and status
     */
    @Query("SELECT * FROM person WHERE personType = 1 AND status = :status AND (milkTime = :milkTime OR milkTime = 2) ORDER BY sortOrderNo")
    fun getSuppliersByMilkTime(status: Int, milkTime: Int) : List<PersonEntity>

    /**
     * Get supplier person based on milk time and status who have started on or before the Date
     */
    @Query("SELECT * FROM person WHERE personType = 1 AND status = :status AND (milkTime = :milkTime OR milkTime = 2) AND date(startDate) <= date(:currentDateStr) ORDER BY sortOrderNo")
    fun getSuppliersByMilkTime(currentDateStr: String, status: Int, milkTime: Int) : List<PersonEntity>


    /**
     * Get customer person based on milk time and status
     */
    @Query("SELECT * FROM person WHERE personType = 0 AND status = :status AND (milkTime = :milkTime OR milkTime = 2) ORDER BY sortOrderNo")
    fun getCustomersByMilkTime(status: Int, milkTime: Int) : List<PersonEntity>

    /**
     * Get customer person based on milk time and status who have started on or before the Date
     */
    @Query("SELECT * FROM person WHERE personType = 0 AND status = :status AND (milkTime = :milkTime OR milkTime = 2) AND date(startDate) <= date(:currentDateStr) ORDER BY sortOrderNo")
    fun getCustomersByMilkTime(currentDateStr: String, status: Int, milkTime: Int) : List<PersonEntity>


    /**
     * Search persons of the given type by id, name, phone number or area
     */
    @Query("SELECT * FROM person WHERE personType = :personType AND (id LIKE '%' || :id || '%' OR name LIKE '%' || :name || '%' OR phoneNo LIKE '%' || :phoneNo || '%' OR area LIKE '%' || :area || '%') ORDER BY sortOrderNo")
    fun getByPersonType(personType: Int, id: String, name: String, phoneNo: String, area: String) : List<PersonEntity>

    /**
     * Get active customers, started on or before the Date, who are not in the previous list of customer ids.
     * Returns newly added customer
     */
    @Query("SELECT * FROM person WHERE personType = 0 AND status = 1 AND id NOT IN(:customerIds) AND date(startDate) <= date(:currentDateStr) ORDER BY sortOrderNo")
    fun getNewCustomerIds(currentDateStr: String, customerIds: List<Int>) : List<PersonEntity>


    /**
     * Get active suppliers, started on or before the Date, who are not in the previous list of supplier ids.
     * Returns newly added supplier
     */
    @Query("SELECT * FROM person WHERE personType = 1 AND status = 1 AND id NOT IN(:supplierIds) AND date(startDate) <= date(:currentDateStr) ORDER BY sortOrderNo")
    fun getNewSupplierIds(currentDateStr: String, supplierIds: List<Int>) : List<PersonEntity>

    /**
     * Get person by id
     */
    @Query("SELECT * FROM person WHERE id=:personId")
    fun getById(personId: Int) : PersonEntity

    /**
     * Delete person based on id. Id is being used here as primary key
     */
    @Query("DELETE FROM person WHERE id = :personId")
    fun deletePerson(personId: Int)

    /**
     * Delete all persons
     */
    @Query("DELETE FROM person")
    fun deleteAll()


    /**
     * Update the person details, replacing on conflict.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(person: PersonEntity) : Int


    /**
     * Update all the person at once, replacing on conflict.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateAll(persons: List<PersonEntity>) : Int

    /**
     * Reset the primary key sequence of the person table
     */
    @Query("DELETE FROM sqlite_sequence WHERE name = 'person'")
    fun resetAutoIncrementKey()


    /**
     * Get all suppliers
     */
    @Query("SELECT * FROM person WHERE personType = 1 ORDER BY sortOrderNo")
    fun getSuppliers() : List<PersonEntity>

    /**
     * Get all customers
     */
    @Query("SELECT * FROM person WHERE personType = 0 ORDER BY sortOrderNo")
    fun getCustomers() : List<PersonEntity>

    /**
     * Insert All the person at once, replacing on conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(persons: List<PersonEntity>) : List<Long>

    /**
     * Each filter is wrapped in % wildcards, so an empty string matches any non-null value. A row
     * matches when any of the four columns contains its text. SQLite LIKE ignores case for ASCII
     * letters.
     */
    @Query("SELECT * FROM person WHERE id LIKE '%' || :id || '%' OR name LIKE '%' || :name || '%' OR phoneNo LIKE '%' || :phoneNo || '%' OR area LIKE '%' || :area || '%' ORDER BY sortOrderNo")
    fun searchAll(id: String, name : String, phoneNo : String, area : String) : List<PersonEntity>

    /**
     * Runs whatever statement the caller builds; Room reads the Int from the first column of the
     * first row.
     */
    @RawQuery()
    fun checkpoint(supportSQLiteQuery: SupportSQLiteQuery): Int
}
