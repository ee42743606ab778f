/*
 * Drives the app through AppLauncher's text commands and checks each intent it hands to another
 * app: the store page for more apps, rate and update, mail and dial for contact, a send intent for
 * share, and view intents for the policy and terms pages. A last test switches the language from
 * the test screen. Each check goes through started, which empties the launcher's record of started
 * intents, runs one action and requires exactly one intent. The tests build on the launcher's
 * state in order: start, then login, then navigation by tap, drawer and back.
 */
package com.meltarel.milkmanapp

import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.meltarel.milkmanapp.activities.MainActivity
import com.meltarel.milkmanapp.util.Constants
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screens and buttons that hand the user on to other apps: store, mail, dialer, share, browser; and the language test screen. */
@RunWith(RobolectricTestRunner::class)
class LinksTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh launcher and
     * no screen or started-intent record carries over.
     */
    private val app = AppLauncher()
    /**
     * The store page that the more-apps row, rate and update must all open; it is compared with
     * the intent's data string, so it must match exactly.
     */
    private val store = "market://details?id=com.meltarel.milkmanapp"

    /** The one intent to another app that the action starts. */
    private fun started(line: String): Intent {
        // Clearing first keeps intents recorded by earlier actions out of the count.
        app.started.clear()
        app.act(line)
        // single fails if the action started no intent or more than one.
        return app.started.single()
    }

    @Test
    fun moreAppsListsThisAppAndOpensItsStorePage() {
        // The more-apps item is only in the drawer after login.
        app.start().login()
        app.act("drawer item_other_apps")
        val screen = app.screen()
        // The screen dump is the failure message, so a failure shows what was on screen; the
        // description is matched by its opening words only.
        assertTrue(screen, screen.contains("tv_app_name \"Milk Man\"") && screen.contains("tv_app_description \"Keep daily milk sales"))
        // The icon must be loaded, not just laid out.
        assertNotNull((app.view("img_app_icon") as ImageView).drawable)
        // Row 0 of the list is this app, so tapping it opens the same store page as rate and
        // update.
        assertEquals(store, started("row rv_more_apps 0").dataString)
    }

    @Test
    fun contactUsMailsAndDialsFromLoginDrawerAndHome() {
        // Help is reached from the login screen, before any login.
        app.start()
        app.act("tap btn_help")
        val mail = started("tap img_email")
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The recipient travels in EXTRA_EMAIL, so the mailto data stays bare.
        assertEquals("mailto:", mail.dataString)
        assertArrayEquals(arrayOf("support@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Milk Man", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // ACTION_DIAL only fills in the dialer and needs no call permission.
        val dial = started("tap img_call_ufone_number")
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:" + Constants.COMPANY_UFONE_NUMBER, dial.dataString)
        assertEquals("tel:" + Constants.COMPANY_JAZZ_NUMBER, started("tap img_call_jazz_number").dataString)

        // Back returns to login, so the mail button can be checked again after login: first from
        // the drawer, then from the home button.
        app.act("back")
        app.login()
        app.act("drawer item_contact_us")
        assertEquals(Intent.ACTION_SENDTO, started("tap img_email").action)
        app.acts("back", "tap btn_contact_us")
        assertEquals(Intent.ACTION_SENDTO, started("tap img_email").action)
    }

    @Test
    fun shareSendsTheAppLinkFromDrawerAndHome() {
        app.start().login()
        // The drawer item and the home button must send the same text.
        for (line in listOf("drawer item_share", "tap btn_share_app")) {
            val share = started(line)
            assertEquals(Intent.ACTION_SEND, share.action)
            assertEquals(Constants.APP_LINK, share.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun rateAndUpdateOpenTheStorePageFromHomeAndTheExitDialog() {
        app.start().login()
        // The language test button stays hidden on home.
        assertEquals(View.GONE, app.view("btn_test").visibility)
        assertEquals(store, started("tap btn_rate_us").dataString)
        assertEquals(store, started("tap btn_update_app").dataString)
        // Back on home opens the exit dialog, whose own rate button must lead to the same store
        // page.
        app.act("back")
        assertEquals(store, started("tap btn_rate_us").dataString)
    }

    @Test
    fun privacyPolicyAndTermsOpenInTheBrowserFromLoginAndDrawer() {
        val policy = "http://developer.example/apps/milkmanApp/privacy-policy.html"
        val terms = "http://developer.example/apps/milkmanApp/service-terms.html"
        // Both links are on the login screen before login and in the drawer after it; the drawer
        // policy item is also checked for ACTION_VIEW.
        app.start()
        assertEquals(policy, started("tap tv_privacy_policy").dataString)
        assertEquals(terms, started("tap tv_terms_and_conditions").dataString)
        app.login()
        val view = started("drawer item_privacy_policy")
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(policy, view.dataString)
        assertEquals(terms, started("drawer item_terms_and_conditions").dataString)
    }

    @Test
    fun languageTestScreenStoresAndAppliesEachLanguage() {
        app.start()
        for ((button, lang) in listOf("btn_urdu" to "ur", "btn_russian" to "ru", "btn_english" to "en")) {
            // Each pass opens the test screen again by its class name relative to the app package.
            app.acts("start .activities.TestActivity", "tap $button")
            // The choice is kept in the app-wide locale manager, not only in the activity.
            assertEquals(lang, App.localeManager.language)
            // A language choice lands on MainActivity, which carries the new locale.
            assertTrue(app.activity is MainActivity)
            assertEquals(lang, app.activity.resources.configuration.locale.language)
            // Only Urdu makes the screen dump's header say right to left.
            assertEquals(lang == "ur", app.screen().startsWith("=== MainActivity (right to left)"))
        }
    }
}
