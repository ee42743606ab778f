/*
 * Keeps one shared DbUtil whose companion fields hold the AppDatabase, and wraps its person, sale,
 * purchase, entry-tracking, payment and summary DAOs in callback methods. instance() must run
 * before any other method, because every method reads the companion appDatabase. Nearly every
 * method starts a new Thread, makes one or more DAO calls there, and passes the result to
 * ResponseListener.onSuccess on that same worker thread, so callers that touch UI must switch
 * threads themselves. The make*JsonFile methods are the exception: they run on the caller's thread
 * and turn a whole table into a JSONObject holding a table name and a values array. The billing
 * and summary methods combine quantity totals from the sale or purchase DAO with a milk rate and
 * payment sums to derive bills and balances.
 */
package com.meltarel.milkmanapp.db

import android.content.Context
import com.google.gson.Gson
import com.meltarel.milkmanapp.db.Entities.PaymentEntity
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.db.Entities.PurchaseEntity
import com.meltarel.milkmanapp.db.Entities.PurchaseEntryTrackingEntity
import com.meltarel.milkmanapp.db.Entities.SaleEntity
import com.meltarel.milkmanapp.db.Entities.SaleEntryTrackingEntity
import com.meltarel.milkmanapp.db.POJOs.CustomMilkDetail
import com.meltarel.milkmanapp.db.POJOs.CustomMilkDetailCalculation
import com.meltarel.milkmanapp.db.POJOs.CustomMilkDetailEntity
import com.meltarel.milkmanapp.db.POJOs.PaymentSummaryInfo
import com.meltarel.milkmanapp.db.POJOs.PurchaseDetail
import com.meltarel.milkmanapp.db.POJOs.SaleDetail
import com.meltarel.milkmanapp.db.POJOs.Summary
import com.meltarel.milkmanapp.db.POJOs.SummaryInfo
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * The class keeps no database state of its own. The database and context live in the companion
 * object, so every DbUtil shares them.
 */
class DbUtil {

    /**
     * This tag labels every Utils.d log line written by the methods below.
     */
    val TAG: String = "DbUtil"

    companion object {

        /**
         * This is null until the first instance() call. After that it is the object that every
         * later call returns.
         */
        var dbUtil: DbUtil? = null
        /**
         * Every method reaches its DAO through appDatabase?. While this is null, those safe calls
         * short-circuit: results come back null, or a later !! throws on the worker thread.
         */
        var appDatabase: AppDatabase? = null
        /**
         * This is assigned only on the first instance() call. Context arguments passed on later
         * calls are ignored.
         */
        var context: Context? = null

       /**
        * This builds the singleton only when none exists yet. The Thread block is started with
        * run(), not start(), so it executes on the calling thread and appDatabase is assigned
        * before this method returns. context must be non-null on that first call, or the !! inside
        * throws.
        */
       fun instance(context: Context?): DbUtil {
            if (dbUtil == null) {
                dbUtil = DbUtil()
                Companion.context = context
                Thread {
                    appDatabase = AppDatabase.getInstance(context!!)
                }.run()
            }
            return dbUtil!!
        }
    }

    // Person Table Code BEGIN ------------------------------------------------------

    fun makePersonJsonFile(): JSONObject{
        // This runs on the caller's thread with no Thread of its own. Each person is serialised
        // with Gson and reparsed, which gives an object with the literal key tabel_name and a
        // values array. When getAll() yields null, the returned JSONObject has neither key.
        Utils.d(TAG, ">>>>>>>> insertPerson: ")

        val jsonObj = JSONObject()
        val personEntities = appDatabase?.personDao()?.getAll()
        if(personEntities!=null){
            jsonObj.put("tabel_name", Constants.TABLE_NAME_PERSONS)
            val jsonArr = JSONArray()
            for (p in personEntities){
                // A Gson is built for each row. The JSON text is parsed back into a JSONObject so
                // the array holds nested objects rather than quoted strings.
                val gson = Gson()
                val json = gson.toJson(p)
                jsonArr.put(JSONObject(json))
            }
            jsonObj.put("values", jsonArr)
        }
        return jsonObj;
    }

    fun insertPerson(personEntity: PersonEntity, response: ResponseListener<Long>?) {
        Utils.d(TAG, ">>>>>>>> insertPerson: ")
        Thread {
            // This places the new person after the last one of the same personType. Example: if
            // the highest sortOrderNo for that type is 4, the new person gets 5; with no person of
            // that type yet, it gets 1. The entity passed in is changed before it is inserted.
            val lastPersonSortByOrderNo = appDatabase?.personDao()?.getLastPersonSortByOrderNo(personEntity.personType)
            if (lastPersonSortByOrderNo != null) {
                personEntity.sortOrderNo = lastPersonSortByOrderNo.sortOrderNo + 1
            }else{
                personEntity.sortOrderNo = 1
            }
            // rowId is whatever the DAO insert returns, passed on unchanged. It is null when
            // appDatabase is null.
            val rowId = appDatabase?.personDao()?.insert(personEntity)
            response?.onSuccess(rowId)
        }.start()
    }

    fun updatePerson(personEntity: PersonEntity, response: ResponseListener<Int>?){
        Utils.d(TAG, ">>>>>>>> updatePerson: ")
        Thread {
            // The callback receives the DAO's update result for this one entity, on the worker
            // thread.
            val updatedRow = appDatabase?.personDao()?.update(personEntity)
            response?.onSuccess(updatedRow)
        }.start()
    }

    fun updatePersons(personsList: List<PersonEntity>, response: ResponseListener<Int>?){
        Utils.d(TAG, ">>>>>>>> updatePerson: ")
        Thread {
            // The whole list is updated in one DAO call, so the callback fires once with a single
            // result for the list, not once per person.
            val updatedRow = appDatabase?.personDao()?.updateAll(personsList)
            response?.onSuccess(updatedRow)
        }.start()
    }

    fun deletePerson(personEntity: PersonEntity, response: ResponseListener<String>?){
        Thread {
            // The person row is deleted first, then its dependent rows in separate DAO calls.
            // personType 0 clears sales, any other type clears purchases, and payments are cleared
            // in both cases. The rows are matched by personEntity.id.
            appDatabase?.personDao()?.deletePerson(personEntity.id)
            if( personEntity.personType == 0){
                appDatabase?.saleDao()?.deleteByPersonId(personEntity.id)
                appDatabase?.paymentDao()?.deleteByPersonId(personEntity.id)
            }else{
                appDatabase?.purchaseDao()?.deleteByPersonId(personEntity.id)
                appDatabase?.paymentDao()?.deleteByPersonId(personEntity.id)
            }
            // The literal "success" is sent only after the last delete returns. An exception in
            // any DAO call ends the thread before this line is reached.
            response?.onSuccess("success")
        }.start()
    }

    fun deleteSaleEntry(morningEntryId: Int?, eveningEntryId: Int?, response: ResponseListener<String>?){
        Thread {
            // Each id is deleted only when it is non-null, so a day with only a morning or only an
            // evening row can still be cleared. The callback fires even when both ids are null and
            // nothing is deleted.
            if (morningEntryId != null){
                appDatabase?.saleDao()?.deleteByEntryId(morningEntryId)
            }
            if(eveningEntryId!=null){
                appDatabase?.saleDao()?.deleteByEntryId(eveningEntryId)
            }
            response?.onSuccess("success")
        }.start()
    }

