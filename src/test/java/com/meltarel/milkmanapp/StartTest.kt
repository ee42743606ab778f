/*
 * Walks the app from launch through login, home, language, drawer, sign-out and exit, asserting on
 * the text dump from screen(), on Utils and Firestore state, and on the navigation controller's
 * current destination. Each test begins with start(), and most with login(), on the shared
 * AppLauncher, whose steps are strings it interprets. destination() reads from whichever activity
 * app.activity currently is, including one recreated after a language change.
 */
package com.meltarel.milkmanapp

import android.content.Intent
import android.view.View
import com.google.firebase.firestore.FirebaseFirestore
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, login, home, language, sign-out, exit and drawer jobs, driven through the screens. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val app = AppLauncher()

    /**
     * Throws NullPointerException if the controller has no current destination, and
     * ClassCastException if the activity is not a BaseActivity.
     */
    private fun destination() = (app.activity as BaseActivity).mNavController.currentDestination!!.id

    @Test
    fun startShowsToolbarDrawerAndLogin() {
        // These singletons must exist before start() is called, so they are made when the
        // application is created, not by the first screen.
        assertNotNull(Utils.getInstance())
        assertNotNull(DbUtil.appDatabase)
        assertNotNull(EventBus.getDefault())
        val screen = app.start().screen()
        assertTrue(screen.contains("Toolbar#toolbar_view"))
        assertTrue(screen.contains("#btn_continue \"Continue\""))
        assertEquals(R.id.loginFragment, destination())
        app.act("tap img_back") // hidden on login: nothing happens
    }

    @Test
    fun loginNeedsNameAndPhoneThenSavesTheMilkManAndShowsHome() {
        // Validation runs in field order: with both fields empty only the name shows Required, and
        // once a name is given only the phone does.
        app.start().act("tap btn_continue")
        assertTrue(app.screen().contains("#et_name error=\"Required\""))
        app.acts("type et_name Ali", "tap btn_continue")
        assertTrue(app.screen().contains("#et_phone_no error=\"Required\""))
        // Failed validation leaves the user logged out.
        assertFalse(Utils.getInstance()!!.isUserLoggedIn())

        // The stored phone is the first country code followed by the number without its leading 0,
        // so 03001234567 becomes +923001234567, which is also the Firestore document id in the
        // milk-mans collection.
        app.acts("select sp_country_codes 0", "type et_phone_no 03001234567", "type et_city_or_village Lahore", "tap btn_continue")
        assertEquals(R.id.mainFragment, destination())
        val milkMan = Utils.getInstance()!!.milkMan!!
        assertEquals("+923001234567", milkMan.phoneNo)
        assertEquals("Lahore", milkMan.cityOrVillage)
        assertEquals("Ali", FirebaseFirestore.DOCUMENTS[Constants.DB_COLLECTION_MILK_MANS]!!["+923001234567"]!!["name"])
    }

    @Test
    fun loginLinksOpenPrivacyTermsAndHelp() {
        app.start().acts("tap tv_privacy_policy", "tap tv_terms_and_conditions")
        // Each started intent is reduced to its action and data URL, and the pages are checked by
        // URL text in the order they were tapped.
        val pages = app.started.map { it.action + " " + it.dataString }
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_VIEW), pages.map { it.substringBefore(" ") })
        assertTrue(pages[0].contains("privacy-policy") && pages[1].contains("service-terms"))
        app.act("tap btn_help")
        assertEquals(R.id.contactUsFragment, destination())
    }

    @Test
    fun homeShowsNameAndLabelsAndEachButtonOpensItsScreen() {
        app.start().login("Bilal")
        val screen = app.screen()
        assertTrue(screen.contains("#tv_milk_man_name \"Bilal\""))
        assertTrue(screen.contains("#btn_add_customer \"Add Customer\""))
        assertTrue(screen.contains("#btn_supplier_management \"Supplier Management\""))
        // Both add buttons share addPersonFragment, both management buttons share
        // personsManagementFragment, and the morning and evening buttons share the purchase and
        // sale screens, so only the screen id is checked. The button name is the failure message,
        // and back must return to home before the next tap.
        mapOf(
            "btn_add_customer" to R.id.addPersonFragment, "btn_add_supplier" to R.id.addPersonFragment,
            "btn_customer_management" to R.id.personsManagementFragment,
            "btn_supplier_management" to R.id.personsManagementFragment,
            "btn_morning_purchase" to R.id.purchaseFragment, "btn_evening_purchase" to R.id.purchaseFragment,
            "btn_morning_sale" to R.id.saleFragment, "btn_evening_sale" to R.id.saleFragment,
            "btn_summary" to R.id.summaryFragment, "btn_contact_us" to R.id.contactUsFragment
        ).forEach { (button, screenId) ->
            app.act("tap $button")
            assertEquals(button, screenId, destination())
            app.act("back")
            assertEquals(R.id.mainFragment, destination())
        }
    }

    @Test
    fun languageButtonsStoreTheLanguageAndRestart() {
        app.start().login()
        val first = app.activity
        // Tapping Urdu stores ur, finishes this activity and starts a new one laid out right to
        // left; app.activity then refers to the new instance.
        app.act("tap btn_urdu")
        assertEquals("ur", App.localeManager.language)
        assertTrue(first.isFinishing)
        assertTrue(app.activity !== first)
        assertEquals(View.LAYOUT_DIRECTION_RTL, app.activity.window.decorView.layoutDirection)
        // The test logs in again on the restarted activity before switching back to English and
        // left to right.
        app.login()
        app.act("tap btn_english")
        assertEquals("en", App.localeManager.language)
        assertEquals(View.LAYOUT_DIRECTION_LTR, app.activity.window.decorView.layoutDirection)
    }

    @Test
    fun drawerListsItsItemsAndSignOutReturnsToLogin() {
        app.start().login()
        app.act("tap img_menu")
        val drawer = app.screen()
        // The trailing space ends each match at the id, so an id cannot be matched as the start of
        // a longer id.
        listOf("item_profile", "item_label_settings", "item_backup_and_restore", "item_export_backup",
            "item_import_backup", "item_remove_ads", "item_share", "item_other_apps", "item_contact_us",
            "item_privacy_policy", "item_terms_and_conditions", "item_sign_out"
        ).forEach { assertTrue(it, drawer.contains("MenuItem#$it ")) }

        app.act("drawer item_sign_out")
        assertEquals(R.id.loginFragment, destination())
        // Sign-out both returns to login and clears the logged-in state.
        assertFalse(Utils.getInstance()!!.isUserLoggedIn())
        app.act("back") // back from login doesn't return to home
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun signInAgainAfterSignOutShowsHome() {
        app.start().login()
        app.act("drawer item_sign_out")
        // A new login after sign-out shows the new name, not the one from the first session.
        app.login("Asad")
        assertEquals(R.id.mainFragment, destination())
        assertTrue(app.screen().contains("#tv_milk_man_name \"Asad\""))
    }

    @Test
    fun backOnHomeAsksToExitAndCloseFinishes() {
        app.start().login()
        // Back on home opens an exit dialog instead of finishing, and only its Exit button
        // finishes the activity.
        app.act("back")
        assertTrue(app.screen().contains("#btn_close \"Exit\""))
        assertFalse(app.activity.isFinishing)
        app.act("tap btn_close")
        assertTrue(app.activity.isFinishing)
    }
}
