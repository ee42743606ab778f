/*
 * Checks one person's month from two sides. One side is the screens, driven by AppLauncher
 * commands. The other is DbUtil directly: each call's result arrives on a ResponseListener, and db
 * blocks on a latch until it does. The screen tests first create a person and open today's morning
 * sheet, which gives that person one ledger entry of their morning quantity; every expected total
 * is traced from it. totals reads the five ledger fields in a fixed order: quantity, rate, bill,
 * received, remaining. Month tabs and dates come from the test's clock, so the checks do not
 * depend on the day the tests run.
 */
package com.meltarel.milkmanapp

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.db.Entities.PaymentEntity
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.db.Entities.PurchaseEntity
import com.meltarel.milkmanapp.db.Entities.SaleEntity
import com.meltarel.milkmanapp.db.POJOs.CustomMilkDetail
import com.meltarel.milkmanapp.db.POJOs.CustomMilkDetailCalculation
import com.meltarel.milkmanapp.db.POJOs.PaymentSummaryInfo
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** One person's month: milk ledger, milk entries, payments, payment statement and bill slip. */
@RunWith(RobolectricTestRunner::class)
class PersonMonthTest {

    /**
     * Each test instance gets its own launcher.
     */
    private val app = AppLauncher()
    /**
     * Read once per test instance; month is zero-based as Calendar gives it, and serves as both
     * the tab position and the billing month.
     */
    private val now: Calendar = Calendar.getInstance()
    private val month = now.get(Calendar.MONTH)

    /** Logged in, with customer Bilal (2 L at 100) and today's morning sale sheet; then the given actions. */
    private fun start(vararg then: String) {
        // The morning-sale tap creates today's sheet, which gives the person one morning entry of
        // their daily quantity. The back steps return to home before the given actions run.
        app.start().login()
        app.act("tap btn_add_customer")
        person("Bilal", "03331112222", "2", "100")
        app.acts("back", "tap btn_morning_sale", "back", *then)
    }

    /** Logged in, with supplier Sajid (10 L at 80) and today's morning purchase sheet; then the given actions. */
    private fun startWithSupplier(vararg then: String) {
        app.start().login()
        app.act("tap btn_add_supplier")
        person("Sajid", "03004445555", "10", "80")
        app.acts("back", "tap btn_morning_purchase", "back", *then)
    }

    /**
     * Fills only the fields the form requires and saves; the form stays open afterwards, so
     * several persons can be added in a row.
     */
    private fun person(name: String, phone: String, qty: String, rate: String) = app.acts("type et_name $name",
        "type et_phone_no $phone", "type et_morning_milk_qty $qty", "type et_milk_rate_per_kg $rate", "tap btn_save")

    /** A person stored as the add-person screen stores one. */
    private fun insertPerson(type: Int, name: String, qty: Float, rate: Float) = db<Long> {
        // DbUtil runs the insert and reports the new id as a Long; it is narrowed to the Int that
        // person ids use.
        DbUtil.dbUtil!!.insertPerson(PersonEntity(personType = type, name = name, morningQty = qty, milkRate = rate), it)
    }.toInt()

    private fun text(id: String) = (app.view(id) as TextView).text.toString()