    fun deletePurchaseEntry(morningEntryId: Int?, eveningEntryId: Int?, response: ResponseListener<String>?){
        Thread {
            // This follows the same null-skipping rule as deleteSaleEntry, but for the purchase
            // table. It also reports "success" when both ids are null.
            if (morningEntryId != null){
                appDatabase?.purchaseDao()?.deleteByEntryId(morningEntryId)
            }
            if(eveningEntryId!=null){
                appDatabase?.purchaseDao()?.deleteByEntryId(eveningEntryId)
            }
            response?.onSuccess("success")
        }.start()
    }

    fun getPersonById(personId: Int, response: ResponseListener<PersonEntity>) {
        Utils.d(TAG, ">>>>>>>> getPersonById: ")
        Thread {
            val personEntity = appDatabase?.personDao()?.getById(personId)
            // If getById returns null, the !! throws on the worker thread and onSuccess is never
            // called, so the caller gets no reply.
            response.onSuccess(personEntity!!)
        }.start()
    }

    fun getAllPersons(response: ResponseListener<List<PersonEntity?>?>?) {
        Utils.d(TAG, ">>>>>>>> getAllPersons: ")
        Thread {
            val personEntities = appDatabase?.personDao()?.getAll()
            response?.onSuccess(personEntities)
        }.start()
    }

    fun getAllPersons(searchStr: String, response: ResponseListener<List<PersonEntity?>?>?) {
        Utils.d(TAG, ">>>>>>>> getAllPersons(searchStr): $searchStr")
        Thread {
            var personName = ""
            var phoneNumber = ""
            var city = ""
            // This local copy shadows the parameter so it can be reassigned in the else branch.
            var searchStr = searchStr
            // A non-empty query is wrapped as a LIKE pattern for city, name and phone; for
            // example, "ram" becomes "%ram%". The raw text is passed alongside. An empty query
            // leaves all four arguments as empty strings.
            if (searchStr.isNotEmpty()){
                city = "%$searchStr%"
                personName = "%$searchStr%"
                phoneNumber = "%$searchStr%"
            }else{
                searchStr = ""
            }
            val personEntities = appDatabase?.personDao()?.searchAll(searchStr, city, personName, phoneNumber)
            response?.onSuccess(personEntities)
        }.start()
    }

    fun getPersonsByType(personType: Int, response: ResponseListener<List<PersonEntity?>?>?) {
        Utils.d(TAG, ">>>>>>>> getPersonsByType: personType = $personType ")
        Thread {
            val personEntities = appDatabase?.personDao()?.getByPersonType(personType)
            response?.onSuccess(personEntities)
        }.start()
    }

    fun getPersonsByType(searchStr: String, personType: Int, response: ResponseListener<List<PersonEntity?>?>?) {
        Utils.d(TAG, ">>>>>>>> getPersonsByType: personType = $personType ")
        Thread {
            var customerName = ""
            var phoneNumber = ""
            var city = ""
            var searchText = ""
            // The patterns are built the same way as in getAllPersons(searchStr). Here the raw
            // text goes in searchText, which stays empty when no query is given, and the search is
            // limited to one personType.
            if (searchStr.isNotEmpty()){
                city = "%$searchStr%"
                customerName = "%$searchStr%"
                phoneNumber = "%$searchStr%"
                searchText = searchStr
            }
            val personEntities = appDatabase?.personDao()?.getByPersonType(personType, searchText, city, customerName, phoneNumber)
            response?.onSuccess(personEntities)
        }.start()
    }


    fun getAllCustomers(response: ResponseListener<List<PersonEntity?>?>?) {
        Utils.d(TAG, ">>>>>>>>> getAllCustomers")
        // Customers are persons of type 0, and getAllSupplier below uses type 1. deletePerson uses
        // the same 0 test to choose between sale and purchase rows.
        getPersonsByType(0, response)
    }

    fun getAllSupplier(response: ResponseListener<List<PersonEntity?>?>?) {
        Utils.d(TAG, ">>>>>>>>> getAllSupplier")
        getPersonsByType(1,response)
    }

    fun getSuppliersByMilkTime(status: Int, milkTime: Int, response: ResponseListener<List<PersonEntity?>?>?){
        Utils.d(TAG, ">>>>>>>> getSuppliersByMilkTime: milkTime = $milkTime ")
        Thread{
            val personEntities = appDatabase?.personDao()?.getSuppliersByMilkTime(status, milkTime)
            response?.onSuccess(personEntities)
        }.start()
    }

    fun getSuppliersByMilkTimeAndFilterByStartingDate(selectedDate: Date, status: Int, milkTime: Int, response: ResponseListener<in List<PersonEntity>>?){
        Utils.d(TAG, ">>>>>>>> getSuppliersByMilkTimeAndFilterByStartingDate: milkTime = $milkTime ")
        Thread{
            // The DAO receives the start-of-day timestamp string for selectedDate, not the Date
            // itself. A null result from the conversion throws through !! before any query runs.
            val timeStamp = Utils.convertDateToTimeStampStrWithStartTimeOfTheDay(selectedDate)!!
            val personEntities = appDatabase?.personDao()?.getSuppliersByMilkTime(timeStamp, status, milkTime)
            response?.onSuccess(personEntities)
        }.start()
    }

    fun getCustomersByMilkTime(status: Int, milkTime: Int, response: ResponseListener<List<PersonEntity?>?>?){
        Utils.d(TAG, ">>>>>>>> getCustomersByMilkTime: status, milkTime = $status, $milkTime ")
        Thread{
            val personEntities = appDatabase?.personDao()?.getCustomersByMilkTime(status, milkTime)
            response?.onSuccess(personEntities)
        }.start()
    }

    fun getCustomersByMilkTimeAndFilterByStartingDate(selectedDate: Date, status: Int, milkTime: Int, response: ResponseListener<in List<PersonEntity>>?){
        Utils.d(TAG, ">>>>>>>> getCustomersByMilkTimeAndFilterByStartingDate: status, milkTime = $status, $milkTime ")
        Thread{
             // This is the customer counterpart of the supplier method above, with the same
             // start-of-day conversion and the same !! on a failed conversion.
             val timeStamp = Utils.convertDateToTimeStampStrWithStartTimeOfTheDay(selectedDate)!!
            val personEntities = appDatabase?.personDao()?.getCustomersByMilkTime(timeStamp, status, milkTime)
            response?.onSuccess(personEntities)
        }.start()
    }

    fun getLastSaleEntryOfMonth(personId: Int, startDateOfMonthStr: String, endDateOfMonthStr: String, response: ResponseListener<in SaleEntity>?){
        Utils.d(TAG, ">>>>>>>> getLastSaleEntryOfMonth: ")
        Thread{
            // The month bounds are passed to the DAO as the caller's strings, without the
            // timestamp conversion that the detail queries use.
            val lastSaleEntryOfMonth = appDatabase?.saleDao()
                ?.getLastSaleEntryOfMonth(personId, startDateOfMonthStr, endDateOfMonthStr)
            response?.onSuccess(lastSaleEntryOfMonth)
        }.start()
    }

