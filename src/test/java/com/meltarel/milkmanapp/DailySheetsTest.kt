/*
 * Checks the daily sale and purchase sheets, both through the screens via AppLauncher and directly
 * through DbUtil calls whose answers arrive on a worker thread. The top-level helpers are
 * internal, so other tests in the module can use them. day() builds midnight dates relative to the
 * current month, addPerson and pickDay replay user input, and await() turns a ResponseListener
 * callback into a returned value. In sheet() and refresh(), type 0 picks the customer and sale
 * calls and type 1 the supplier and purchase ones. For time, 0 is morning and 1 evening.
 */
package com.meltarel.milkmanapp

import android.view.View
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Days relative to today: persons start on the 1st of last month; the other day shown is the 10th of last month. */
internal fun day(monthsBack: Int, dayOfMonth: Int, plusDays: Int = 0): Date = Calendar.getInstance().apply {
    set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -monthsBack); set(Calendar.DAY_OF_MONTH, dayOfMonth)
    // Moves to the 1st, goes back the given months, sets the day, adds plusDays, and then clears
    // the time to midnight. For example, day(1, 10, plusDays = 1) is the 11th of last month at
    // 00:00.
    add(Calendar.DAY_OF_MONTH, plusDays)
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.time

/**
 * The default start date for new persons, so they have started by otherDay and by today.
 */
internal val startDay = day(1, 1)
internal val otherDay = day(1, 10)
/**
 * A date in the form the screens show; used both to type start dates and to find the date in a
 * sheet's title.
 */
internal fun shown(d: Date) = Utils.convertDateToUserViewStr(d)!!

/**
 * Each call makes a new launcher, starts it and logs in.
 */
internal fun startLoggedIn() = AppLauncher().start().apply { login() }

/** Picks that day on the sheet's calendar, as a user does. */
internal fun AppLauncher.pickDay(d: Date) = acts("tap img_calendar", "date ${Utils.convertDateToDateOnlyStr(d)}", "tap button1")

/** Fills and saves the add-person screen, as a user does. */
internal fun AppLauncher.addPerson(name: String, morning: String = "", evening: String = "", start: Date = startDay) {
    // An omitted quantity is typed as an empty string; the rate is always 100.
    acts("type et_name $name", "type et_morning_milk_qty $morning", "type et_evening_milk_qty $evening",
        "type et_milk_rate_per_kg 100", "type et_start_date ${shown(start)}", "tap btn_save")
}

/** Waits for a DbUtil call's answer (it comes on a worker thread). */
internal fun <T> await(call: (ResponseListener<T>) -> Unit): T {
    // Only onSuccess counts down, and onError does nothing. An error answer therefore leaves the
    // latch at 1, and the assert fails after 10 seconds.
    val latch = CountDownLatch(1)
    var result: T? = null
    call(object : ResponseListener<T> {
        override fun onSuccess(t: T) { result = t; latch.countDown() }
        override fun onError(e: ErrorInfo) {}
    })
    assertTrue(latch.await(10, TimeUnit.SECONDS))
    // The cast is unchecked, so a null answer passes through when T is nullable, as with
    // getPurchaseDetailList.
    @Suppress("UNCHECKED_CAST") return result as T
}

/**
 * A getter, so each use reads DbUtil.dbUtil at that moment, after the app has started.
 */
internal val db get() = DbUtil.dbUtil!!

@RunWith(RobolectricTestRunner::class)
class DailySheetsTest {

    /** The sheet's rows as shown: name and quantity. */
    private fun rows(screen: String) =
        Regex("#tv_name \"(.*)\"\\s+\\S+#tv_milk_qty \"(.*)\"").findAll(screen).map { "${it.groupValues[1]} ${it.groupValues[2]}" }.toList()

