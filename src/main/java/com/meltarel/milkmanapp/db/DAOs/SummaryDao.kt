package com.meltarel.milkmanapp.db.DAOs

import androidx.room.Dao
import androidx.room.Query

import com.meltarel.milkmanapp.db.POJOs.Summary

@Dao
interface SummaryDao {

    /**
     * A NULL milkQty counts as 0. Both date bounds are inclusive.
     */
    @Query("SELECT SUM(CASE WHEN milkQty IS NULL THEN 0.0 ELSE milkQty END) AS totalQty FROM purchase WHERE receivedDate BETWEEN :startDate AND :endDate")
    fun getTotalMilkPurchaseQty(startDate: String, endDate: String) : Float

    /**
     * A NULL milkQty counts as 0. Both date bounds are inclusive.
     */
    @Query("SELECT SUM(CASE WHEN milkQty IS NULL THEN 0.0 ELSE milkQty END) AS totalQty FROM sales WHERE receivedDate BETWEEN :startDate AND :endDate")
    fun getTotalMilkSaleQty(startDate: String, endDate: String) : Float

    /**
     * One row per customer with sales in the date range: the person's name and type and the summed
     * quantity; saleId is the customer's latest sale id in the range.
     */
    @Query("SELECT 0 AS purchaseId, MAX(sa.id) AS saleId, p.id AS personId, p.name AS personName, p.personType AS personType, p.milkTime AS milkTime, SUM(CASE WHEN sa.milkQty IS NULL THEN 0.0 ELSE sa.milkQty END) AS totalMilkQty FROM sales sa INNER JOIN person p ON sa.personId=p.id WHERE sa.receivedDate BETWEEN :startDate AND :endDate GROUP BY p.id")
    fun getSaleSummary(startDate: String, endDate: String) : List<Summary>

    /**
     * Same shape as getSaleSummary: one row per supplier with purchases in the date range.
     */
    @Query("SELECT MAX(pu.id) AS purchaseId, 0 AS saleId, p.id AS personId, p.name AS personName, p.personType AS personType, p.milkTime AS milkTime, SUM(CASE WHEN pu.milkQty IS NULL THEN 0.0 ELSE pu.milkQty END) AS totalMilkQty FROM purchase pu INNER JOIN person p ON pu.personId=p.id WHERE pu.receivedDate BETWEEN :startDate AND :endDate GROUP BY p.id")
    fun getPurchaseSummary(startDate: String, endDate: String) : List<Summary>
}