    /**
     * The click is made on the row's view directly, outside the launcher's commands, so the
     * launcher's show command follows it.
     */
    private fun tapRow(list: String, position: Int) {
        (app.view(list) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        app.act("show")
    }

    /**
     * Counts the adapter's items, so rows scrolled off screen count too.
     */
    private fun rows(list: String) = (app.view(list) as RecyclerView).adapter!!.itemCount

    private fun totals() = listOf("tv_total_milk_qty", "tv_milk_rate", "tv_total_bill", "tv_received_amount",
        "tv_remaining_advance").map { text(it) }

    /**
     * Blocks up to five seconds for onSuccess. onError is ignored, so a failing call shows up as a
     * failed wait, not as its error.
     */
    private fun <T> db(call: (ResponseListener<T>) -> Unit): T {
        val done = CountDownLatch(1)
        var value: T? = null
        call(object : ResponseListener<T> {
            override fun onSuccess(t: T) { value = t; done.countDown() }
            override fun onError(e: ErrorInfo) {}
        })
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // The cast is unchecked because value is nullable; a listener that delivers null returns
        // null.
        @Suppress("UNCHECKED_CAST") return value as T
    }

    /**
     * Finds the id by name among all stored persons; the first match wins, so names must be unique
     * within a test.
     */
    private fun personId(name: String) =
        db<List<PersonEntity?>?> { DbUtil.dbUtil!!.getAllPersons(it) }!!.first { it!!.name == name }!!.id

    /**
     * This billing month's payments, limited to the dates from the month's first day to its last.
     */
    private fun payments(personId: Int) = db<List<PaymentEntity>> {
        DbUtil.dbUtil!!.getPaymentListByPersonIdAndDateRange(personId, month,
            Utils.getStartDateStrFor1stDayOfTheMonth(now), Utils.getEndDateStrForLastDayOfMonth(now), it)
    }

    /** A day of this month that is not today. */
    private fun otherDay() = if (now.get(Calendar.DAY_OF_MONTH) == 1) 2 else 1

    /**
     * %tY formats the year of now, %<tm reuses the same argument for its month, and %02d pads the
     * day: day 1 of the fifth month gives YYYY-05-01. This is the form the launcher's date command
     * takes.
     */
    private fun dateOfThisMonth(day: Int) = "%tY-%<tm-%02d".format(now, day)

    /**
     * The tab after this month's, wrapping from 11 to 0, so it is always another month with no
     * entries.
     */
    private fun otherMonthTab() = "tab tab_layout ${(month + 1) % 12}"

    @Test
    fun ledgerShowsTheMonthAndStepsThroughPersonsFromThePersonForm() {
        app.start().login()
        app.act("tap btn_add_customer")
        person("Bilal", "03331112222", "2", "100")
        // A second person makes previous and next stepping possible.
        person("Kamran", "03337778888", "4", "50")
        app.acts("back", "tap btn_morning_sale", "back", "tap btn_customer_management")
        // Opens the second row's form; its milk-detail button leads to that person's ledger.
        tapRow("rv_persons_management", 1)
        app.act("tap btn_milk_detail")
        assertEquals("Milk Detail: Kamran", text("tv_title"))
        // 4 L at 50 gives a bill of 200; nothing is received, so 200 remains.
        assertEquals(listOf("4.0", "50.0", "200.0", "0.0", "200.0"), totals())
        assertEquals(1, rows("rv_milk_detail"))
        app.act("tap img_previuos_item")
        assertEquals("Milk Detail: Bilal", text("tv_title"))
        assertEquals(listOf("2.0", "100.0", "200.0", "0.0", "200.0"), totals())
        // Another month's tab has no entries: the quantity falls to 0 and the empty view shows.
        app.acts(otherMonthTab())
        assertEquals("0.0", text("tv_total_milk_qty"))
        assertTrue(app.view("tv_empty_view").isShown)
        // Back on this month, the spinner moves to the entry before this year's index, and the
        // list is empty again.
        app.acts("tab tab_layout $month", "select sp_year ${Utils.getYearIndexForSpinner(now.get(Calendar.YEAR)) - 1}")
        assertEquals(0, rows("rv_milk_detail"))
        // After the current year is selected again, refresh reloads the list.
        app.acts("select sp_year ${Utils.getYearIndexForSpinner(now.get(Calendar.YEAR))}", "tap img_refresh")
        assertEquals(1, rows("rv_milk_detail"))
    }

    @Test
    fun milkEntryIsStoredAsManualEntryAndCounted() {
        // Confirming an empty quantity marks the field and stores nothing.
        start("tap btn_customer_management", "tap btn_milk_detail", "tap btn_milk_entry", "tap btn_confirm")
        assertEquals("Required", (app.view("et_milk_qty") as TextView).error.toString())
        app.acts("type et_milk_qty .", "tap btn_confirm") // not a number
        assertEquals("Required", (app.view("et_milk_qty") as TextView).error.toString())
        // The 3 L joins the morning entry of 2 L: 5 L at 100 makes 500, all still owed. Cancel
        // closes the entry dialog.
        app.acts("type et_milk_qty 3", "tap btn_confirm", "tap btn_cancel")
        assertEquals(listOf("5.0", "100.0", "500.0", "0.0", "500.0"), totals())
        assertEquals(2, rows("rv_milk_detail"))
        // Exactly one of the person's sales is flagged manual, and it holds the typed quantity.
        val manual = db<List<SaleEntity?>?> { DbUtil.dbUtil!!.getSaleItemsByPersonId(personId("Bilal"), it) }!!
            .single { it!!.manualEntry == 1 }!!
        assertEquals(3.0f, manual.milkQty)
    }

    @Test
    fun editStoresReverseQuantityAndDateThenDeleteRemovesTheEntry() {
        // A lone dot is refused as a quantity, as in the entry dialog.
        startWithSupplier("tap btn_supplier_management", "tap btn_milk_detail", "tap img_edit", "type et_milk_qty .", "tap btn_update")
        assertEquals("Required", (app.view("et_milk_qty") as TextView).error.toString())
        // Reverse entry stores the typed quantity as negative. The date moves to another day of
        // this month, so the entry stays in the viewed month.
        app.acts("tap chk_reverse_entry",
            "type et_milk_qty 3", "tap img_date", "date ${dateOfThisMonth(otherDay())}", "tap button1",
            "tap btn_update", "tap btn_cancel")
        // The edit replaces the 10 L morning purchase, so only -3 L at 80 remains, a bill of -240.
        assertEquals(listOf("-3.0", "80.0", "-240.0", "0.0", "-240.0"), totals())
        val entry = db<List<PurchaseEntity?>?> { DbUtil.dbUtil!!.getPurchaseItemByPersonId(personId("Sajid"), it) }!!
            .single()!!
        assertEquals(-3.0f, entry.milkQty)
        // The stored date carries the picked day.
        assertEquals(otherDay(), Calendar.getInstance().apply { time = entry.receivedDate }.get(Calendar.DAY_OF_MONTH))
        // Delete asks for confirmation; button1 is the dialog's positive button.
        app.acts("tap img_edit", "tap btn_delete", "tap button1")
        assertEquals(0, rows("rv_milk_detail"))
        assertTrue(app.view("tv_empty_view").isShown)
        assertTrue(db<List<PurchaseEntity?>?> { DbUtil.dbUtil!!.getPurchaseItemByPersonId(personId("Sajid"), it) }!!.isEmpty())
    }

    @Test
    fun aTurnOfTheDeviceClosesTheOpenDialogAndTheMonthGoesOn() {
        start("tap btn_customer_management", "tap btn_milk_detail")
        // turned and back: the list's rows fit the screen upright
        for (dialog in listOf("tap btn_milk_entry", "tap img_edit", "tap btn_cash_transaction")) {
            // Each dialog must be gone after one turn; the second turn restores the orientation
            // before the next dialog opens.
            app.acts(dialog, "rotate")
            assertTrue(dialog, app.dialogs().isEmpty())
            app.act("rotate")
        }
        // The info dialog opened on top of the cash dialog is closed by the turns as well.
        app.acts("tap btn_cash_transaction", "tap img_reverse_entry_info", "rotate", "rotate")
        assertTrue(app.dialogs().isEmpty())
        // A payment of 300 is stored, then the edit dialog of the payment statement is opened and
        // turned.
        app.acts("back", "tap btn_payment_detail", "tap btn_cash_transaction", "type et_cash_amount 300", "tap btn_confirm",
            "tap btn_cancel", "tap img_edit", "rotate", "rotate")
        assertTrue(app.dialogs().isEmpty())
        app.acts("back", "tap btn_milk_detail", "tap btn_milk_entry", "type et_milk_qty 3", "tap btn_confirm", "tap btn_cancel")
        // After the turns, the ledger counts both the 3 L entry and the 300 payment: 5 x 100 =
        // 500, and 500 - 300 = 200.
        assertEquals(listOf("5.0", "100.0", "500.0", "300.0", "200.0"), totals())
    }

    @Test
    fun milkDetailDialogDeletesTheDaysMorningAndEveningEntries() {
        start()
        val bilal = personId("Bilal")
        // milkTime 1 is an evening entry for the same day as the sheet's morning entry.
        db<Long> { DbUtil.dbUtil!!.insertSale(SaleEntity(personId = bilal, milkTime = 1, milkQty = 3f), it) }
        // Both entries fall on today, so this month has a single day row.
        val day = db<ArrayList<CustomMilkDetail>?> { DbUtil.dbUtil!!.getMilkSaleDetailByPersonId(
            Utils.getStartDateStrFor1stDayOfTheMonth(now), Utils.getEndDateStrForLastDayOfMonth(now), bilal, it) }!!.single()
        val activity = app.activity as BaseActivity
        // Called directly on the activity, with person type 0, the customer type used throughout.
        activity.showMilkDetailDialog(Bundle().apply { putInt(Constants.KEY_PERSON_TYPE, 0) }, activity, day)
        app.act("show")
        assertEquals(listOf("2.0", "3.0"), listOf(text("tv_morning_milk_qty"), text("tv_evening_milk_qty")))
        // One delete removes both of the day's entries and closes the dialog.
        app.acts("tap btn_delete", "tap button1")
        assertTrue(db<List<SaleEntity?>?> { DbUtil.dbUtil!!.getSaleItemsByPersonId(bilal, it) }!!.isEmpty())
        assertTrue(app.dialogs().isEmpty())
    }

    @Test
    fun paymentIsStoredForTheBillingMonthAndShownAsReceivedCash() {
        start("tap btn_customer_management", "tap btn_milk_detail", "tap btn_cash_transaction", "tap btn_confirm")
        assertEquals("Required", (app.view("et_cash_amount") as TextView).error.toString())
        // Zero is refused like an empty field, and so is a value past Int.MAX_VALUE; neither one
        // stores a payment.
        app.acts("type et_cash_amount 0", "tap btn_confirm", "type et_cash_amount 2147483648", "tap btn_confirm") // above an Int
        assertEquals("Required", (app.view("et_cash_amount") as TextView).error.toString())
        assertTrue(payments(personId("Bilal")).isEmpty())
        // The info button only explains reverse entry; OK closes it and the cash dialog stays open
        // for input.
        app.act("tap img_reverse_entry_info")
        assertEquals("Cash Reverse Entry", text("tv_title"))
        app.acts("tap btn_ok", "type et_cash_amount 150", "type et_note milk", "tap btn_confirm", "tap btn_cancel")
        // 150 received against a bill of 200 leaves 50.
        assertEquals(listOf("2.0", "100.0", "200.0", "150.0", "50.0"), totals())
        val payment = payments(personId("Bilal")).single()
        // The payment keeps its amount, its note and the viewed month as its billing month.
        assertEquals(listOf(150, "milk", month), listOf(payment.cash, payment.note, payment.billingMonth))
    }

    @Test
    fun statementListsTheMonthsPaymentsAndTotals() {
        start("tap btn_customer_management")
        tapRow("rv_persons_management", 0)
        app.act("tap btn_payment_detail")
        assertEquals("Payment Detail: Bilal", text("tv_title"))
        assertTrue(app.view("tv_empty_view").isShown)
        app.acts("tap btn_cash_transaction", "type et_cash_amount 300", "tap btn_confirm", "tap btn_cancel")
        assertEquals(1, rows("rv_payment_detail"))
        // The statement shows two decimals; 300 received against a bill of 200 leaves -100, an
        // advance.
        assertEquals(listOf("2.00", "200.00", "300.00", "-100.00"),
            listOf("tv_total_milk_sale_qty", "tv_this_month_bill", "tv_total_cash_received", "tv_remaining_payment").map { text(it) })
        assertTrue(!app.view("tv_empty_view").isShown)
        // Another month has no payments, so the list empties.
        app.act(otherMonthTab())
        assertEquals(0, rows("rv_payment_detail"))
        assertTrue(app.view("tv_empty_view").isShown)
    }

    @Test
    fun editStoresNewAmountNoteAndDateThenDeleteRemovesThePayment() {
        start("tap btn_customer_management", "tap btn_payment_detail", "tap btn_cash_transaction",
            "type et_cash_amount 300", "tap btn_confirm", "tap btn_cancel", "tap img_edit", "type et_cash_amount 250",
            "type et_note corrected", "tap img_date", "date ${dateOfThisMonth(otherDay())}", "tap button1",
            "tap btn_update", "tap btn_cancel")
        // The edit changes the stored payment in place; it is still the only one.
        val payment = payments(personId("Bilal")).single()
        assertEquals(listOf(250, "corrected"), listOf(payment.cash, payment.note))
        // The payment moves to the picked day of the same month.
        assertEquals(otherDay(), Calendar.getInstance().apply { time = payment.transactionDate }.get(Calendar.DAY_OF_MONTH))
        // The statement shows the new amount right after the update.
        assertEquals("250.00", text("tv_total_cash_received"))
        app.acts("tap img_edit", "tap btn_delete", "tap button1")
        assertTrue(payments(personId("Bilal")).isEmpty())
        assertTrue(app.view("tv_empty_view").isShown)
    }

    @Test
    fun billSlipGoesOutBySmsToThePersonAndByShare() {
        // img_message composes an SMS to the person's stored phone, with the bill slip as
        // sms_body.
        start("tap btn_customer_management", "tap btn_milk_detail", "tap btn_cash_transaction",
            "type et_cash_amount 150", "tap btn_confirm", "tap btn_cancel", "tap img_message")
        val sms = app.started.single()
        assertEquals(listOf(Intent.ACTION_SENDTO, "smsto:03331112222"), listOf(sms.action, sms.dataString))
        val slip = sms.getStringExtra("sms_body")!!
        for (line in listOf("Total Milk (Qty) : 2.0", "Milk Rate : 100.0", "Total Bill : 200.0", "Paid Amount : 150.0",
                "Remaining/Advance : 50.0")) assertTrue(line, slip.contains(line))
        // Registers an app that takes text/plain sends, so the share intent resolves.
        shadowOf(app.activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "share"; name = "Share" } })
        app.started.clear()
        app.act("tap img_share_message")
        val share = app.started.single()
        // The share carries exactly the SMS slip text.
        assertEquals(listOf(Intent.ACTION_SEND, slip), listOf(share.action, share.getStringExtra(Intent.EXTRA_TEXT)))
    }

    /** bill = quantity x rate, balance = bill - received; only the viewed month's entries and payments count. */
    @Test
    fun totalsCountOnlyTheViewedMonth() {
        val bilal = insertPerson(0, "Bilal", 2f, 100f)
        // An entry with no receivedDate counts in this month, as the ledger below shows.
        db<Long> { DbUtil.dbUtil!!.insertSale(SaleEntity(personId = bilal, milkQty = 2f), it) }
        // The first day of the previous month, which lies outside this month's date range on any
        // day.
        val lastMonth = (now.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -1) }
        db<Long> { DbUtil.dbUtil!!.insertSale(SaleEntity(personId = bilal, milkTime = 1, milkQty = 3f), it) }
        db<Long> { DbUtil.dbUtil!!.insertSale(SaleEntity(personId = bilal, milkQty = 7f, receivedDate = lastMonth.time), it) }
        // One payment in each month; only the 100 belongs to this month.
        for ((cash, cal) in listOf(100 to now, 40 to lastMonth)) db<Long> {
            DbUtil.dbUtil!!.insertPaymentTransaction(PaymentEntity(personId = bilal, cash = cash,
                billingMonth = cal.get(Calendar.MONTH), transactionDate = cal.time), it)
        }
        val from = Utils.getStartDateStrFor1stDayOfTheMonth(now)
        val to = Utils.getEndDateStrForLastDayOfMonth(now)
        val ledger = db<CustomMilkDetailCalculation> {
            DbUtil.dbUtil!!.getCustomMilkSaleDetailCalculationByPersonId(month, bilal, from, to, it) }
        // 2 + 3 = 5 L this month, last month's 7 L left out; 5 x 100 = 500, 100 received, 400
        // remaining.
        assertEquals(CustomMilkDetailCalculation(5.0, 100.0, 500.0, 100.0, 400.0), ledger)
        val statement = db<PaymentSummaryInfo> {
            DbUtil.dbUtil!!.getPaymentSaleSummaryInfo(bilal, month, 0, 100f, from, to, it) }
        // The statement agrees with the ledger: 5 L, a bill of 500, 100 received, 400 left.
        assertEquals(PaymentSummaryInfo(5.0, 500.0, 100.0, 400.0), statement)
        assertEquals(listOf(100), payments(bilal).map { it.cash })
    }

    @Test
    fun reverseEntryLowersThePurchaseTotal() {
        val sajid = insertPerson(1, "Sajid", 10f, 80f)
        // The 10 L purchase is stored without a receivedDate, and the ledger below counts it in
        // this month.
        db<Long> { DbUtil.dbUtil!!.insertPurchase(PurchaseEntity(personId = sajid, milkQty = 10f), it) }
        db<Long> { DbUtil.dbUtil!!.insertPurchase(PurchaseEntity(personId = sajid, milkTime = 1, milkQty = -3f,
            receivedDate = Date(), manualEntry = 1), it) }
        val ledger = db<CustomMilkDetailCalculation> { DbUtil.dbUtil!!.getCustomMilkPurchaseDetailCalculationByPersonId(
            month, sajid, Utils.getStartDateStrFor1stDayOfTheMonth(now), Utils.getEndDateStrForLastDayOfMonth(now), it) }
        // The manual reverse entry of -3 L cuts the 10 L purchase to 7 L; 7 x 80 = 560, and
        // nothing is paid.
        assertEquals(CustomMilkDetailCalculation(7.0, 80.0, 560.0, 0.0, 560.0), ledger)
    }
}