    fun getLastPurchaseEntryOfMonth(personId: Int, startDateOfMonthStr: String, endDateOfMonthStr: String, response: ResponseListener<in PurchaseEntity>?){
        Utils.d(TAG, ">>>>>>>> getLastSaleEntryOfMonth: ")
        Thread{
            val lastPurchaseEntryOfMonth = appDatabase?.purchaseDao()
                ?.getLastPurchaseEntryOfMonth(personId, startDateOfMonthStr, endDateOfMonthStr)
            response?.onSuccess(lastPurchaseEntryOfMonth)
        }.start()
    }


    fun refreshSaleItems(selectedDate: Date, status: Int, milkTime: Int, response: ResponseListener<Int>){
        Utils.d(TAG, ">>>>>>>> refreshSaleItems: status, milkTime = $status, $milkTime ")
        Thread{
            // The date-only string selects the rows that already exist for this milk time and day.
            // Whether that id list is empty decides which branch below runs. A null list from the
            // DAO throws through !! before anything is inserted.
            val dateStr = Utils.convertDateToDateOnlyStr(selectedDate)!!
            val customerIdsInSaleEntity = appDatabase?.saleDao()?.getCustomerIds(milkTime, dateStr)!!

            var rowsInsertedCount = 0
            if(customerIdsInSaleEntity.size>0){
                // Entries already exist for this milk time: add entries only for newly added customers
                val timeStamp = Utils.convertDateToTimeStampStrWithStartTimeOfTheDay(selectedDate)!!
                // Only customers whose ids are not already among the existing entries come back.
                // Customers already listed keep their rows unchanged. Of those, only customers of
                // this milk time or of both (2) get a row.
                val newCustomerIds = appDatabase?.personDao()?.getNewCustomerIds(timeStamp, customerIdsInSaleEntity)!!
                if (newCustomerIds.isNotEmpty()){
                    val saleEntities = ArrayList<SaleEntity>()
                    // Example: when refreshing milkTime 1, a new customer whose milkTime is 2 gets
                    // a row, while one whose milkTime is 0 is skipped. If every new id is filtered
                    // out, insertAll receives an empty list.
                    for (customer in newCustomerIds.filter { it.milkTime == milkTime || it.milkTime == 2 }){
                        // milkTime 0 copies the customer's morningQty and 1 copies eveningQty. Any
                        // other value records 0.0f.
                        val milkQty = when (milkTime) {
                            0 -> customer.morningQty
                            1 -> customer.eveningQty
                            else -> 0.0f
                        }

                        // The row is stamped with selectedDate exactly as passed, and its quantity
                        // defaults to the customer's standing quantity, which can later be edited
                        // with updateSaleMilkQtyInSalesTable.
                        val entity = SaleEntity(0, customer.id, milkTime, milkQty, selectedDate)
                        saleEntities.add(entity)
                    }
                    // The inserted count is the size of the id list the DAO returns, not the
                    // number of customers looked at.
                    val rowsInserted = appDatabase?.saleDao()?.insertAll(saleEntities)!!
                    rowsInsertedCount = rowsInserted.size
                }
            }else{
                // No entries yet for this milk time: create them for all active customers
                val customers = appDatabase?.personDao()?.getCustomersByMilkTime(dateStr, 1, milkTime)!!
                if (customers.isNotEmpty()) {
                    val saleEntities = ArrayList<SaleEntity>()
                    for (customer in customers) {
                        val milkQty = when (milkTime) {
                            0 -> customer.morningQty
                            1 -> customer.eveningQty
                            else -> 0.0f
                        }

                        val entity = SaleEntity(0, customer.id, milkTime, milkQty, selectedDate)
                        saleEntities.add(entity)
                    }
                    val rowsInserted = appDatabase?.saleDao()?.insertAll(saleEntities)!!
                    rowsInsertedCount = rowsInserted.size
                }
                Utils.d(TAG, ">>>>>>> check")
            }

            // The callback gets 0 when neither branch inserted anything. This includes the case
            // where existing rows were found but no new customer qualified.
            response.onSuccess(rowsInsertedCount)

        }.start()
    }

    fun refreshPurchaseItems(selectedDate: Date, status: Int, milkTime: Int, response: ResponseListener<Int>){
        Utils.d(TAG, ">>>>>>>> refreshPurchaseItems: status, milkTime = $status, $milkTime ")
        Thread{
            // This is the supplier and purchase-table twin of refreshSaleItems. It has the same
            // two branches, the same quantity choice per milkTime and the same inserted-count
            // result.
            val dateStr = Utils.convertDateToDateOnlyStr(selectedDate)!!
            val supplierIdsInPurchaseEntity = appDatabase?.purchaseDao()?.getSupplierIds(milkTime, dateStr)!!

            var rowsInsertedCount = 0
            if(supplierIdsInPurchaseEntity.size>0){
                // Entries already exist for this milk time: add entries only for newly added suppliers
                val timeStamp = Utils.convertDateToTimeStampStrWithStartTimeOfTheDay(selectedDate)!!
                // Only suppliers of this milk time or of both (2) get a row.
                val newSupplierIds = appDatabase?.personDao()?.getNewSupplierIds(timeStamp, supplierIdsInPurchaseEntity)!!
                if (newSupplierIds.isNotEmpty()){
                    val purchaseEntities = ArrayList<PurchaseEntity>()
                    // A new supplier gets a row only when its milkTime equals the one being
                    // refreshed or is 2. Suppliers already present keep their rows unchanged.
                    for (supplier in newSupplierIds.filter { it.milkTime == milkTime || it.milkTime == 2 }){
                        val milkQty = when (milkTime) {
                            0 -> supplier.morningQty
                            1 -> supplier.eveningQty
                            else -> 0.0f
                        }

                        val entity = PurchaseEntity(0, supplier.id, milkTime, milkQty, selectedDate)
                        purchaseEntities.add(entity)
                    }
                    val rowsInserted = appDatabase?.purchaseDao()?.insertAll(purchaseEntities)!!
                    rowsInsertedCount = rowsInserted.size

                }
                Utils.d(TAG, ">>>>>>> check")
            }else{
                // No entries yet for this milk time: create them for all active suppliers
                val newSupplierIds = appDatabase?.personDao()!!.getSuppliersByMilkTime(dateStr, 1, milkTime)
                if (!newSupplierIds.isNullOrEmpty()) {
                    val purchaseEntities = ArrayList<PurchaseEntity>()
                    for (supplier in newSupplierIds) {
                        val milkQty = when (milkTime) {
                            0 -> supplier.morningQty
                            1 -> supplier.eveningQty
                            else -> 0.0f
                        }

                        val entity = PurchaseEntity(0, supplier.id, milkTime, milkQty, selectedDate)
                        purchaseEntities.add(entity)
                    }
                    val rowsInserted = appDatabase?.purchaseDao()?.insertAll(purchaseEntities)!!
                    rowsInsertedCount = rowsInserted.size
                }
            }

            // The callback reports how many purchase rows were added, which is 0 when no supplier
            // needed one.
            response.onSuccess(rowsInsertedCount)

        }.start()
    }