    /** A sheet job (customers' sale or suppliers' purchase) as a user does it. */
    private fun sheetJob(kind: String, who: String) {
        val app = startLoggedIn()
        app.act("tap btn_add_$who")
        app.addPerson("Amir", morning = "2")
        app.addPerson("Bilal", evening = "3")
        app.addPerson("Chand", "1.5", "2.5")
        // Starts tomorrow, so this person is missing from today's sheets.
        app.addPerson("Ehsan", "5", start = Date(System.currentTimeMillis() + 86400_000L))
        // This person has a morning quantity, but with spinner position 1 selected they appear on
        // no sheet below.
        app.acts("type et_name Dawood", "type et_morning_milk_qty 4", "type et_milk_rate_per_kg 100",
            "select sp_person_status 1", "tap btn_save", "back", "tap btn_morning_$kind")
        // Only persons with a morning quantity who have started and are included appear, in the
        // order they were added.
        assertEquals(listOf("Amir 2.0", "Chand 1.5"), rows(app.screen()))
        // Reopening the sheet gives the same rows, with no duplicates.
        app.acts("back", "tap btn_morning_$kind")
        assertEquals(listOf("Amir 2.0", "Chand 1.5"), rows(app.screen()))
        app.acts("back", "tap btn_evening_$kind")
        assertEquals(listOf("Bilal 3.0", "Chand 2.5"), rows(app.screen()))
        // The other day falls after the 1st of last month, so the same evening persons are shown
        // for it.
        app.pickDay(otherDay)
        var screen = app.screen()
        assertTrue(screen.contains("(${shown(otherDay)})\""))
        assertEquals(listOf("Bilal 3.0", "Chand 2.5"), rows(screen))
        // A person added after the sheet was made stays off the reopened evening sheet until the
        // refresh button adds them.
        app.acts("back", "tap btn_add_$who")
        app.addPerson("Faisal", evening = "1")
        app.acts("back", "tap btn_evening_$kind")
        assertEquals(listOf("Bilal 3.0", "Chand 2.5"), rows(app.screen()))
        app.act("tap fab_refresh_${kind}_items")
        screen = app.screen()
        assertTrue(screen.contains("toast: Successfully Refreshed !"))
        assertEquals(listOf("Bilal 3.0", "Chand 2.5", "Faisal 1.0"), rows(screen))
    }

    @Test
    fun morningAndEveningSaleSheet() = sheetJob("sale", "customer")

    @Test
    fun morningAndEveningPurchaseSheet() = sheetJob("purchase", "supplier")

    /** Correcting a day's quantities one person at a time, as a user does it. */
    private fun detailJob(kind: String, who: String) {
        val app = startLoggedIn()
        app.act("tap btn_add_$who")
        app.addPerson("Amir", "2")
        app.addPerson("Chand", "1.5")
        // Opens the detail screen of the first row.
        app.acts("back", "tap btn_morning_$kind", "row rv_$kind 0")
        assertTrue(app.screen().contains("tv_name \"Amir\""))
        // The quantity typed before moving to the next person is kept.
        app.acts("type et_milk_qty 3", "tap img_next")
        assertTrue(app.screen().contains("tv_name \"Chand\""))
        app.act("type et_milk_qty 2.5")
        // the screen's own previous button (the toolbar's back icon has the same id)
        app.activity.findViewById<View>(R.id.nav_host_fragment).findViewById<View>(R.id.img_back).performClick()
        // Lets the app's pending work run before the screen is read.
        app.idle()
        var screen = app.screen()
        // The value typed earlier comes back formatted as 3.0.
        assertTrue(screen.contains("tv_name \"Amir\"") && screen.contains("et_milk_qty \"3.0\""))
        // btn_edit opens the person's own edit screen.
        app.acts("type et_milk_qty 3.5", "tap btn_edit")
        screen = app.screen()
        assertTrue(screen.contains("et_name \"Amir\"") && screen.contains("ll_person_detail_container"))
        app.acts("back", "tap btn_payment_detail")
        assertTrue(app.screen().contains("Payment Detail: Amir"))
        app.acts("back", "back")
        // Both corrections are stored: the last value typed for the first person and the value
        // kept for the second across navigation.
        assertEquals(listOf("Amir 3.5", "Chand 2.5"), rows(app.screen()))
    }

    @Test
    fun correctADaysSaleQuantities() = detailJob("sale", "customer")

    @Test
    fun correctADaysPurchaseQuantities() = detailJob("purchase", "supplier")

    private fun person(type: Int, name: String, morning: Float = 0f, evening: Float = 0f, status: Int = 1, start: Date = startDay) =
        await<Long> {
            // The milk time comes from the quantities: 2 if both are set, 1 if only evening,
            // otherwise 0. For example, morning 1 and evening 2 gives 2.
            val time = if (morning > 0 && evening > 0) 2 else if (evening > 0) 1 else 0
            // Rate 100; the inserted row id comes back as a Long and is narrowed to Int.
            db.insertPerson(PersonEntity(0, type, name, "", time, morning, evening, 100f, start, status = status), it)
        }.toInt()

    /** The stored sheet of a day and time, as the sheet screens read it: entry id, name, quantity. */
    private fun sheet(type: Int, date: Date, time: Int): List<Triple<Int, String, Float>> =
        if (type == 0) await<List<com.meltarel.milkmanapp.db.POJOs.SaleDetail>> { db.getSaleDetailList(date, time, it) }
            .map { Triple(it.purchaseId, it.personName, it.milkQty) }
        else await<List<com.meltarel.milkmanapp.db.POJOs.PurchaseDetail>?> { db.getPurchaseDetailList(date, time, it) }!!
            .map { Triple(it.purchaseId, it.personName, it.milkQty) }

