/*
 * Home screen of the app. On view creation it asks the host activity for an interstitial and a
 * banner ad, shows the stored milkman name, and builds the add and management button texts from
 * the activity's customer and supplier labels. Its buttons navigate through the activity's
 * NavController, passing a Bundle where the target needs one: customer buttons send person type 0,
 * supplier buttons 1, and purchase and sale buttons a milk time. Other buttons switch language,
 * share the app or open its store listing. onResume and onPause flip the toolbar between menu and
 * back-button modes.
 */
package com.meltarel.milkmanapp.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.meltarel.milkmanapp.App
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.activities.MainActivity
import com.meltarel.milkmanapp.util.AdsUtil
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.NotificationUtil
import com.meltarel.milkmanapp.util.Utils

import java.util.Date

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class MainFragment : BaseFragment() {

    lateinit var mAdView: AdView
    lateinit var mFbAdView: com.facebook.ads.AdView
    lateinit var mAdListener: AdListener
    lateinit var mFbAdListener: com.facebook.ads.AdListener

    private var param1: String? = null
    private var param2: String? = null
    private var adRequest: AdRequest? = null
    private val TAG = MainFragment::class.java.simpleName
    /**
     * Filled from the Utils instance in initViews.
     */
    private var milkManName: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Utils.d(TAG, ">>>>>>> onViewCreated")

        // Requested on each view creation, so each return to this screen asks for an interstitial
        // again; AdsUtil supplies the ids for both ad networks in use.
        baseActivity?.loadInterstitialAd(AdsUtil.mAdMobAdIds.inAppInterAd, AdsUtil.mAdColonyAdIds.inAppInterAd)

        initViews()
        initDataMembers()
        setClickListeners()
        testOperations()
    }

    override fun onResume() {
        super.onResume()
        Utils.d(TAG, ">>>>>>> onResume")
        // Restores the top-level toolbar: default title, toolbar shown, menu button instead of
        // back button.
        baseActivity?.resetTitle()
        baseActivity?.showToolbar()
        baseActivity?.hideBackButton()
        baseActivity?.showMenuButton()
    }

    override fun onPause() {
        super.onPause()
        Utils.d(TAG, ">>>>>>> onPause")
        // Switches to back-button mode as soon as another screen covers this one, so the screen on
        // top starts with a back button; onResume undoes this on return.
        baseActivity?.hideMenuButton()
        baseActivity?.showBackButton()
    }

    override fun onDestroy() {
        Utils.d(TAG, ">>>>>>> onDestroy")
        // Releases the banner loaded in initViews before the fragment's own teardown.
        baseActivity?.destroyBannerAd()
        super.onDestroy()
    }

    fun testOperations() {
        fun sendActionMainly() {

        }

        fun showGotIt() {

        }

        fun tryFullFeature() {

        }

        val date1 = Date(2020, 8, 14)
        val date2 = Date(2020, 8, 14)
        val result = Utils.isBothDatesAreSameDatePartOnly(date1, date2)
        Utils.d(TAG, ">>>>>>>> date1 = date2 :: $result")
    }


    fun initDataMembers() {

    }

    fun initViews() {
        // The banner is placed into banner_ad_container through the activity.
        baseActivity?.loadBannerAd(AdsUtil.mAdMobAdIds.bannerAd, AdsUtil.mAdColonyAdIds.bannerAd, requireView().findViewById<LinearLayout>(R.id.banner_ad_container))
        // Read on every view creation, so a name changed on the profile screen shows on return.
        milkManName = Utils.getInstance()?.milkManName!!
        requireView().findViewById<TextView>(R.id.tv_milk_man_name).text = milkManName

        // The activity's labels must be set before this view is created (!!). Each is passed as
        // the format argument of its string resource, so a label saved in LabelSettingsFragment
        // appears in these four buttons the next time this view is built.
        requireView().findViewById<Button>(R.id.btn_add_customer).text = getString(R.string.label_add_customer, baseActivity?.mCustomerLabel!!)
        requireView().findViewById<Button>(R.id.btn_add_supplier).text = getString(R.string.label_add_supplier, baseActivity?.mSupplierLabel!!)
        requireView().findViewById<Button>(R.id.btn_customer_management).text = getString(R.string.label_customer_management, baseActivity?.mCustomerLabel!!)
        requireView().findViewById<Button>(R.id.btn_supplier_management).text = getString(R.string.label_supplier_management, baseActivity?.mSupplierLabel!!)
    }

    /**
     * Saves the language through the locale manager and starts MainActivity as a new task;
     * CLEAR_TASK removes the current activity stack. With restartProcess true, System.exit(0) then
     * ends the process; otherwise a short toast is shown. Always returns true.
     */
    fun setNewLocale(language: String, restartProcess: Boolean): Boolean {
        App.localeManager.setNewLocale(context, language)
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)

        if (restartProcess) {
            System.exit(0)
        } else {
            Toast.makeText(context, "Activity restarted", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    fun setClickListeners() {

        requireView().findViewById<Button>(R.id.btn_english).setOnClickListener(View.OnClickListener {
            Utils.d(TAG, ">>>>>>>> btn_english")
            // Passes true as the last setLocale argument, where BaseFragment.onCreate passes
            // false.
            baseActivity?.setLocale(requireContext(), resources, "en", true)

            return@OnClickListener
        })

        requireView().findViewById<Button>(R.id.btn_urdu).setOnClickListener(View.OnClickListener {
            Utils.d(TAG, ">>>>>>>> btn_urdu")

            baseActivity?.setLocale(requireContext(), resources, "ur", true)
            return@OnClickListener
        })

        requireView().findViewById<Button>(R.id.btn_add_customer).setOnClickListener(View.OnClickListener {
            // Sends ACTION_ADD_PERSON as the action type with person type 0 here and 1 for the
            // supplier button below; both use the same navigation action.
            val bundle = Bundle()
            bundle.putInt(Constants.KEY_ACTION_TYPE, Constants.ACTION_ADD_PERSON)
            bundle.putInt(Constants.KEY_PERSON_TYPE, 0)

            baseActivity?.mNavController?.navigate(R.id.action_mainFragment_to_addPersonFragment, bundle)
        })

        requireView().findViewById<Button>(R.id.btn_add_supplier).setOnClickListener(View.OnClickListener {
            val bundle = Bundle()
            bundle.putInt(Constants.KEY_ACTION_TYPE, Constants.ACTION_ADD_PERSON)
            bundle.putInt(Constants.KEY_PERSON_TYPE, 1)
            baseActivity?.mNavController?.navigate(R.id.action_mainFragment_to_addPersonFragment, bundle)
        })

        requireView().findViewById<Button>(R.id.btn_morning_purchase).setOnClickListener(View.OnClickListener {
            val bundle = Bundle()
            // Milk time goes under KEY_MILK_TIME: Constants.MORNING_PURCHASE here and 1 for
            // evening, while the sale buttons send 0 and 1 under the same key to the sale screen.
            bundle.putInt(Constants.KEY_MILK_TIME, Constants.MORNING_PURCHASE)
            baseActivity?.mNavController?.navigate(R.id.action_mainFragment_to_purchaseFragment, bundle)
        })

        requireView().findViewById<Button>(R.id.btn_evening_purchase).setOnClickListener(View.OnClickListener {
            val bundle = Bundle()
            bundle.putInt(Constants.KEY_MILK_TIME, 1)
            baseActivity?.mNavController?.navigate(R.id.action_mainFragment_to_purchaseFragment, bundle)
        })

        requireView().findViewById<Button>(R.id.btn_morning_sale).setOnClickListener(View.OnClickListener {
            val bundle = Bundle()
            bundle.putInt(Constants.KEY_MILK_TIME, 0)
            baseActivity?.mNavController?.navigate(R.id.action_mainFragment_to_saleFragment, bundle)
        })

        requireView().findViewById<Button>(R.id.btn_evening_sale).setOnClickListener(View.OnClickListener {
            val bundle = Bundle()
            bundle.putInt(Constants.KEY_MILK_TIME, 1)
            baseActivity?.mNavController?.navigate(R.id.action_mainFragment_to_saleFragment, bundle)
        })

        requireView().findViewById<Button>(R.id.btn_summary).setOnClickListener(View.OnClickListener {
            // The summary screen is opened without arguments.
            baseActivity?.mNavController?.navigate(R.id.action_mainFragment_to_summaryFragment)
        })

        requireView().findViewById<Button>(R.id.btn_customer_management).setOnClickListener(View.OnClickListener {
            val bundle = Bundle()
            // Same person-type values as the add buttons, 0 for customers and 1 for suppliers,
            // sent to one management screen.
            bundle.putInt(Constants.KEY_PERSON_TYPE, 0)
            baseActivity?.mNavController?.navigate(R.id.action_mainFragment_to_personsManagementFragment, bundle)
        })

        requireView().findViewById<Button>(R.id.btn_supplier_management).setOnClickListener(View.OnClickListener {
            val bundle = Bundle()
            bundle.putInt(Constants.KEY_PERSON_TYPE, 1)
            baseActivity?.mNavController?.navigate(R.id.action_mainFragment_to_personsManagementFragment, bundle)
        })

        requireView().findViewById<Button>(R.id.btn_share_app).setOnClickListener(View.OnClickListener {
            Utils.d(TAG, ">>>>>> btn_share_app")
            // Constants.APP_LINK is handed to the activity, which builds the share.
            baseActivity?.shareAppLink(Constants.APP_LINK)
        })

        requireView().findViewById<Button>(R.id.btn_contact_us).setOnClickListener(View.OnClickListener {
            Utils.d(TAG, ">>>>>> btn_contact_us")
            baseActivity?.mNavController?.navigate(R.id.action_mainFragment_to_contactUsFragment)
        })

        requireView().findViewById<Button>(R.id.btn_rate_us).setOnClickListener(View.OnClickListener {
            Utils.d(TAG, ">>>>>>> btn_rate_us")
            // Tries the store app first through a market: URI for this package. If no activity can
            // handle it, ActivityNotFoundException triggers the web listing for the same package.
            // The update button below does the same.
            val goToMarket = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context?.packageName)
            )
            // Open the store in its own task, without keeping it in history.
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context?.packageName)
                    )
                )
            }
        })

        requireView().findViewById<Button>(R.id.btn_update_app).setOnClickListener(View.OnClickListener {
            Utils.d(TAG, ">>>>>>> btn_update_app")
            // Same intent and fallback as the rate button.
            val goToMarket = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context?.packageName)
            )
            // Open the store in its own task, without keeping it in history.
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context?.packageName)
                    )
                )
            }

        })

        requireView().findViewById<Button>(R.id.btn_test).setOnClickListener(View.OnClickListener {
            // Passes 5000L where the reminder row in BackUpAndRestoreFragment passes the stored
            // interval in milliseconds.
            NotificationUtil.scheduleNotification(requireContext(), 5000L)
        })

    }

    fun showBannerAdContainer() {
        // Toggles the ad layout with VISIBLE and GONE, so when hidden it takes no layout space.
        requireView().findViewById<RelativeLayout>(R.id.rl_vungle_banner_ad).visibility = View.VISIBLE
    }

    fun hideBannerAdContainer() {
        requireView().findViewById<RelativeLayout>(R.id.rl_vungle_banner_ad).visibility = View.GONE
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment MainFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MainFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
