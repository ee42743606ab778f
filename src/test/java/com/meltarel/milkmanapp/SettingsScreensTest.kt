/*
 * Drives the settings screens reached from the drawer after login() and checks their effects on
 * the Utils singleton, the home and persons screens, and the Firestore DOCUMENTS map. Each test
 * starts and logs in through the shared AppLauncher, then issues step strings such as "tap",
 * "type" and "drawer". The remove-ads tests take the RemoveAdsFragment from the navigation host so
 * they can reach its billing fields and purchase listener directly.
 */
package com.meltarel.milkmanapp

import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.firebase.firestore.FirebaseFirestore
import com.meltarel.milkmanapp.fragments.RemoveAdsFragment
import com.meltarel.milkmanapp.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Labels, profile and remove ads, each reached from the drawer after logging in. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    private val app = AppLauncher()
    /**
     * A getter, so each read fetches the Utils instance current at that moment rather than one
     * captured before start().
     */
    private val utils get() = Utils.getInstance()!!

    /**
     * Casts the view with that id, so an id naming a view that is not an EditText throws
     * ClassCastException.
     */
    private fun field(id: String) = app.view(id) as EditText

    @Test
    fun labelsAreShownStoredAndUsedByHomeAndThePersonsScreens() {
        app.start().login()
        app.act("drawer item_label_settings")
        assertEquals("Customer", field("et_customer_label").text.toString())
        assertEquals("Supplier", field("et_supplier_label").text.toString())

        app.acts("type et_customer_label Buyer", "type et_supplier_label Seller", "tap btn_update")
        assertEquals("Buyer", utils.customerLabel)
        assertEquals("Seller", utils.supplierLabel)

        // Back from label settings returns home, where the buttons are expected to carry the new
        // labels; the persons screen's radio button uses the plural form, "Sellers".
        app.act("back")
        val home = app.screen()
        assertTrue(home, home.contains("btn_add_customer \"Add Buyer\"") && home.contains("btn_supplier_management \"Seller Management\""))
        app.act("tap btn_customer_management")
        assertTrue(app.screen().contains("rb_supplier \"Sellers\""))
    }

    @Test
    fun anEmptyOrBlankLabelShowsItsErrorAndStoresNothing() {
        app.start().login()
        // An empty value followed by update must set the field's error to Required.
        app.acts("drawer item_label_settings", "type et_customer_label ", "tap btn_update")
        assertEquals("Required", field("et_customer_label").error)

        // A valid customer label next to a blank supplier label stores neither, since both labels
        // keep their defaults, so update checks both fields before saving either.
        app.acts("type et_customer_label Buyer", "type et_supplier_label   ", "tap btn_update")
        assertEquals("Required", field("et_supplier_label").error)
        assertEquals("Customer", utils.customerLabel)
        assertEquals("Supplier", utils.supplierLabel)
    }

    @Test
    fun profileShowsTheMilkManAndStoresChangesLocallyAndInFirestore() {
        app.start().login()
        app.act("drawer item_profile")
        // These are the values login() enters by default: phone +923001234567, which cannot be
        // edited because the field is not focusable, and city Lahore.
        assertEquals("+923001234567", field("et_phone_no").text.toString())
        assertFalse(field("et_phone_no").isFocusable)
        assertEquals("Lahore", field("et_city_or_village").text.toString())

        app.acts("type et_name ", "tap btn_update")
        assertEquals("Required", field("et_name").error)
        assertEquals("Ali", utils.milkMan!!.name)

        // A valid update is written both to the milkMan in Utils and to the milkMans document
        // keyed by the phone number.
        app.acts("type et_name Bilal", "type et_city_or_village Multan", "tap btn_update")
        assertEquals("Bilal", utils.milkMan!!.name)
        assertEquals("Multan", utils.milkMan!!.cityOrVillage)
        val stored = FirebaseFirestore.DOCUMENTS["milkMans"]!!["+923001234567"]!!
        assertEquals("Bilal", stored["name"])
        assertEquals("Multan", stored["cityOrVillage"])

        app.act("back")
        assertTrue(app.screen().contains("tv_milk_man_name \"Bilal\""))
    }

    private fun openRemoveAds(): RemoveAdsFragment {
        app.start().login()
        app.act("drawer item_remove_ads")
        // The screen is the last child fragment of the primary navigation fragment, the one the
        // drawer action just opened; the cast fails if another fragment was added after it.
        return (app.activity as AppCompatActivity).supportFragmentManager.primaryNavigationFragment!!
            .childFragmentManager.fragments.last() as RemoveAdsFragment
    }

    @Test
    fun buyingFromTheUnpaidStoreLaunchesThePurchaseFlowAndLeavesAdsOn() {
        val screen = openRemoveAds()
        assertNotNull("connected and product queried", screen.mSkuDetailsResult)

        app.act("tap btn_buy")
        assertNotNull("purchase flow launched", screen.flowParams)
        // Launching the flow buys nothing by itself, so ads stay on.
        assertTrue(utils.showAdsStatus)
    }

    @Test
    fun aPurchasedItemTurnsAdsOff() {
        // the store's answer to a purchase, handed to the listener that the screen gives its billing client
        val listener = openRemoveAds().mPurchasesUpdatedListener
        val ok = BillingResult(BillingClient.BillingResponseCode.OK, "")
        listener.onPurchasesUpdated(ok, listOf(Purchase(Purchase.PurchaseState.PURCHASED, "token", false)))
        app.act("show")
        assertFalse(utils.showAdsStatus)

        // Ads are switched back on so that the second purchase's effect can be seen; with its last
        // argument true, the listener is expected to keep ads off and show the already-purchased
        // toast.
        utils.setShowAdsStatus(true)
        listener.onPurchasesUpdated(ok, listOf(Purchase(Purchase.PurchaseState.PURCHASED, "token", true)))
        assertFalse(utils.showAdsStatus)
        assertEquals("You have Already Purchases This Package!", ShadowToast.getTextOfLatestToast())
    }
}