    // Person Table Code END ------------------------------------------------------


    // Purchase Table Code BEGIN ------------------------------------------------------

    fun makePurchasesJsonFile():JSONObject{
        // This has the same export shape as makePersonJsonFile, but the table-name key comes from
        // Constants.KEY_TABEL_NAME. It also runs on the caller's thread.
        Utils.d(TAG, ">>>>>>>> makePurchasesJsonFile: ")

        val jsonObj = JSONObject()
        val purchaseEntityList = appDatabase?.purchaseDao()?.getAll()
        if(purchaseEntityList!=null){
            jsonObj.put(Constants.KEY_TABEL_NAME, Constants.TABLE_NAME_Purchases)
            val jsonArr = JSONArray()
            for (sp in purchaseEntityList){
                val gson = Gson()
                val json = gson.toJson(sp)
                jsonArr.put(JSONObject(json))
            }
            jsonObj.put("values", jsonArr)
        }
        return jsonObj;
    }

    fun insertPurchase(purchase: PurchaseEntity, response: ResponseListener<Long>?) {
        Utils.d(TAG, ">>>>>>>>> insertPurchase")
        Thread {
            // The callback gets the DAO's returned id for the new purchase row, or null when
            // appDatabase is null.
            val id = appDatabase?.purchaseDao()?.insert(purchase)
            response?.onSuccess(id)
        }.start()
    }

    fun updatePurchase(purchase: PurchaseEntity, response: ResponseListener<Int>?) {
        Utils.d(TAG, ">>>>>>>>> insertPurchase")
        Thread {
            // The callback receives the DAO's update result for the whole purchase entity.
            val rowsUpdated = appDatabase?.purchaseDao()?.update(purchase)
            response?.onSuccess(rowsUpdated)
        }.start()
    }

    fun deletePurchaseEntry(purchaseId: Int, response: ResponseListener<Int>?) {
        Utils.d(TAG, ">>>>>>>>> deletePurchaseEntry")
        Thread {
            // This single-id overload always reports a fixed 1, whatever the DAO actually removed.
            appDatabase?.purchaseDao()?.deleteByEntryId(purchaseId)
            response?.onSuccess(1)
        }.start()
    }

    fun insertBatchOfPurchaseItems(purchaseItems: List<PurchaseEntity>, response: ResponseListener<in List<Long>>?) {
        Utils.d(TAG, ">>>>>>>>> insertBatchOfPurchaseItems")
        Thread {
            // The whole batch goes through one DAO call. The callback receives the DAO's list of
            // ids, or null when appDatabase is null.
            val idList = appDatabase?.purchaseDao()?.insertAll(purchaseItems)
            response?.onSuccess(idList)
        }.start()
    }

    fun insertBatchOfSaleItems(saleItems: List<SaleEntity>, response: ResponseListener<in List<Long>>?) {
        Utils.d(TAG, ">>>>>>>>> insertBatchOfSaleItems")
        Thread {
            // This is the sale-table twin of insertBatchOfPurchaseItems, with one DAO call and the
            // returned id list passed on.
            val idList = appDatabase?.saleDao()?.insertAll(saleItems)
            response?.onSuccess(idList)
        }.start()
    }


    fun getAllPurchase(response: ResponseListener<List<PurchaseEntity>>?) {
        Utils.d(TAG, ">>>>>>>>> getAllPurchase")
        Thread {
            // This loads every purchase row, with no date or person filter.
            val purchaseEntityList = appDatabase?.purchaseDao()?.getAll()
            response?.onSuccess(purchaseEntityList)
        }.start()
    }

    fun getPurchaseDetailList(date: Date, milkTime: Int, response: ResponseListener<List<PurchaseDetail>?>?) {
        Utils.d(TAG, ">>>>>>>>> getPurchaseDetailList")
        Thread {
            // The range covers the whole selected day, from its start timestamp to its end
            // timestamp.
            val timeStamp = Utils.convertDateToTimeStampStrWithStartTimeOfTheDay(date)!!
            val endTimeStamp = Utils.convertDateToTimeStampStrWithEndTimeOfTheDay(date)!!
            // The DAO filters by milkTime together with the two day bounds built above. The result
            // list is passed on as it is, including null.
            val purchaseEntityList = appDatabase?.purchaseDao()?.getPurchaseDetailList(milkTime, timeStamp, endTimeStamp)
            response?.onSuccess(purchaseEntityList)
        }.start()
    }

    fun getSaleDetailList(date: Date, milkTime: Int, response: ResponseListener<in List<SaleDetail>>?) {
        Utils.d(TAG, ">>>>>>>>> getSaleDetailList")
        Thread {
            // The range covers the whole selected day. endTimeStamp holds the end-of-day timestamp.
            val timeStamp = Utils.convertDateToTimeStampStrWithStartTimeOfTheDay(date)!!
            val endTimeStamp = Utils.convertDateToTimeStampStrWithEndTimeOfTheDay(date)!!
            // This is the sale-side counterpart of getPurchaseDetailList, using the same whole-day
            // bounds and milkTime filter.
            val saleEntityList = appDatabase?.saleDao()?.getSaleDetailList(milkTime, timeStamp, endTimeStamp)
            response?.onSuccess(saleEntityList)
        }.start()
    }

    fun updatePurchaseMilkQtyInPurchasesTable(purchaseId: Int, milkQty: Float, response: ResponseListener<Int>?) {
        Utils.d(TAG, ">>>>>>>>> updatePurchaseMilkQtyInPurchasesTable")
        Thread {
            // Only the quantity of the one purchase row with this id changes. The callback gets
            // the DAO's return value.
            val updatePurchases = appDatabase?.purchaseDao()?.updateMilkQty(purchaseId, milkQty)
            response?.onSuccess(updatePurchases)
        }.start()
    }

    fun updateSaleMilkQtyInSalesTable(saleId: Int, milkQty: Float, response: ResponseListener<Int>?) {
        Utils.d(TAG, ">>>>>>>>> updateSaleMilkQtyInSalesTable")
        Thread {
            // Only the quantity of the one sale row with this id changes, matching the purchase
            // version above.
            val updateSales = appDatabase?.saleDao()?.updateMilkQty(saleId, milkQty)
            response?.onSuccess(updateSales)
        }.start()
    }

    fun getPurchaseItemByPersonId(personId: Int, response: ResponseListener<List<PurchaseEntity?>?>?) {
        Utils.d(TAG, ">>>>>>>>> getPurchaseItemByPersonId")
        Thread {
            // This returns every purchase row for the person, across all dates.
            val purchases = appDatabase?.purchaseDao()?.getByPersonId(personId)
            response?.onSuccess(purchases)
        }.start()
    }

// Purchase Table Code END ------------------------------------------------------


