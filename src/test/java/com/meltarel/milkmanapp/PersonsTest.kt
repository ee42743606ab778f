/*
 * Tests the persons screens through AppLauncher, and the rules beneath them directly through
 * DbUtil and the Room DAOs. Two helpers bridge the threading: off runs a DAO call on its own
 * thread and joins it, and await blocks on a DbUtil listener for up to five seconds. add stores a
 * person through DbUtil, so the list, detail and delete tests can start from stored rows without
 * typing. Type 0 stands for customers and 1 for suppliers, as the list filters show.
 */
package com.meltarel.milkmanapp

import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.db.Entities.PaymentEntity
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.db.Entities.PurchaseEntity
import com.meltarel.milkmanapp.db.Entities.SaleEntity
import com.meltarel.milkmanapp.fragments.PersonsManagementRecyclerViewAdapter
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The persons jobs (add, pick from contacts, list/filter/search/reorder, view/edit, delete) and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class PersonsTest {

    private val app = AppLauncher()
    /**
     * A getter, so DbUtil.dbUtil is read at each use rather than once at construction.
     */
    private val dbUtil get() = DbUtil.dbUtil!!

    /** Room refuses the main thread, which is the test's. */
    private fun <T> off(block: () -> T): T {
        // join waits for the call to finish, and the thread's write to result is visible after
        // join returns.
        var result: T? = null
        Thread { result = block() }.apply { start(); join() }
        // The cast is unchecked because result is nullable.
        @Suppress("UNCHECKED_CAST") return result as T
    }

    /** A DbUtil call, waited for as the screens' listeners are. */
    private fun <T> await(call: (ResponseListener<T>) -> Unit): T {
        // The wait fails after five seconds. Errors are not reported, so a failing call shows up
        // as that failed wait.
        val done = CountDownLatch(1)
        var result: T? = null
        call(object : ResponseListener<T> {
            override fun onSuccess(t: T) { result = t; done.countDown() }
            override fun onError(e: ErrorInfo) {}
        })
        assertTrue(done.await(5, TimeUnit.SECONDS))
        @Suppress("UNCHECKED_CAST") return result as T
    }

    /**
     * All stored persons, read straight from the DAO.
     */
    private fun persons() = off { DbUtil.appDatabase!!.personDao().getAll() }
    /**
     * single fails unless exactly one stored person has the id.
     */
    private fun person(id: Int) = persons().single { it.id == id }

    /** Stores a person as the add screen's Save does; returns its id. */
    private fun add(name: String, type: Int = 0, phone: String = "", status: Int = 1) =
        await<Long> { dbUtil.insertPerson(PersonEntity(personType = type, name = name, phoneNo = phone, morningQty = 2f, milkRate = 100f, status = status), it) }.toInt()

    /**
     * The names the list adapter holds, in its order, whether or not they are on screen.
     */
    private fun listNames() = ((app.view("rv_persons_management") as RecyclerView).adapter as PersonsManagementRecyclerViewAdapter).mValues.map { it.name }

    @Test
    fun addCustomerFromHomeAndSupplierFromTheListStoresThemAndClearsTheForm() {
        app.start().login()
        // The customer already stored makes the new customer's sort order 2.
        add("Old", 0)
        // The date command and button1 set the start date through the date picker; the status
        // spinner is set to position 1.
        app.acts("tap btn_add_customer", "type et_name Bilal", "type et_phone_no 0311", "type et_morning_milk_qty 2",
            "type et_evening_milk_qty 1.5", "type et_milk_rate_per_kg 120", "tap img_start_date", "date 2024-03-05", "tap button1",
            "type et_city_or_village Lahore", "type et_address Street 5", "select sp_person_status 1", "tap btn_save", "show")
        assertTrue(app.screen().contains("toast: Successfully saved"))
        val bilal = persons().single { it.name == "Bilal" }
        // Spinner position 1 is stored as status 0.
        assertEquals(listOf(0, 2, 2f, 1.5f, 120f, "0311", "Lahore", "Street 5", 0),
            listOf(bilal.personType, bilal.sortOrderNo, bilal.morningQty, bilal.eveningQty, bilal.milkRate, bilal.phoneNo, bilal.cityOrVillage, bilal.address, bilal.status))
        assertEquals("05-03-2024", Utils.convertDateToUserViewStr(bilal.startDate))
        assertEquals(2, bilal.milkTime) // morning and evening
        // After save, the form is cleared for the next person.
        assertFalse(app.screen().contains("#et_name \"Bilal\""))

        // The add button on the supplier list opens the form with supplier preselected.
        app.acts("back", "tap btn_supplier_management", "tap fab_add_person")
        assertTrue(app.screen().contains("#rb_supplier \"Supplier\" [x]"))
        app.acts("type et_name Dawood", "type et_evening_milk_qty 20", "type et_milk_rate_per_kg 90", "tap btn_save", "show")
        val dawood = persons().single { it.name == "Dawood" }
        // The first supplier gets sort order 1 within its own type, and an evening quantity alone
        // gives milkTime 1.
        assertEquals(listOf(1, 1, 1), listOf(dawood.personType, dawood.sortOrderNo, dawood.milkTime))
    }

    @Test
    fun saveWithoutNameQuantityOrRateMarksTheFieldAndStoresNothing() {
        app.start().login()
        // Each save stops at the first missing field: name first, then quantity, then rate.
        app.acts("tap btn_add_supplier", "tap btn_save")
        assertTrue(app.screen().contains("#et_name error=\"Required\""))
        app.acts("type et_name Dawood", "tap btn_save")
        assertTrue(app.screen().contains("#et_morning_milk_qty error=\"Required\""))
        // An evening quantity alone satisfies the quantity rule.
        app.acts("type et_evening_milk_qty 3", "tap btn_save")
        assertTrue(app.screen().contains("#et_milk_rate_per_kg error=\"Required\""))
        assertTrue(persons().isEmpty())
    }

    @Test
    fun pickingAContactFillsNameAndPhone() {
        app.start().login()
        // Two contacts are added to the device, then the contact picker is opened.
        app.acts("tap btn_add_customer", "contact Bilal Khan 03111111111", "contact Chand 0322", "tap img_contacts")
        val pick = app.started.single()
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.type)
        // The result hands back data row 2, the second contact added; its name and phone are
        // copied into the form.
        app.act("result ${BaseActivity.REQUEST_SELECT_PHONE_NUMBER} data=content://com.android.contacts/data/2")
        assertTrue(app.screen().contains("#et_name \"Chand\""))
        assertTrue(app.screen().contains("#et_phone_no \"0322\""))
    }

    @Test
    fun listFiltersByTypeSearchesAndKeepsADraggedOrder() {
        app.start().login()
        add("Bilal", 0, "0311"); add("Chand", 0, "0322"); add("Daud", 0); add("Dawood", 1, "0333")
        app.act("tap btn_customer_management")
        // Customers only, in the order they were stored.
        assertEquals(listOf("Bilal", "Chand", "Daud"), listNames())
        app.act("tap rb_supplier")
        assertEquals(listOf("Dawood"), listNames())
        app.act("tap rb_all")
        assertEquals(4, listNames().size)
        // The search matches part of a name regardless of case, across both types while all is
        // selected.
        app.acts("type et_search_query da", "tap img_search")
        assertEquals(listOf("Daud", "Dawood"), listNames().sorted())
        app.act("tap rb_customers") // the search is re-run for customers
        assertEquals(listOf("Daud"), listNames())

        // Typing with no text clears the query. The drag moves row 2 to the top and shows the
        // confirm button; the new order is stored only on confirm.
        app.acts("type et_search_query", "tap img_search", "drag rv_persons_management 2 0")
        assertTrue(app.screen().contains("#img_confirm_changes"))
        app.acts("tap img_confirm_changes", "back", "tap btn_customer_management")
        // The order survives leaving the list and coming back.
        assertEquals(listOf("Daud", "Bilal", "Chand"), listNames())

        // a dragged row opens the ledger at its new place, and previous/next go on from there
        app.act("drag rv_persons_management 0 2") // Bilal, Chand, Daud
        (app.view("rv_persons_management") as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<View>(R.id.btn_milk_detail).performClick()
        // Next, from the first row, goes to the second row of the order shown on screen.
        app.acts("show", "tap img_next_item")
        assertTrue(app.screen().contains("#tv_title \"Milk Detail: Chand\""))

        // each visit of the list leaves with its back-stack listener
        val host = (app.activity as AppCompatActivity).supportFragmentManager.primaryNavigationFragment!!.childFragmentManager
        // mBackStackChangeListeners is a private field of the AndroidX FragmentManager, read by
        // reflection.
        val listeners = FragmentManager::class.java.getDeclaredField("mBackStackChangeListeners").apply { isAccessible = true }
        app.acts("back", "back")
        val home = (listeners.get(host) as List<*>).size
        app.acts("tap btn_customer_management", "back", "tap btn_customer_management", "back")
        // Two visits of the list must leave the count as it was on home.
        assertEquals(home, (listeners.get(host) as List<*>).size)
    }

    @Test
    fun personDetailShowsTheStoredValuesAndUpdateKeepsIdOrderAndCreation() {
        app.start().login()
        add("Bilal", 0, "0311"); val id = add("Chand", 0, "0322")
        val stored = person(id)
        // Row 1 opens the detail form of the second person.
        app.acts("tap btn_customer_management", "row rv_persons_management 1")
        val form = app.screen()
        assertTrue(form.contains("tv_title \"Customer Detail\""))
        // Quantities show as floats, and the status spinner shows Active.
        listOf("#et_id \"$id\"", "#et_name \"Chand\"", "#et_phone_no \"0322\"", "#et_morning_milk_qty \"2.0\"",
            "#et_milk_rate_per_kg \"100.0\"", "#text1 \"Active\"").forEach { assertTrue(it, form.contains(it)) }
        // The detail form offers update instead of save.
        assertFalse(form.contains("#btn_save"))

        app.acts("type et_name Chand Bibi", "type et_address Street 6", "tap btn_update", "show")
        val updated = person(id)
        // Update keeps the id, sort order 2 and the creation time.
        assertEquals(listOf("Chand Bibi", "Street 6", 2, stored.createdAt), listOf(updated.name, updated.address, updated.sortOrderNo, updated.createdAt))
        app.act("tap btn_milk_detail") // the form goes on with the update
        assertTrue(app.screen().contains("#tv_title \"Milk Detail: Chand Bibi\""))
        app.acts("back", "back")
        assertEquals(listOf("Bilal", "Chand Bibi"), listNames())
        // The list shows the stored sort order, 2 for the second person.
        assertTrue(app.screen().contains("#tv_sort_order_no \"2\""))
    }

    @Test
    fun deleteNamesTheLabelAndRemovesThePersonWithEntriesAndPayments() {
        app.start().login()
        // Two suppliers, each with a purchase; only the one to be deleted has a payment.
        val keep = add("Bilal", 1); val id = add("Dawood", 1)
        off {
            DbUtil.appDatabase!!.purchaseDao().insertAll(listOf(PurchaseEntity(personId = id, milkQty = 5f), PurchaseEntity(personId = keep, milkQty = 4f)))
            DbUtil.appDatabase!!.paymentDao().insert(PaymentEntity(personId = id, cash = 100))
        }
        app.acts("tap btn_supplier_management", "row rv_persons_management 1", "tap img_delete")
        // The confirmation names the person's type.
        assertTrue(app.screen().contains("\"Are you sure you want to delete this Supplier?\""))
        app.act("tap btn_confirm")
        assertTrue(app.screen().contains("toast: Successfully deleted"))
        assertEquals(listOf("Bilal"), listNames())
        assertEquals(listOf(keep), persons().map { it.id })
        // The kept supplier's purchase survives; the deleted one's is removed with it.
        assertEquals(listOf(keep), off { DbUtil.appDatabase!!.purchaseDao().getAll() }.map { it.personId })
        assertTrue(off { DbUtil.appDatabase!!.paymentDao().getAll() }.isEmpty())
    }

    @Test
    fun deletingACustomerRemovesTheirSalesOnly() {
        val keep = add("Bilal"); val id = add("Chand")
        off { DbUtil.appDatabase!!.saleDao().insertAll(listOf(SaleEntity(personId = id), SaleEntity(personId = keep))) }
        // deletePerson answers with a String, so the wait is typed to String.
        await<String> { dbUtil.deletePerson(person(id), it) }
        assertEquals(listOf(keep), off { DbUtil.appDatabase!!.saleDao().getAll() }.map { it.personId })
    }

    @Test
    fun sortOrderContinuesPerTypeOnInsertAndFollowsTheListOnReorder() {
        // Sort order counts per type: A and B get 1 and 2, and so do S and T, although the inserts
        // interleave.
        val ids = listOf(add("A", 0), add("S", 1), add("B", 0), add("T", 1))
        assertEquals(listOf(1, 1, 2, 2), ids.map { person(it).sortOrderNo })
        // Reversing the customers and renumbering them from 1 mimics a drag.
        val reordered = off { DbUtil.appDatabase!!.personDao().getByPersonType(0) }.reversed()
        reordered.forEachIndexed { i, p -> p.sortOrderNo = i + 1 }
        // updatePersons answers with the number of rows changed, two here.
        assertEquals(2, await<Int> { dbUtil.updatePersons(reordered, it) })
        // The customer list follows the new sort order.
        assertEquals(listOf("B", "A"), await<List<PersonEntity?>?> { dbUtil.getPersonsByType(0, it) }!!.map { it!!.name })
    }

    @Test
    fun searchFindsPartOfNamePhoneOrIdWithinTheTypeAndIncludesInactive() {
        // Chand is inactive and Bilqis is a supplier; Daud has no phone.
        add("Bilal", 0, "0311"); add("Chand", 0, "0322", status = 0); add("Bilqis", 1, "0344"); val daud = add("Daud")
        fun all(q: String) = await<List<PersonEntity?>?> { dbUtil.getAllPersons(q, it) }!!.map { it!!.name }.sorted()
        fun customers(q: String) = await<List<PersonEntity?>?> { dbUtil.getPersonsByType(q, 0, it) }!!.map { it!!.name }.sorted()
        // all ignores case and searches both types.
        assertEquals(listOf("Bilal", "Bilqis"), all("BIL"))
        assertEquals(listOf("Bilal"), customers("bil"))
        // Part of a phone number matches.
        assertEquals(listOf("Chand"), customers("322"))
        assertTrue(customers("$daud").contains("Daud")) // no phone: found by its id
        // An empty query returns everyone in scope, inactive persons included.
        assertEquals(listOf("Bilal", "Bilqis", "Chand", "Daud"), all(""))
        assertEquals(listOf("Bilal", "Chand", "Daud"), customers(""))
        // A query that matches nothing gives an empty list.
        assertTrue(all("zz").isEmpty())
    }
}
