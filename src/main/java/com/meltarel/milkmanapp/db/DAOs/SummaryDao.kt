package com.meltarel.milkmanapp.db.DAOs

import androidx.room.Dao
import androidx.room.Query

import com.meltarel.milkmanapp.db.POJOs.Summary

@Dao
interface SummaryDao {

    /**
     * A NULL milk_qty counts as 0. Both date bounds are inclusive.
     */
    @Query("SELECT SUM(CASE WHEN milk_qty IS NULL THEN 0.0 ELSE milk_qty END) AS totalQty FROM purchase WHERE purchase_date BETWEEN :startDate AND :endDate")
    fun getTotalMilkPurchaseQty(startDate: String, endDate: String) : Long

    /**
     * A NULL milk_qty counts as 0. Both date bounds are inclusive.
     */
    @Query("SELECT SUM(CASE WHEN milk_qty IS NULL THEN 0.0 ELSE milk_qty END) AS totalQty FROM sales WHERE sale_date BETWEEN :startDate AND :endDate")
    fun getTotalMilkSaleQty(startDate: String, endDate: String) : Long

    /**
     * Groups by name and rate, so each rate gets its own row. 10 at rate 40 and 5 at rate 45 give
     * totals of 400 and 225. Two people with the same name are merged.
     */
    @Query("SELECT p.name AS title, SUM(CASE WHEN sa.milk_qty IS NULL THEN 0.0 ELSE sa.milk_qty END) AS totalQty, SUM(CASE WHEN sa.milk_qty IS NULL THEN 0.0 ELSE sa.milk_qty END) * sa.rate_kg AS totalCash FROM sales sa INNER JOIN person p ON sa.person_id=p.person_id WHERE sale_date BETWEEN :startDate AND :endDate GROUP BY p.name,sa.rate_kg")
    fun getSaleSummary(startDate: String, endDate: String) : List<Summary>

    /**
     * Same shape as getSaleSummary: one row per name and rate_kg, with totalCash equal to the
     * summed quantity times that rate.
     */
    @Query("SELECT p.name AS title, SUM(CASE WHEN pu.milk_qty IS NULL THEN 0.0 ELSE pu.milk_qty END) AS totalQty, SUM(CASE WHEN pu.milk_qty IS NULL THEN 0.0 ELSE pu.milk_qty END) * pu.rate_kg AS totalCash FROM purchase pu INNER JOIN person p ON pu.person_id=p.person_id WHERE purchase_date BETWEEN :startDate AND :endDate GROUP BY p.name,pu.rate_kg")
    fun getPurchaseSummary(startDate: String, endDate: String) : List<Summary>
}