    // Sale Table Code BEGIN ------------------------------------------------------
    fun makeSalesJsonFile():JSONObject{
        Utils.d(TAG, ">>>>>>>> makeSalesJsonFile: ")

        val jsonObj = JSONObject()
        // This is the sale-table export, with the same JSON shape and caller-thread behaviour as
        // the other make*JsonFile methods.
        val saleEntityList = appDatabase?.saleDao()?.getAll()
        if(saleEntityList!=null){
            jsonObj.put(Constants.KEY_TABEL_NAME, Constants.TABLE_NAME_Sales)
            val jsonArr = JSONArray()
            for (s in saleEntityList){
                val gson = Gson()
                val json = gson.toJson(s)
                jsonArr.put(JSONObject(json))
            }
            jsonObj.put("values", jsonArr)
        }
        return jsonObj;
    }

    fun insertSale(sale: SaleEntity, response: ResponseListener<Long>?) {
        Utils.d(TAG, ">>>>>>>>> insertSale")
        Thread {
            // The callback gets the DAO insert's returned id for the new sale row.
            val rowId = appDatabase?.saleDao()?.insert(sale)
            response?.onSuccess(rowId)
        }.start()
    }

    fun updateSale(sale: SaleEntity, response: ResponseListener<Int>?) {
        Utils.d(TAG, ">>>>>>>>> updateSale")
        Thread {
            // The callback receives the DAO's update result for this sale entity.
            val updatedRow = appDatabase?.saleDao()?.update(sale)
            response?.onSuccess(updatedRow)
        }.start()
    }

    fun deleteSaleEntry(saleId: Int, response: ResponseListener<Int>?) {
        Utils.d(TAG, ">>>>>>>>> updateSale")
        Thread {
            // This single-id overload reports a fixed 1 after the delete, whatever the DAO
            // removed.
            appDatabase?.saleDao()?.deleteByEntryId(saleId)
            response?.onSuccess(1)
        }.start()
    }

    fun getAllSale(response: ResponseListener<List<SaleEntity?>?>?) {
        Utils.d(TAG, ">>>>>>>>> getAllSale")
        Thread {
            val sales = appDatabase?.saleDao()?.getAll()
            response?.onSuccess(sales)
        }.start()
    }

    fun getSaleItemsByPersonId(personId: Int, response: ResponseListener<List<SaleEntity?>?>?) {
        Utils.d(TAG, ">>>>>>>>> getSaleItemByPersonId")
        Thread {
            // This returns every sale row for the person, with no date range.
            val sales = appDatabase?.saleDao()?.getByPersonId(personId)
            response?.onSuccess(sales)
        }.start()
    }

    fun getMilkSaleDetailByPersonId(startDateOfMonthStr: String, endDateOfMonthStr: String, personId: Int, response: ResponseListener<ArrayList<CustomMilkDetail>?>?) {
        Utils.d(TAG, ">>>>>>>>> getMilkSaleDetailByPersonId")
        Thread {
            // The first day becomes a start-of-day timestamp and the last day an end-of-day
            // timestamp, so the whole last day is included. Only the start conversion is forced
            // non-null with !!.
            val timeStamp1OfTheStartDateDay = Utils.convertDateToTimeStampStrWithStartTimeOfTheDay(startDateOfMonthStr)!!
            val timeStamp2OfTheEndDateDay = Utils.convertDateToTimeStampStrWithEndTimeOfTheDay(endDateOfMonthStr)
            val milkDetails = appDatabase?.saleDao()?.getMilkDetailByPersonId(personId, timeStamp1OfTheStartDateDay, timeStamp2OfTheEndDateDay)

            val milkDetailsList = ArrayList<CustomMilkDetail>()

            // Skip a row when the previous row's second entry is this row's first entry
            milkDetails?.forEachIndexed { index, milkDetail ->
                if (index > 0) {
                    // Example: row A has p1Id 10 and p2Id 11, and the next row B has p1Id 11. B is
                    // dropped because A already carries entry 11. A following row C with p1Id 12
                    // is kept. The check always compares with the previous input row, even when
                    // that row was itself dropped.
                    val customMilkDetail = milkDetails[index-1]
                    if(customMilkDetail.p2Id == null || customMilkDetail.p2Id != milkDetail.p1Id) {
                        milkDetailsList.add(milkDetail)
                    }
                }else{
                    // The first row has no predecessor, so it is always kept.
                    milkDetailsList.add(milkDetail)
                }
            }

            Utils.d(TAG, ">>>>>>> check")
            response?.onSuccess(milkDetailsList)
        }.start()
    }

    fun getCustomMilkDetailEntitySaleDetailByPersonId(startDateOfMonthStr: String, endDateOfMonthStr: String, personId: Int, response: ResponseListener<in ArrayList<CustomMilkDetailEntity>>?) {
        Utils.d(TAG, ">>>>>>>>> getMilkSaleDetailByPersonId")
        Thread {
            // This uses the same start and end conversion as getMilkSaleDetailByPersonId, but the
            // DAO rows are passed on without the de-duplication pass.
            val timeStamp1OfTheStartDateDay = Utils.convertDateToTimeStampStrWithStartTimeOfTheDay(startDateOfMonthStr)!!
            val timeStamp2OfTheEndDateDay = Utils.convertDateToTimeStampStrWithEndTimeOfTheDay(endDateOfMonthStr)

            val customMilkDetailEntityList = appDatabase?.saleDao()?.getCustomMilkEntityDetailByPersonId(personId, timeStamp1OfTheStartDateDay, timeStamp2OfTheEndDateDay)
            Utils.d(TAG, ">>>>>>> check")
            response?.onSuccess((customMilkDetailEntityList ?: emptyList()) as ArrayList<CustomMilkDetailEntity>)
        }.start()
    }

    fun getMilkSaleTotalMilkQtyByPersonId(startDateOfMonthStr: String, endDateOfMonthStr: String, personId: Int, response: ResponseListener<Double?>?) {
        Utils.d(TAG, ">>>>>>>>> getMilkSaleTotalMilkQtyByPersonId")
        Thread {
            // A space separates date and time, as in the calculation methods below.
            val startDateWithStartTimeOfTheDay = startDateOfMonthStr + " " + Constants.START_TIME_OF_DAY
            val endDateWithEndTimeOfTheDay = endDateOfMonthStr + " " + Constants.END_TIME_OF_DAY
            // These bounds are plain date plus time strings built from Constants, not the Utils
            // timestamp strings used by the detail queries. The DAO receives them as they are.
            val totalMilkQtyByPersonByMonth = appDatabase?.saleDao()?.getTotalMilkQtyByPersonId(personId, startDateWithStartTimeOfTheDay, endDateWithEndTimeOfTheDay)
            response?.onSuccess(totalMilkQtyByPersonByMonth)
        }.start()
    }

