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
 * Room access for the person table. Customer queries use person_type IN (1,3) and supplier queries
 * use IN (2,3), so a type 3 person appears in both. The "new from date" overloads test
 * active_status <= :status, while the others test equality. getById and deletePerson match the id
 * column, while the other tables join on person_id. REPLACE deletes the conflicting row before
 * inserting the new one. An empty id list in the NOT IN queries matches every row, because SQLite
 * treats NOT IN () as true.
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
    @Query("SELECT * FROM person ORDER BY order_no")
    fun getAll() : List<PersonEntity>

    /**
     * Get the person with the highest order number for the given person type
     */
    @Query("SELECT * FROM person WHERE person_type = :personType ORDER BY order_no DESC LIMIT 1")
    fun getLastPersonSortByOrderNo(personType : Int) : PersonEntity

    /**
     * Get persons based on person type
     */
    @Query("SELECT * FROM person WHERE person_type=:type ORDER BY order_no")
    fun getByPersonType(type : Int) : List<PersonEntity>


    /**
     * Get supplier person based on milk time and status
     */
    @Query("SELECT * FROM person WHERE person_type IN (2,3) AND active_status = :status AND calf = :milkTime ORDER BY order_no")
    fun getSuppliersByMilkTime(status: Int, milkTime: Int) : List<PersonEntity>

    /**
     * Get supplier person based on milk time and status and return who are all the new suppliers from Date
     */
    @Query("SELECT * FROM person WHERE person_type IN (2,3) AND active_status <= :status AND calf = :milkTime AND created_at >= :currentDateStr ORDER BY order_no")
    fun getSuppliersByMilkTime(currentDateStr: String, status: Int, milkTime: Int) : List<PersonEntity>


    /**
     * Get customer person based on milk time and status
     */
    @Query("SELECT * FROM person WHERE person_type IN (1,3) AND active_status = :status AND calf = :milkTime ORDER BY order_no")
    fun getCustomersByMilkTime(status: Int, milkTime: Int) : List<PersonEntity>

    /**
     * Get customer person based on milk time and status and return who are all the new customers from Date
     */
    @Query("SELECT * FROM person WHERE person_type IN (1,3) AND active_status <= :status AND calf = :milkTime AND created_at >= :currentDateStr ORDER BY order_no")
    fun getCustomersByMilkTime(currentDateStr: String, status: Int, milkTime: Int) : List<PersonEntity>


    /**
     * Search supplier persons by id, name, phone number and area
     */
    @Query("SELECT * FROM person WHERE person_type IN (2,3) AND person_id LIKE '%' || :id || '%' AND name LIKE '%' || :name || '%' AND ph_no LIKE '%' || :phoneNo || '%' AND loc LIKE '%' || :area || '%' ORDER BY order_no")
    fun getByPersonType(personType: Int, id: String, name: String, phoneNo: String, area: String) : List<PersonEntity>

    /**
     * Get customer who are all newly added from the previous list of customer ids.
     * Returns newly added customer
     */
    @Query("SELECT * FROM person WHERE person_type IN (1,3) AND person_id NOT IN(:customerIds) AND created_at >= :currentDateStr ORDER BY order_no")
    fun getNewCustomerIds(currentDateStr: String, customerIds: List<Int>) : List<PersonEntity>


    /**
     * Get supplier who are all newly added from the previous list of supplier ids.
     * Returns newly added supplier
     */
    @Query("SELECT * FROM person WHERE person_type IN (2,3) AND person_id NOT IN(:supplierIds) AND created_at >= :currentDateStr ORDER BY order_no")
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
     * Overlaps getCustomers: person_type 3 is returned by both.
     */
    @Query("SELECT * FROM person WHERE person_type IN (2,3) ORDER BY order_no")
    fun getSuppliers() : List<PersonEntity>

    /**
     * Overlaps getSuppliers: person_type 3 is returned by both.
     */
    @Query("SELECT * FROM person WHERE person_type IN (1,3) ORDER BY order_no")
    fun getCustomers() : List<PersonEntity>

    /**
     * Insert All the person at once, replacing on conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(persons: List<PersonEntity>) : List<Long>

    /**
     * Each filter is wrapped in % wildcards, so an empty string matches any non-null value. NULL
     * never matches LIKE, so a row with a null in any of the four columns is left out. SQLite LIKE
     * ignores case for ASCII letters.
     */
    @Query("SELECT * FROM person WHERE person_id LIKE '%' || :id || '%' AND name LIKE '%' || :name || '%' AND ph_no LIKE '%' || :phoneNo || '%' AND loc LIKE '%' || :area || '%' ORDER BY order_no")
    fun searchAll(id: String, name : String, phoneNo : String, area : String) : List<PersonEntity>

    /**
     * Runs whatever statement the caller builds; Room reads the Int from the first column of the
     * first row.
     */
    @RawQuery()
    fun checkpoint(supportSQLiteQuery: SupportSQLiteQuery?): Int
}