    /**
     * Returns how many entries the call added, as the asserts below rely on.
     */
    private fun refresh(type: Int, date: Date, time: Int) =
        await<Int> { if (type == 0) db.refreshSaleItems(date, 1, time, it) else db.refreshPurchaseItems(date, 1, time, it) }

    @Test
    fun aRowIsForActivePersonsOfThatTimeOrBothWhoStartedByThatDay() {
        startLoggedIn()
        for (type in 0..1) {
            person(type, "Morning$type", morning = 1f)
            person(type, "Evening$type", evening = 2f)
            person(type, "Both$type", 1f, 2f)
            // Starts 20 hours after midnight on otherDay, still the same day, so they count as
            // started by it.
            person(type, "SameDay$type", morning = 1f, start = Date(otherDay.time + 20 * 3600_000L))
            // Status 0 keeps this person off every list.
            person(type, "Inactive$type", morning = 1f, status = 0)
            // Starts the day after otherDay, so not yet started.
            person(type, "Later$type", morning = 1f, start = day(1, 10, plusDays = 1))
        }
        for (type in 0..1) for (time in 0..1) {
            val names = await<List<PersonEntity>> {
                if (type == 0) db.getCustomersByMilkTimeAndFilterByStartingDate(otherDay, 1, time, it)
                else db.getSuppliersByMilkTimeAndFilterByStartingDate(otherDay, 1, time, it)
            }.map { it.name }
            // Persons of time 2 appear in both the morning and evening lists, in insertion order.
            val expected = if (time == 0) listOf("Morning$type", "Both$type", "SameDay$type") else listOf("Evening$type", "Both$type")
            assertEquals(expected, names)
        }
    }

    @Test
    fun aSheetIsGeneratedOncePerDayAndTime() {
        val app = startLoggedIn()
        app.act("tap btn_morning_sale")
        // With no persons yet, the sheet is empty.
        assertTrue(app.screen().contains("tv_empty_view \"No entries\""))
        person(0, "Amir", 2f, 3f)
        // The sheet opens twice after the person is added, yet it holds one row.
        app.acts("back", "tap btn_morning_sale", "back", "tap btn_morning_sale")
        assertEquals(listOf("Amir 2.0"), rows(app.screen()))
        val tracked = { time: Int, date: Date ->
            await<List<com.meltarel.milkmanapp.db.Entities.SaleEntryTrackingEntity>> { db.getSaleEntryTrackByMilkTimeAndDate(time, date, it) }.size
        }
        // One tracking row for today's morning only: none for the evening or for another day.
        assertEquals(1, tracked(0, Date()))
        assertEquals(0, tracked(1, Date()))
        assertEquals(0, tracked(0, otherDay))
        assertEquals(1, sheet(0, Date(), 0).size)
    }

    @Test
    fun refreshAddsOnlyTheMissingPersonsOfThatTime() {
        startLoggedIn()
        for (type in 0..1) {
            person(type, "First$type", morning = 2f)
            // The first refresh of an empty sheet adds the one morning person.
            assertEquals(1, refresh(type, otherDay, 0))
            person(type, "New$type", morning = 3f)
            person(type, "Evening$type", evening = 1f)
            // Only the new morning person is added; the evening-only person has a different time.
            assertEquals(1, refresh(type, otherDay, 0))
            // A third refresh finds nothing missing.
            assertEquals(0, refresh(type, otherDay, 0))
            assertEquals(listOf("First$type" to 2f, "New$type" to 3f), sheet(type, otherDay, 0).map { it.second to it.third })
            // Refreshing otherDay leaves today's sheet untouched.
            assertTrue(sheet(type, Date(), 0).isEmpty())
        }
    }

    @Test
    fun theCorrectedQuantityIsStoredForThatEntryOnly() {
        startLoggedIn()
        for (type in 0..1) {
            person(type, "Amir$type", 2f, 3f)
            // Three entries for one person: otherDay morning, otherDay evening and today's
            // morning.
            refresh(type, otherDay, 0)
            refresh(type, otherDay, 1)
            refresh(type, Date(), 0)
            val id = sheet(type, otherDay, 0).single().first
            // The update reports one row changed.
            assertEquals(1, await<Int> {
                if (type == 0) db.updateSaleMilkQtyInSalesTable(id, 4.5f, it) else db.updatePurchaseMilkQtyInPurchasesTable(id, 4.5f, it)
            })
            // Only the targeted entry changes; the other two keep their evening 3 and morning 2.
            assertEquals(4.5f, sheet(type, otherDay, 0).single().third)
            assertEquals(3f, sheet(type, otherDay, 1).single().third)
            assertEquals(2f, sheet(type, Date(), 0).single().third)
        }
    }
}