    fun getCustomMilkSaleDetailCalculationByPersonId(billingMonth: Int, personId: Int, startDateOfMonthStr: String, endDateOfMonthStr: String, response: ResponseListener<in CustomMilkDetailCalculation>?) {
        Utils.d(TAG, ">>>>>>>>> getCustomMilkPurchaseDetailCalculationByPersonId")
        Thread {
            val startDateWithStartTimeOfTheDay = startDateOfMonthStr + " " + Constants.START_TIME_OF_DAY
            val endDateWithEndTimeOfTheDay = endDateOfMonthStr + " " + Constants.END_TIME_OF_DAY

            // This derives a customer's bill from three reads: the quantity sold in the range, the
            // person's stored milkRate, and the cash recorded under billingMonth. Example: 30.0 at
            // rate 50.0 gives totalBill 1500.0. With 1000.0 received, remainingOrAdvance is 500.0;
            // with 1800.0 received, it is -300.0, because more was received than billed.
            val customeMilkDetailCalc = CustomMilkDetailCalculation()

            val totalMilkQty = appDatabase?.saleDao()?.getTotalMilkQtyByPersonId(personId, startDateWithStartTimeOfTheDay, endDateWithEndTimeOfTheDay)
            // Each of the three reads is forced with !!. If any of them returns null, the thread
            // throws before the callback and the caller hears nothing.
            customeMilkDetailCalc.totalMilkQty = totalMilkQty!!

            // The rate is read from the person row at call time and applied to the whole range, so
            // a rate change affects every entry already in it.
            val milkRate = appDatabase?.personDao()?.getById(personId)?.milkRate
            customeMilkDetailCalc.milkRate = milkRate!!.toDouble()
            customeMilkDetailCalc.totalBill = customeMilkDetailCalc.totalMilkQty * customeMilkDetailCalc.milkRate


            // Payments are matched by billingMonth, not by the date strings, so the caller must
            // pass a billingMonth and a date range that describe the same period.
            val receivedAmount = appDatabase?.paymentDao()?.getTotalCashByBillingMonth(personId, billingMonth)
            customeMilkDetailCalc.receivedAmount = receivedAmount!!

            customeMilkDetailCalc.remainingOrAdvance = customeMilkDetailCalc.totalBill - customeMilkDetailCalc.receivedAmount

            response?.onSuccess(customeMilkDetailCalc)
        }.start()
    }

    fun makePurchaseEntryTrackingJsonFile():JSONObject{
        Utils.d(TAG, ">>>>>>>> makePurchaseEntryTrackingJsonFile: ")

        val jsonObj = JSONObject()
        // This exports the purchase entry-tracking table, running on the caller's thread like the
        // other exports.
        val purchaseEntryTrackingEntities = appDatabase?.purchaseEntryTrackingDao()?.getAll()
        if(purchaseEntryTrackingEntities!=null){
            jsonObj.put(Constants.KEY_TABEL_NAME, Constants.TABLE_NAME_PurchaseEntryTracking)
            val jsonArr = JSONArray()
            for (spet in purchaseEntryTrackingEntities){
                val gson = Gson()
                val json = gson.toJson(spet)
                jsonArr.put(JSONObject(json))
            }
            jsonObj.put("values", jsonArr)
        }
        return jsonObj;
    }

    fun insertPurchaseEntryTracking(purchaseEntryTrackingEntity: PurchaseEntryTrackingEntity, response: ResponseListener<in Long>) {
        Utils.d(TAG, ">>>>>>>>> insertPurchaseEntryTracking")
        Thread {
            // The callback receives the tracking row's inserted id, or null when appDatabase is
            // null.
            val rowId = appDatabase?.purchaseEntryTrackingDao()?.insert(purchaseEntryTrackingEntity)
            response.onSuccess(rowId)
        }.start()
    }

    fun getPurchaseEntryTrackByMilkTimeAndDate(milkTime: Int, date: Date, response: ResponseListener<in List<PurchaseEntryTrackingEntity>>?){
        Utils.d(TAG, ">>>>>>>>> getPurcheEntryTrackByMilkTimeAndDate -> milkTime = $milkTime")
        Thread{
            val startDateWithStartTimeOfTheDay = Utils.convertDateToTimeStampStrWithStartTimeOfTheDay(date)!!
            val endDateWithEndTimeOfTheDay = Utils.convertDateToTimeStampStrWithEndTimeOfTheDay(date)!!

            // This returns tracking rows for one milk time whose dates fall within the selected
            // day, from its start-of-day bound to its end-of-day bound.
            val purchaseEntryTracks = appDatabase?.purchaseEntryTrackingDao()?.getByMilkTimeAndDate(milkTime, startDateWithStartTimeOfTheDay, endDateWithEndTimeOfTheDay)
            response?.onSuccess(purchaseEntryTracks)
        }.start()
    }

    fun getMilkPurchaseDetailByPersonId(startDateOfMonthStr: String, endDateOfMonthStr: String, personId: Int, response: ResponseListener<ArrayList<CustomMilkDetail>?>?) {
        Utils.d(TAG, ">>>>>>>>> getMilkPurchaseDetailByPersonId")
        Thread {
            val timeStamp1OfTheStartDateDay = Utils.convertDateToTimeStampStrWithStartTimeOfTheDay(startDateOfMonthStr)
            val timeStamp2OfTheEndDateDay = Utils.convertDateToTimeStampStrWithEndTimeOfTheDay(endDateOfMonthStr)

            // This query uses the same range rules as the sale version. Here neither converted
            // timestamp is forced with !!, so a null conversion reaches the DAO unchanged.
            val milkDetails = appDatabase?.purchaseDao()?.getMilkDetailByPersonId(personId, timeStamp1OfTheStartDateDay, timeStamp2OfTheEndDateDay)
            Utils.d(TAG, ">>>>> check")
            val milkDetailsList = ArrayList<CustomMilkDetail>()

            // Skip a row when the previous row's second entry is this row's first entry
            milkDetails?.forEachIndexed { index, milkDetail ->
                if (index > 0) {
                    // This applies the same previous-row check as getMilkSaleDetailByPersonId,
                    // dropping a row whose p1Id equals the previous row's p2Id.
                    val customMilkDetail = milkDetails[index-1]
                    if(customMilkDetail.p2Id == null || customMilkDetail.p2Id != milkDetail.p1Id) {
                        milkDetailsList.add(milkDetail)
                    }
                }else{
                    milkDetailsList.add(milkDetail)
                }
            }
            Utils.d(TAG, ">>>>>>> check")
            response?.onSuccess(milkDetailsList)
        }.start()
    }

    fun getCustomMilkDetailEntityPurchaseDetailByPersonId(startDateOfMonthStr: String, endDateOfMonthStr: String, personId: Int, response: ResponseListener<in ArrayList<CustomMilkDetailEntity>>?) {
        Utils.d(TAG, ">>>>>>>>> getCustomMilkDetailEntityPurchaseDetailByPersonId")
        Thread {
            val timeStamp1OfTheStartDateDay = Utils.convertDateToTimeStampStrWithStartTimeOfTheDay(startDateOfMonthStr)
            val timeStamp2OfTheEndDateDay = Utils.convertDateToTimeStampStrWithEndTimeOfTheDay(endDateOfMonthStr)

            // The DAO rows for the purchase table are passed through without de-duplication, over
            // the same converted range.
            val purchaseEntityList = appDatabase?.purchaseDao()?.getCustomMilkDetailEntityByPersonId(personId, timeStamp1OfTheStartDateDay, timeStamp2OfTheEndDateDay)
            response?.onSuccess((purchaseEntityList ?: emptyList()) as ArrayList<CustomMilkDetailEntity>)
        }.start()
    }

