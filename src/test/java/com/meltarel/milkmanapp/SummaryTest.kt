/*
 * Checks the monthly summary both through its screen and through the database queries behind it.
 * monthlySummary enters sales and purchases through the app's screens, then switches months with
 * the year spinner and the month tabs and compares the parsed rows and totals. The other two tests
 * insert rows straight into the database around month edges and await getAllSummary and
 * getSummaryInfo for one month's start and end date strings, so they fix which instants count as
 * inside a month.
 */
package com.meltarel.milkmanapp

import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.db.Entities.PurchaseEntity
import com.meltarel.milkmanapp.db.Entities.SaleEntity
import com.meltarel.milkmanapp.db.POJOs.Summary
import com.meltarel.milkmanapp.db.POJOs.SummaryInfo
import com.meltarel.milkmanapp.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SummaryTest {

    /** The summary's rows as shown: name, label, quantity. */
    private fun rows(screen: String) = Regex("#tv_name \"(.*)\"\\s+\\S+#tv_person_type \"(.*)\"\\s+\\S+#tv_milk_qty \"(.*)\"")
        .findAll(screen).map { it.groupValues.drop(1).joinToString(" ") }.toList().sorted()

    /** Picks a month as a user does: the year spinner, then the month tab. */
    private fun AppLauncher.pickMonth(d: Date) {
        val c = Calendar.getInstance().apply { time = d }
        // select takes a position, so the year is first turned into its spinner index;
        // Calendar.MONTH is zero-based, so January selects tab 0.
        acts("select sp_year ${Utils.getYearIndexForSpinner(c.get(Calendar.YEAR))}", "tab tab_layout ${c.get(Calendar.MONTH)}")
    }

    @Test
    fun monthlySummary() {
        val app = startLoggedIn()
        app.act("tap btn_add_customer")
        app.addPerson("Amir", "2")
        app.addPerson("Chand", "1.5", "2.5")
        app.acts("back", "tap btn_add_supplier")
        app.addPerson("Sajid", "10")
        app.acts("back", "tap btn_morning_sale")
        // The expectations below count the morning sale on both today and otherDay. This month
        // gives Amir 2.0 and Chand 1.5 + 2.5 = 4.0, with sale 6.0; otherDay's month gives Amir 2.0
        // and Chand 1.5, with sale 3.5 and purchase 0.0.
        app.pickDay(otherDay)
        app.acts("back", "tap btn_evening_sale", "back", "tap btn_morning_purchase", "back", "tap btn_summary")
        val thisMonth = listOf("Amir Customer 2.0", "Chand Customer 4.0", "Sajid Supplier 10.0")
        var screen = app.screen()
        assertEquals(thisMonth, rows(screen))
        assertTrue(screen.contains("Milk Purchase: 10.0\"") && screen.contains("Milk Sale: 6.0\""))
        app.pickMonth(otherDay)
        screen = app.screen()
        assertEquals(listOf("Amir Customer 2.0", "Chand Customer 1.5"), rows(screen))
        assertTrue(screen.contains("Milk Purchase: 0.0\"") && screen.contains("Milk Sale: 3.5\""))
        // Two months back holds no entries, so there are no rows, the empty view shows, and both
        // totals are zero.
        app.pickMonth(day(2, 1))
        screen = app.screen()
        assertEquals(emptyList<String>(), rows(screen))
        assertTrue(screen.contains("tv_empty_view \"No entries\""))
        assertTrue(screen.contains("Milk Purchase: 0.0\"") && screen.contains("Milk Sale: 0.0\""))
        app.pickMonth(Date())
        screen = app.screen()
        assertEquals(thisMonth, rows(screen))
        assertTrue(!screen.contains("tv_empty_view"))
    }

    private fun month(d: Date) = Calendar.getInstance().apply { time = d }.let {
        // Pair of date strings bounding d's month, in the form the summary queries take.
        Utils.getStartDateStrFor1stDayOfTheMonth(it) to Utils.getEndDateStrForLastDayOfMonth(it)
    }

    /** Entries of one customer and one supplier around the edges of last month, and one person with none in it. */
    private fun entries() {
        // Person type 0 shows as Customer and type 1 as Supplier in the summaries below.
        val ids = listOf(0 to "Amir", 1 to "Sajid", 0 to "Chand").map { (type, name) ->
            await<Long> { db.insertPerson(PersonEntity(personType = type, name = name), it) }.toInt()
        }
        val lastMonthStart = day(1, 1)
        val thisMonthStart = day(0, 1)
        val sale = { id: Int, qty: Float, d: Date -> await<Long> { db.insertSale(SaleEntity(0, id, 0, qty, d), it) } }
        val purchase = { id: Int, qty: Float, d: Date -> await<Long> { db.insertPurchase(PurchaseEntity(0, id, 1, qty, d), it) } }
        sale(ids[0], 1.5f, lastMonthStart)
        // Each sale sits on one side of a month edge. With otherDay in last month, only the 1.5 at
        // last month's start and the 2.25 one second before this month's start count, giving 3.75;
        // the 7 one second before last month and the 9 at this month's start fall outside it.
        sale(ids[0], 2.25f, Date(thisMonthStart.time - 1000))
        sale(ids[0], 7f, Date(lastMonthStart.time - 1000))
        sale(ids[0], 9f, thisMonthStart)
        purchase(ids[1], 0.5f, otherDay)
        purchase(ids[1], 4f, thisMonthStart)
        // Chand's only sale is two months back, so Chand is absent from last month's rows.
        sale(ids[2], 3f, day(2, 15))
    }

    @Test
    fun onlyTheChosenMonthCountsAndEachPersonIsOnce() {
        startLoggedIn()
        entries()
        val (start, end) = month(otherDay)
        val rows = await<ArrayList<Summary>> { db.getAllSummary(start, end, it) }
            .map { "${it.personName} ${it.getPersonTypeLabel()} ${it.totalMilkQty}" }
        // Unlike rows(), this list is compared in the order the query returns it.
        assertEquals(listOf("Sajid Supplier 0.5", "Amir Customer 3.75"), rows)
    }

    @Test
    fun theTotalsAreTheMonthsSaleAndPurchaseQuantities() {
        startLoggedIn()
        entries()
        val total = { d: Date -> month(d).let { (start, end) -> await<SummaryInfo> { db.getSummaryInfo(start, end, it) } } }
        // SummaryInfo holds purchase, then sale. This month has only the 4 purchase and the 9 sale
        // at its first instant, and three months back has nothing.
        assertEquals(SummaryInfo(0.5f, 3.75f), total(otherDay))
        assertEquals(SummaryInfo(4f, 9f), total(Date()))
        assertEquals(SummaryInfo(0f, 0f), total(day(3, 1)))
    }
}
