/*
 * Sells a single in-app product that turns off ads, using the Google Play Billing client. When the
 * view is created, initViews builds a BillingClient, prepares a details query for one in-app
 * product ID and starts the connection. Once setup reports OK, the product details are fetched and
 * kept in mSkuDetailsResult. Tapping buy queries the details again and launches the purchase flow.
 * Results come back through mPurchasesUpdatedListener into handlePurchase, which acknowledges new
 * purchases and stores the ad status through Utils. The billing fields are lateinit, so initViews
 * must run before any billing call or button tap.
 */
package com.meltarel.milkmanapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResult
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.util.Utils

import kotlin.jvm.JvmStatic

class RemoveAdsFragment : BaseFragment() {
    private val TAG = "RemoveAdsFragment"

    /**
     * Defaults to 1 and is overwritten in onCreate only when arguments were supplied, as
     * newInstance does.
     */
    private var columnCount = 1

    var skuList: ArrayList<String> = ArrayList()
    /**
     * Holds only the code returned when the purchase screen is launched; the purchase outcome
     * arrives later through mPurchasesUpdatedListener.
     */
    var billingResponseCode: Int = 0
    private var mBaseActivity: BaseActivity? = null
    var mSkuDetailsResult: SkuDetailsResult? = null
    lateinit var mBillingClient: BillingClient
    lateinit var mPurchasesUpdatedListener: PurchasesUpdatedListener
    lateinit var mSkuDetailsParamsBuilder: SkuDetailsParams.Builder
    lateinit var flowParams: BillingFlowParams

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        mBaseActivity = activity as BaseActivity

        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_remove_ads, container, false)
    }

    override fun onResume() {
        super.onResume()
        Utils.d(TAG, ">>>>>>> onResume")
        presentTitle()
    }

    fun presentTitle() {
        baseActivity?.let { baseActivity ->
            baseActivity.updateTitle(getString(R.string.label_remove_ads))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews must come first: it assigns mBillingClient and mSkuDetailsParamsBuilder, which
        // the buy handler reads, and reading an unassigned lateinit property throws.
        initViews()
        initDataMembers()
        setClickListeners()
    }

    fun setClickListeners() {
        view?.findViewById<Button>(R.id.btn_buy)!!.setOnClickListener {

            // Each tap runs a fresh details query instead of reading mSkuDetailsResult, and the
            // purchase flow is built from the first entry of the returned list.
            mBillingClient.querySkuDetailsAsync(mSkuDetailsParamsBuilder.build()) { billingResult, skuDetails ->
                flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails!![0]).build()
                billingResponseCode = mBillingClient.launchBillingFlow(baseActivity!!, flowParams).responseCode
            }


        }
    }

    override fun onPause() {
        super.onPause()
        Utils.d(TAG, ">>>>>>> onPause")
    }

    fun presentValues() {
    }

    fun initDataMembers() {

    }

    fun initViews() {
        presentValues()
        // Purchases are handled only when the response is OK and the list is non-null, and each
        // one goes through handlePurchase. A cancel or any other code leaves the ad status
        // unchanged.
        mPurchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            } else {
            }
        }
        // The Billing Library requires enablePendingPurchases to be called before build.
        mBillingClient = BillingClient.newBuilder(requireActivity()).setListener(mPurchasesUpdatedListener).enablePendingPurchases().build()

        val skuList: ArrayList<String> = ArrayList()
        skuList.add("com.meltarel.milkmanapp.remove_ads_2")
        mSkuDetailsParamsBuilder = SkuDetailsParams.newBuilder()
        // INAPP marks a one-time product, as opposed to a subscription.
        mSkuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

        startBillingConnection()
    }

    fun startBillingConnection() {
        Utils.d(TAG, ">>>>>> startBillingConnection")
        // startConnection returns at once; the setup result arrives later in
        // onBillingSetupFinished.
        mBillingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Utils.d(TAG, ">>>> startBillingConnection -> onBillingSetupFinished : The BillingClient is ready. You can query purchases here.")
                    // Details can be queried only after setup reports OK; otherwise the code and
                    // debug message are only logged.
                    querySkuDetails()
                }
                else {
                    Utils.d(TAG, ">>>> startBillingConnection -> onBillingSetupFinished : The BillingClient is not ready. :: (responseCode, debugMessage) = "+billingResult.responseCode+", "+billingResult.debugMessage)
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })

    }

    fun querySkuDetails() {
        mBillingClient.querySkuDetailsAsync(mSkuDetailsParamsBuilder.build()) { billingResult, skuDetailsList ->
            mSkuDetailsResult = SkuDetailsResult(billingResult, skuDetailsList)
            Utils.d(TAG, ">>>>> check")
        }
    }

    fun handlePurchase(purchase: Purchase) {
        // Only PURCHASED turns ads off. A PENDING purchase, for example, takes the else branch and
        // sets the status to show ads.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

            // Purchased: acknowledge if needed and stop showing ads
            if(!purchase.isAcknowledged){
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                lateinit var ackPurchaseResult: BillingResult
                // The ad status is set to off inside the acknowledgement callback, whatever result
                // code it receives.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) { billingResult -> ackPurchaseResult = billingResult
                    // Acknowledge purchase and offer the item to the user.
                    Utils.getInstance()?.setShowAdsStatus(false)
                }
            }
            else {
                // An already acknowledged purchase, such as one restored from an earlier install,
                // turns ads off again and tells the user.
                Utils.getInstance()?.setShowAdsStatus(false)
                Utils.showToastLong(requireContext(), "You have Already Purchases This Package!")
            }
        } else {
            Utils.getInstance()?.setShowAdsStatus(true)
        }
    }

    fun showEmptyView() {
        // The !! throws if the view has not been created or has been destroyed.
        view?.findViewById<TextView>(R.id.tv_empty_view)!!.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        view?.findViewById<TextView>(R.id.tv_empty_view)!!.visibility = View.GONE
    }

    companion object {
        /**
         * Bundle key that newInstance writes and onCreate reads.
         */
        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int): RemoveAdsFragment =
            RemoveAdsFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}