    fun getMilkPurchaseTotalMilkQtyByPersonId(startDateOfMonthStr: String, endDateOfMonthStr: String, personId: Int, response: ResponseListener<Double?>?) {
        Utils.d(TAG, ">>>>>>>>> getMilkPurchaseTotalMilkQtyByPersonId")
        Thread {
            // A space separates date and time, the same as in the sale total.
            val startDateWithStartTimeOfTheDay = startDateOfMonthStr + " " + Constants.START_TIME_OF_DAY
            val endDateWithEndTimeOfTheDay = endDateOfMonthStr + " " + Constants.END_TIME_OF_DAY
            // The purchase-table total over the same kind of date plus time bounds is passed to
            // the callback unchanged, null included.
            val totalMilkQtyByPersonByMonth = appDatabase?.purchaseDao()?.getTotalMilkQtyByPersonId(personId, startDateWithStartTimeOfTheDay, endDateWithEndTimeOfTheDay)
            response?.onSuccess(totalMilkQtyByPersonByMonth)
        }.start()
    }


    fun getCustomMilkPurchaseDetailCalculationByPersonId(billingMonth: Int, personId: Int, startDateOfMonthStr: String, endDateOfMonthStr: String, response: ResponseListener<in CustomMilkDetailCalculation>?) {
        Utils.d(TAG, ">>>>>>>>> getCustomMilkPurchaseDetailCalculationByPersonId")
        Thread {
            val startDateWithStartTimeOfTheDay = startDateOfMonthStr + " " + Constants.START_TIME_OF_DAY
            val endDateWithEndTimeOfTheDay = endDateOfMonthStr + " " + Constants.END_TIME_OF_DAY

            // This uses the same arithmetic as getCustomMilkSaleDetailCalculationByPersonId, but
            // the quantity total comes from the purchase table. The rate still comes from the
            // person row, and the received cash comes from payments under billingMonth.
            val customeMilkDetailCalc = CustomMilkDetailCalculation()

            val totalMilkQty = appDatabase?.purchaseDao()?.getTotalMilkQtyByPersonId(personId, startDateWithStartTimeOfTheDay, endDateWithEndTimeOfTheDay)
            // A null total, rate or payment sum throws through !! on the worker thread before any
            // callback.
            customeMilkDetailCalc.totalMilkQty = totalMilkQty!!

            val milkRate = appDatabase?.personDao()?.getById(personId)?.milkRate
            customeMilkDetailCalc.milkRate = milkRate!!.toDouble()
            customeMilkDetailCalc.totalBill = customeMilkDetailCalc.totalMilkQty * customeMilkDetailCalc.milkRate


            val receivedAmount = appDatabase?.paymentDao()?.getTotalCashByBillingMonth(personId, billingMonth)
            customeMilkDetailCalc.receivedAmount = receivedAmount!!

            customeMilkDetailCalc.remainingOrAdvance = customeMilkDetailCalc.totalBill - customeMilkDetailCalc.receivedAmount

            response?.onSuccess(customeMilkDetailCalc)
        }.start()
    }

// Sale Table Code END ------------------------------------------------------

    // SaleEntryTracking Table Code BEGIN ------------------------------------------------------
    fun makeSaleEntryTrackingJsonFile():JSONObject{
        Utils.d(TAG, ">>>>>>>> makeSaleEntryTrackingJsonFile: ")


        val jsonObj = JSONObject()
        // This exports the sale entry-tracking table with the same JSON shape. It returns an empty
        // JSONObject when the DAO yields null.
        val saleEntryTrackingEntities = appDatabase?.saleEntryTrackingDao()?.getAll()
        if(saleEntryTrackingEntities!=null){
            jsonObj.put(Constants.KEY_TABEL_NAME, Constants.TABLE_NAME_SaleEntryTracking)
            val jsonArr = JSONArray()
            for (set in saleEntryTrackingEntities){
                val gson = Gson()
                val json = gson.toJson(set)
                jsonArr.put(JSONObject(json))
            }
            jsonObj.put("values", jsonArr)
        }
        return jsonObj;
    }

    fun insertSaleEntryTracking(saleEntryTrackingEntity: SaleEntryTrackingEntity, response: ResponseListener<Long>) {
        Utils.d(TAG, ">>>>>>>>> insertSaleEntryTracking")
        Thread {
            // The callback receives the inserted tracking row id, or null when appDatabase is
            // null.
            val rowId = appDatabase?.saleEntryTrackingDao()?.insert(saleEntryTrackingEntity)
            response.onSuccess(rowId)
        }.start()
    }

    fun getSaleEntryTrackByMilkTimeAndDate(milkTime: Int, date: Date, response: ResponseListener<in List<SaleEntryTrackingEntity>>?){
        Utils.d(TAG, ">>>>>>>>> getSaleEntryTrackByMilkTimeAndDate -> milkTime = $milkTime")
        Thread{
            val startDateWithStartTimeOfTheDay = Utils.convertDateToTimeStampStrWithStartTimeOfTheDay(date)!!
            val endDateWithEndTimeOfTheDay = Utils.convertDateToTimeStampStrWithEndTimeOfTheDay(date)!!

            // This returns sale tracking rows for one milk time within the selected day, matching
            // the purchase-side lookup.
            val saleEntryTracks = appDatabase?.saleEntryTrackingDao()?.getByMilkTimeAndDate(milkTime, startDateWithStartTimeOfTheDay, endDateWithEndTimeOfTheDay)
            response?.onSuccess(saleEntryTracks)
        }.start()
    }

// SaleEntryTracking Table Code END ------------------------------------------------------

    // Payment Table Code BEGIN ------------------------------------------------------

    fun makePaymentJsonFile():JSONObject{
        Utils.d(TAG, ">>>>>>>> makePaymentJsonFile: ")

        val jsonObj = JSONObject()
        // This is the payment-table export, running synchronously like the other make*JsonFile
        // methods.
        val paymentEntityList = appDatabase?.paymentDao()?.getAll()
        if(paymentEntityList!=null){
            jsonObj.put(Constants.KEY_TABEL_NAME, Constants.TABLE_NAME_PAYMENTS)
            val jsonArr = JSONArray()
            for (p in paymentEntityList){
                val gson = Gson()
                val json = gson.toJson(p)
                jsonArr.put(JSONObject(json))
            }
            jsonObj.put("values", jsonArr)
        }
        return jsonObj;
    }

    fun insertPaymentTransaction(paymentEntity: PaymentEntity, response: ResponseListener<Long>) {
        Utils.d(TAG, ">>>>>>>>> insertPaymentTransaction")
        Thread {
            // The callback gets the new payment row's id from the DAO.
            val rowId = appDatabase?.paymentDao()?.insert(paymentEntity)
            response.onSuccess(rowId)
        }.start()
    }

    fun updatePaymentTransaction(paymentEntity: PaymentEntity, response: ResponseListener<Int>) {
        Utils.d(TAG, ">>>>>>>>> updatePaymentTransaction")
        Thread {
            // The callback receives the DAO's update result for this payment.
            val updatedRow = appDatabase?.paymentDao()?.update(paymentEntity)
            response.onSuccess(updatedRow)
        }.start()
    }

