package com.meltarel.milkmanapp.db.DAOs

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.meltarel.milkmanapp.db.Entities.PaymentEntity

/**
 * Room access for the payment table. Every date range uses BETWEEN, so both the start-of-day and
 * end-of-day bounds are inclusive. The two getPaymentListByPersonIdAndDateRange overloads differ:
 * the second filters by billingMonth, not by dates. SUM over no matching rows is NULL in SQL, not
 * 0. insert and insertAll keep the default ABORT strategy, so a duplicate id throws.
 * resetAutoIncrementKey clears sqlite_sequence, so ids restart from 1 only once the table is
 * empty, as after deleteAll.
 */
@Dao
interface PaymentDao {
    /**
     * Save the payment to the table
     */
    @Insert
    fun insert(payment: PaymentEntity) : Long

    /**
     * Get all payment in the table
     */
    @Query("SELECT * FROM payment ORDER BY transactionDate")
    fun getAll() : List<PaymentEntity>


    /**
     * Get payments based on person id between the specific range of dates
     */
    @Query("SELECT * FROM payment WHERE personId=:personId AND transactionDate BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay ORDER BY transactionDate")
    fun getPaymentListByPersonIdAndDateRange(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : List<PaymentEntity>

    /**
     * Get payments based on person id and billing month
     */
    @Query("SELECT * FROM payment WHERE personId=:personId AND billingMonth=:billingMonth ORDER BY transactionDate")
    fun getPaymentListByPersonIdAndDateRange(personId: Int, billingMonth : Int) : List<PaymentEntity>


    /**
     * Get total cash received from the specific person between the specific range of dates
     */
    @Query("SELECT SUM(cash) FROM payment WHERE personId=:personId AND transactionDate BETWEEN :dateWithStartTimeOfTheDay AND :dateWithEndTimeOfTheDay")
    fun getTotalCashByPersonIdAndDateRange(personId: Int, dateWithStartTimeOfTheDay: String, dateWithEndTimeOfTheDay: String) : Double

    /**
     * Get total cash received from the specific person for period of one month
     */
    @Query("SELECT SUM(cash) FROM payment WHERE personId=:personId AND billingMonth=:billingMonth")
    fun getTotalCashByBillingMonth(personId: Int, billingMonth : Int) : Double

    /**
     * Delete payment based on id. Id is being used here as primary key
     */
    @Delete
    fun deletePayment(payment: PaymentEntity) : Int

    /**
     * Delete all payments
     */
    @Query("DELETE FROM payment")
    fun deleteAll()

    /**
     * Delete payment associated with person
     */
    @Query("DELETE FROM payment WHERE personId=:personId")
    fun deleteByPersonId(personId: Int)

    /**
     * Update the payment details.
     * It has inbuilt conflict strategy.
     * The conflict strategy defaults to OnConflictStrategy.ABORT.
     */
    @Update
    fun update(payment: PaymentEntity) : Int

    /**
     * Insert All the payment at once.
     * It has inbuilt conflict strategy.
     * The conflict strategy defaults to OnConflictStrategy.ABORT.
     */
    @Insert
    fun insertAll(values: List<PaymentEntity>)

    /**
     * Reset the primary key sequence of the payment table
     */
    @Query("DELETE FROM sqlite_sequence WHERE name = 'payment'")
    fun resetAutoIncrementKey()
}