    fun deletePaymentTransaction(paymentEntity: PaymentEntity, response: ResponseListener<Int>) {
        Utils.d(TAG, ">>>>>>>>> deletePaymentTransaction")
        Thread {
            val deletedRow = appDatabase?.paymentDao()?.deletePayment(paymentEntity)
            // The !! throws if appDatabase is null or the DAO returns null. Otherwise the DAO's
            // delete result is passed on.
            response.onSuccess(deletedRow!!)
        }.start()
    }

    fun getPaymentListByPersonIdAndDateRange(personId: Int, billingMonth: Int, startDateStr: String, endDateStr: String, response: ResponseListener<in List<PaymentEntity>>) {
        Utils.d(TAG, ">>>>>>>>> getPaymentListByPersonIdAndDateRange")
        Thread {
            // Payments are selected by personId and billingMonth only.
            val paymentEntities = appDatabase?.paymentDao()?.getPaymentListByPersonIdAndDateRange(personId, billingMonth)
            response.onSuccess(paymentEntities)
        }.start()
    }

    fun getPaymentSaleSummaryInfo(personId: Int, billingMonth: Int, personType: Int, milkRate: Float, startDateStr: String, endDateStr: String, response: ResponseListener<in PaymentSummaryInfo>) {
        Utils.d(TAG, ">>>>>>>>> getPaymentSaleSummaryInfo")
        Thread {
            // This builds one summary for either kind of person. personType 0 reads the sale
            // total, and any other type reads the purchase total. The bill uses the milkRate
            // argument, not the stored person rate. Example: 40.0 at rate 25.0 gives thisMonthBill
            // 1000.0, and 600.0 received leaves remainingPayment 400.0.
            val paymentSummaryInfo = PaymentSummaryInfo()

            val startDateWithStartTimeOfTheDay = startDateStr + " " + Constants.START_TIME_OF_DAY
            val endDateWithEndTimeOfTheDay = endDateStr + " " + Constants.END_TIME_OF_DAY

            val totalMilkQty = if (personType == 0)
                appDatabase?.saleDao()?.getTotalMilkQtyByPersonId(personId, startDateWithStartTimeOfTheDay, endDateWithEndTimeOfTheDay)
            else
                appDatabase?.purchaseDao()?.getTotalMilkQtyByPersonId(personId, startDateWithStartTimeOfTheDay, endDateWithEndTimeOfTheDay)

            // A null quantity total throws here, and so does a null payment sum below. In either
            // case the callback is not reached.
            paymentSummaryInfo.totalMilkQty = totalMilkQty!!

            paymentSummaryInfo.thisMonthBill = paymentSummaryInfo.totalMilkQty * milkRate

            val totalCashByBillingMonth = appDatabase?.paymentDao()?.getTotalCashByBillingMonth(personId, billingMonth)

            paymentSummaryInfo.totalCashRecievedInThisMonth = totalCashByBillingMonth!!

            // A negative remainingPayment means the cash received under billingMonth is more than
            // this month's bill.
            paymentSummaryInfo.remainingPayment = paymentSummaryInfo.thisMonthBill - paymentSummaryInfo.totalCashRecievedInThisMonth

            response.onSuccess(paymentSummaryInfo)
        }.start()
    }


// Payment Table Code END ------------------------------------------------------


    fun getPurchaseSummary(startDate: String, endDate: String, response: ResponseListener<List<Summary?>?>?) {
        Utils.d(TAG, ">>>>>>>>> getPurchaseSummary ")
        Thread {
            val startDateWithStartTimeOfTheDay = startDate +  " " + Constants.START_TIME_OF_DAY
            val endDateWithEndTimeOfTheDay = endDate + " " + Constants.END_TIME_OF_DAY
            // The purchase summary rows for the range are passed through unchanged, null included.
            val summary = appDatabase?.summaryDao()?.getPurchaseSummary(startDateWithStartTimeOfTheDay, endDateWithEndTimeOfTheDay)
            response?.onSuccess(summary)
        }.start()
    }

    fun getSaleSummary(startDate: String, endDate: String, response: ResponseListener<List<Summary?>?>?) {
        Utils.d(TAG, ">>>>>>>>> getSaleSummary ")
        Thread {
            val startDateWithStartTimeOfTheDay = startDate + " " + Constants.START_TIME_OF_DAY
            val endDateWithEndTimeOfTheDay = endDate + " " + Constants.END_TIME_OF_DAY
            // This is the sale-side counterpart of getPurchaseSummary, using the same range
            // bounds.
            val summary = appDatabase?.summaryDao()?.getSaleSummary(startDateWithStartTimeOfTheDay, endDateWithEndTimeOfTheDay)
            response?.onSuccess(summary)
        }.start()
    }

    fun getAllSummary(startDate: String, endDate: String, response: ResponseListener<in ArrayList<Summary>>?) {
        Utils.d(TAG, ">>>>>>>>> getAllSummary ")
        Thread {
            val startDateWithStartTimeOfTheDay = startDate + " " + Constants.START_TIME_OF_DAY
            val endDateWithEndTimeOfTheDay = endDate + " " + Constants.END_TIME_OF_DAY
            Utils.d(TAG, ">>>>>>>>> getAllSummary -> startDateWithStartTimeOfTheDay = $startDateWithStartTimeOfTheDay ")
            Utils.d(TAG, ">>>>>>>>> getAllSummary -> endDateWithEndTimeOfTheDay = $endDateWithEndTimeOfTheDay ")
            // The result list holds all purchase summary rows first, followed by all sale summary
            // rows. If either DAO list is null, the !! throws before the callback.
            val combinedSummaryList = ArrayList<Summary>()
            val purchaseSummaryList = appDatabase?.summaryDao()?.getPurchaseSummary(startDateWithStartTimeOfTheDay, endDateWithEndTimeOfTheDay)
            combinedSummaryList.addAll(purchaseSummaryList!!)
            val saleSummaryList = appDatabase?.summaryDao()?.getSaleSummary(startDateWithStartTimeOfTheDay, endDateWithEndTimeOfTheDay)
            combinedSummaryList.addAll(saleSummaryList!!)
            response?.onSuccess(combinedSummaryList)
        }.start()
    }

    fun getSummaryInfo(startDate: String, endDate: String, response: ResponseListener<in SummaryInfo>) {
        Utils.d(TAG, ">>>>>>>>> getSummaryInfo ")
        Thread {
            val startDateWithStartTimeOfTheDay = startDate + " " + Constants.START_TIME_OF_DAY
            val endDateWithEndTimeOfTheDay = endDate + " " + Constants.END_TIME_OF_DAY
            // Only the two overall quantity totals are filled in. Each is forced with !!, so a
            // null total ends the thread without calling onSuccess.
            val summaryInfo = SummaryInfo()
            val totalMilkPurchaseQty = appDatabase?.summaryDao()?.getTotalMilkPurchaseQty(startDateWithStartTimeOfTheDay, endDateWithEndTimeOfTheDay)
            summaryInfo.totalMilkPurchaseQty = totalMilkPurchaseQty!!
            val totalMilkSaleQty = appDatabase?.summaryDao()?.getTotalMilkSaleQty(startDateWithStartTimeOfTheDay, endDateWithEndTimeOfTheDay)
            summaryInfo.totalMilkSaleQty = totalMilkSaleQty!!
            response.onSuccess(summaryInfo)
        }.start()
    }


}
