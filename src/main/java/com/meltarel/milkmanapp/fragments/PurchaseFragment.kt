/*
 * Shows one milk time's purchase rows for a chosen date, and fills in those rows from the supplier
 * list the first time that date and milk time are opened. Once the view exists, presentValues
 * chains asynchronous DbUtil callbacks. It fetches the suppliers, then the tracking record for the
 * date and milk time, then optionally inserts a batch of purchase rows and a tracking record, and
 * finally calls getPurchaseDetailList, which hands the rows to PurchaseRecyclerViewAdapter on the
 * UI thread. The date picker on the host activity's calendar image and the refresh button both
 * rerun presentValues for currentDate and mMilkTime, the two fields every query shares. Tapping a
 * row navigates to the detail screen with the whole loaded list and the tapped index.
 */
package com.meltarel.milkmanapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.db.Entities.PurchaseEntity
import com.meltarel.milkmanapp.db.Entities.PurchaseEntryTrackingEntity
import com.meltarel.milkmanapp.db.POJOs.PurchaseDetail
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.AdsUtil
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils
import java.util.Calendar
import java.util.Date
import kotlin.jvm.JvmStatic
import com.facebook.ads.AdListener as FbAdListener
import com.facebook.ads.AdView as FbAdView

/**
 * A fragment showing the purchase entries of one milk time for the selected date.
 */
class PurchaseFragment : BaseFragment() {
    private var adRequest: AdRequest? = null
    /**
     * Built in onCreateView and given to the adapter, so the adapter's taps and item counts come
     * back to this fragment.
     */
    private lateinit var listItemClickList: OnListFragmentInteractionListener
    /**
     * Created in onCreateView; presentValues, the date picker handler and getPurchaseDetailList
     * all use it, so none of them may run before the view is created.
     */
    lateinit var purchaseRecyclerViewAdapter: PurchaseRecyclerViewAdapter
    val TAG = PurchaseFragment::class.java.simpleName
    /**
     * Read from the arguments in onCreate; a value of 1 or less gives a single-column list, and a
     * larger value gives a grid with that many columns.
     */
    private var columnCount = 1
    /**
     * Selects which purchases are shown: 0 gives the morning title and quantities, and 1 gives the
     * evening ones; it is passed to every DbUtil query and to the adapter.
     */
    var mMilkTime = Constants.MORNING_PURCHASE
    lateinit var mAdView: AdView
    lateinit var mFbAdView: FbAdView
    lateinit var mAdListener: AdListener
    lateinit var mFbAdListener: FbAdListener
    /**
     * Holds the latest supplier result from presentValues; each supplier becomes one purchase row
     * when a date and milk time are filled in for the first time.
     */
    var supplierList = arrayListOf<PersonEntity>()
    /**
     * Holds the rows last loaded by getPurchaseDetailList; the click handler sends this same list
     * to the detail screen.
     */
    private var purchaseDetailList = arrayListOf<PurchaseDetail>()
    /**
     * The date used by every query and by the title; the date picker result replaces it.
     */
    var currentDate = Date()

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        // Stores only the column count, so a fragment made here falls back to MORNING_PURCHASE for
        // the milk time in onCreate.
        @JvmStatic
        fun newInstance(columnCount: Int) =
            PurchaseFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing keys fall back to defaults: the column count to 0, which still gives a linear
        // list, and the milk time to MORNING_PURCHASE. With no arguments at all, both fields keep
        // their declared defaults.
        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
            mMilkTime = it.getInt(Constants.KEY_MILK_TIME,Constants.MORNING_PURCHASE)
        }
        // Resets the date to now, so a recreated fragment starts on today's purchases rather than
        // on a date picked earlier.
        val calendar = Calendar.getInstance()
        currentDate = calendar.time

    }




    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_purchase_list, container, false)

        // The adapter reports taps and item counts through this object; loadNextPage only logs.
        listItemClickList = object : OnListFragmentInteractionListener {
            override fun onListFragmentInteraction(item: PurchaseDetail, listIndex : Int) {
                Utils.d(TAG, ">>>>>>>>>>>>> listItemClickList -> onListFragmentInteraction")
                val bundle = Bundle()
                bundle.putInt(Constants.KEY_MILK_TIME,mMilkTime)
                // Sends the full list and the tapped index, so the detail screen receives every
                // row of this date and milk time along with which one was chosen.
                bundle.putParcelableArrayList(Constants.KEY_PERSONS_LIST, purchaseDetailList)
                bundle.putInt(Constants.KEY_PERSON_LIST_INDEX, listIndex)
                baseActivity?.mNavController?.navigate(R.id.action_purchaseFragment_to_purchaseDetailFragment,bundle)
            }

            override fun loadNextPage() {
                Utils.d(TAG, ">>>>>>>>>>>>> listItemClickList -> loadNextPage")
            }

            // Toggles the empty-state text from the adapter's count; for example, 3 items hides it
            // and 0 shows it.
            override fun updateUI(totalItems: Int) {
                Utils.d(TAG, ">>>>>>>>>>>>> updateUI -> updateUI")
                if (totalItems > 0)
                    hideEmptyView()
                else
                    showEmptyView()
            }

        }

        // The adapter gets the list and the milk time once, at creation; later loads go through
        // clearValues and addValues on this same adapter.
        purchaseRecyclerViewAdapter = PurchaseRecyclerViewAdapter(purchaseDetailList, listItemClickList, mMilkTime)

        // Set the adapter
        if (view.findViewById<View>(R.id.rv_purchase) != null) {
            with(view.findViewById<RecyclerView>(R.id.rv_purchase)) {
                // A columnCount of 0 or 1 gives a vertical list, and a columnCount of 3 gives a
                // three-column grid.
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                adapter = purchaseRecyclerViewAdapter
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        Utils.d(TAG, ">>>>>>> onResume")
        // Shows the activity's calendar control while this screen is visible; onPause hides it
        // again.
        baseActivity?.showCalendarView()

        presentTitle()
    }

    override fun onDestroy() {
        // Releases the banner that initViews loaded before the fragment goes away.
        baseActivity?.destroyBannerAd()
        super.onDestroy()
    }


    fun presentTitle() {
        Utils.d(TAG, ">>>>>>> milkTime = ${mMilkTime}")
        // Values other than 0 and 1 leave the activity title as it was.
        when (mMilkTime) {
            0 -> {
                baseActivity?.updateTitle(
                    getString(R.string.title_morning_purchase_with_value,
                        Utils.convertDateToUserViewStr(currentDate))
                )
            }

            1 -> {
                baseActivity?.updateTitle(
                    getString(R.string.title_evening_purchase_with_value,
                        Utils.convertDateToUserViewStr(currentDate))
                )
            }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters: initViews loads the first data through presentValues, which needs the
        // adapter built in onCreateView, and setClickListeners needs the view returned there.
        initViews()
        initDataMembers()
        setClickListeners()
    }

    fun initViews() {
        // Places the banner in this layout's container using the AdMob and AdColony ids that
        // AdsUtil holds.
        baseActivity?.loadBannerAd(AdsUtil.mAdMobAdIds.bannerAd,
            AdsUtil.mAdColonyAdIds.bannerAd, requireView().findViewById<LinearLayout>(R.id.banner_ad_container))

        presentValues()
    }


    fun setClickListeners() {
        // The listener is set on the activity's calendar image, so setting it here replaces any
        // listener set on that image before.
        baseActivity?.mImgCalendarView?.setOnClickListener {
            Utils.d(TAG,">>>>>> baseActivity?.mImgCalendarView")
            val bundle = Bundle()
            bundle.putSerializable(Constants.KEY_SELECTED_DATE, currentDate)
            Utils.d(TAG,">>>>> showDatePickerDialog")
            baseActivity?.showDatePickerDialog(bundle,object : ResponseListener<Date> {
                override fun onSuccess(result: Date) {
                    Utils.d(TAG,">>>>> showDatePickerDialog -> onSuccess")
                    // A picked date clears the shown rows, then updates the title and reloads.
                    // presentValues clears the adapter again and may fill in rows for the new date
                    // if it has none yet.
                    currentDate = result
                    purchaseRecyclerViewAdapter.clearValues()
                    presentTitle()
                    presentValues()
                }

                override fun onError(error: ErrorInfo) {
                }

            })

        }

        // The !! relies on this running from onViewCreated, when the view is already set.
        view!!.findViewById<FloatingActionButton>(R.id.fab_refresh_purchase_items).setOnClickListener {
            Utils.d(TAG,">>>>>>>>>> fab_refresh_purchase_items")
            Utils.d(TAG,">>>>>>>> dbUtil?.refreshSaleItems")
            val dbUtil = DbUtil.dbUtil
            // Asks DbUtil to refresh the stored purchase rows for the shown date and milk time.
            // The callback gives how many new rows were inserted, and the list is reloaded
            // whatever that count is.
            dbUtil?.refreshPurchaseItems(currentDate,1,mMilkTime, object : ResponseListener<Int> {
                override fun onSuccess(totalNewPurchaseItemsInserted: Int) {
                    Utils.d(TAG,">>>>>>>> dbUtil?.refreshPurchaseItems -> totalNewPurchaseItemsInserted = ${totalNewPurchaseItemsInserted}")
                    // The DbUtil callbacks can arrive off the main thread, so the reload (which
                    // clears the adapter's list), the toast and all view changes are posted
                    // through runOnUiThread.
                    activity?.runOnUiThread {
                        presentValues()
                        Utils.showToastShort(requireContext(),"Successfully Refreshed !")
                    }
                }

                override fun onError(error: ErrorInfo) {
                }

            })
        }
    }

    /**
     * Loads the rows for currentDate and mMilkTime, and each step waits on the previous DbUtil
     * callback. A tracking record marks a date and milk time as already filled in. Without one, a
     * purchase row is inserted for each supplier with that supplier's quantity, followed by the
     * tracking record. With one, the stored rows are read as they are.
     */
    fun presentValues() {
        // Clears first so that rows from the previous date or load do not stay beside the new
        // ones.
        purchaseRecyclerViewAdapter.clearValues()
        Utils.d(TAG, ">>>>>>> getSuppliersByMilkTime: milkTime = ${mMilkTime}")
        DbUtil.dbUtil?.getSuppliersByMilkTimeAndFilterByStartingDate(
            currentDate, 1,
            mMilkTime,
            object : ResponseListener<List<PersonEntity>?> {
                override fun onSuccess(supplierList: List<PersonEntity>?) {
                    Utils.d(TAG, ">>>>>>> getSuppliersByMilkTime: milkTime, totalSppliers = ${mMilkTime}, ${supplierList?.size}")
                    // The cast needs the result to be a non-null ArrayList; a null result makes it
                    // throw.
                    this@PurchaseFragment.supplierList = supplierList as ArrayList<PersonEntity>
                    Utils.d(
                        TAG,
                        ">>>>>>>>>>> getPurcheEntryTrackByMilkTimeAndDate : milkTime , date = ${mMilkTime}, ${Utils.convertDateToUserViewStr(
                            currentDate
                        )}"
                    )
                    DbUtil.dbUtil
                        ?.getPurchaseEntryTrackByMilkTimeAndDate(
                            mMilkTime,
                            currentDate,
                            object : ResponseListener<List<PurchaseEntryTrackingEntity>?> {
                                override fun onSuccess(purchaseEntryTrackingItems: List<PurchaseEntryTrackingEntity>?) {
                                    Utils.d(
                                        TAG,
                                        ">>>>>>>>>>> getPurcheEntryTrackByMilkTimeAndDate : purchaseEntryTrackingItems = ${purchaseEntryTrackingItems?.size}"
                                    )
                                    // Only an empty list counts as not yet filled in; a null list
                                    // fails this test and falls through to reading the stored
                                    // rows.
                                    if (purchaseEntryTrackingItems?.size == 0) {
                                        Utils.d(
                                            TAG,
                                            ">>>>>>>>>>> getPurcheEntryTrackByMilkTimeAndDate -> need to Insert Batch of PurchaseItems"
                                        )
                                        // With no suppliers there is nothing to insert, so the
                                        // list is emptied and the empty view shown. No tracking
                                        // record is written, so the next load checks again.
                                        if (this@PurchaseFragment.supplierList.size > 0) {
                                            Utils.d(
                                                TAG,
                                                ">>>>>>>>>>> getPurcheEntryTrackByMilkTimeAndDate -> inserting Batch Of PurcheItems"
                                            )
                                            val purcheItemsList = arrayListOf<PurchaseEntity>()

                                            this@PurchaseFragment.supplierList.forEach { person ->
                                                val purchaseQty = when (mMilkTime) {
                                                    0 -> {
                                                        person.morningQty
                                                    }
                                                    1 -> {
                                                        person.eveningQty
                                                    }
                                                    2 -> {
                                                        when (mMilkTime) {
                                                            0 -> {
                                                                person.morningQty
                                                            }
                                                            1 -> {
                                                                person.eveningQty
                                                            }
                                                            else -> {
                                                                0.0f
                                                            }
                                                        }
                                                    }
                                                    else -> {
                                                        0.0f
                                                    }
                                                }
                                                // Every row shares the shown date and milk time,
                                                // which are the values getPurchaseDetailList queries
                                                // by.
                                                purcheItemsList.add(
                                                    PurchaseEntity(
                                                        0,
                                                        person.id,
                                                        mMilkTime,
                                                        purchaseQty,
                                                        currentDate
                                                    )
                                                )
                                            }
                                            Utils.d(
                                                TAG,
                                                ">>>>>>>>>>> getPurchaseEntryTrackByMilkTimeAndDate : totalPurchaseItems = ${purcheItemsList.size}"
                                            )

                                            Utils.d(TAG,">>>>>>>>>> insertBatchOfPurchaseItems")
                                            DbUtil.dbUtil?.insertBatchOfPurchaseItems(purcheItemsList,object : ResponseListener<List<Long>?> {
                                                override fun onSuccess(itemIds: List<Long>?) {
                                                    Utils.d(TAG,">>>>>>>>>> insertBatchOfPurchaseItems : totalItemIds = ${itemIds?.size}")
                                                    val str = itemIds?.toLongArray()
                                                        ?.joinToString(", ", "[ ", " }")
                                                    Utils.d(TAG,">>>>>>>>> itemIds = ${str} ")

                                                    // The tracking record is written only after the
                                                    // batch insert succeeds, so a failed batch leaves
                                                    // the date not filled in and the next presentValues
                                                    // tries again.
                                                    val purchaseEntryTrackingEntity = PurchaseEntryTrackingEntity(0,mMilkTime,currentDate)
                                                    Utils.d(TAG,">>>>>>>>>> insertPurchaseEntryTracking")
                                                    DbUtil.dbUtil?.insertPurchaseEntryTracking(purchaseEntryTrackingEntity,object : ResponseListener<Long?> {
                                                        override fun onSuccess(purchaseEntryTrackingId: Long?) {
                                                            Utils.d(TAG,">>>>>>>>>> insertPurchaseEntryTracking -> success : id = ${purchaseEntryTrackingId}")
                                                        }

                                                        override fun onError(error: ErrorInfo) {
                                                        }

                                                    })

                                                    // Runs right after starting the tracking insert,
                                                    // without waiting for it; the detail query reads the
                                                    // purchase rows, which are already inserted by this
                                                    // point.
                                                    getPurchaseDetailList()
                                                }

                                                override fun onError(error: ErrorInfo) {
                                                }

                                            })
                                        } else {
                                            activity?.runOnUiThread {
                                                // Stuff that updates the UI
                                                purchaseRecyclerViewAdapter.clearValues()
                                                showEmptyView()
                                            }
                                        }
                                    } else {
                                        Utils.d(
                                            TAG,
                                            ">>>>>>>> getPurcheEntryTrackByMilkTimeAndDate -> purcheItems Already Inserted"
                                        )
                                        // The rows already exist, so the stored rows are read
                                        // without inserting new ones.
                                        getPurchaseDetailList()
                                    }
                                }

                                override fun onError(error: ErrorInfo) {
                                }

                            })

                }

                override fun onError(error: ErrorInfo) {
                }

            })
    }

    /**
     * Reads the purchase details for currentDate and mMilkTime, keeps them in purchaseDetailList
     * for the click handler, and appends them to the adapter on the UI thread.
     */
    fun getPurchaseDetailList() {
        Utils.d(TAG,">>> getPurchaseDetailList")
        DbUtil.dbUtil?.getPurchaseDetailList(currentDate,mMilkTime,object : ResponseListener<List<PurchaseDetail>?> {
            override fun onSuccess(detailList: List<PurchaseDetail>?) {
                Utils.d(TAG,">>> getPurchaseDetailList -> success : itemCount = ${detailList?.size}")
                Utils.d(TAG,">>>>>>> check")
                // The same cast rule applies as for the supplier list: a null or non-ArrayList
                // result throws.
                purchaseDetailList = detailList as ArrayList<PurchaseDetail>
                activity?.runOnUiThread {
                    // addValues appends, so the adapter must be cleared beforehand; presentValues
                    // does this at its start.
                    purchaseRecyclerViewAdapter.addValues(purchaseDetailList)
                }
            }

            override fun onError(error: ErrorInfo) {
            }

        })
    }

    override fun onPause() {
        super.onPause()
        Utils.d(TAG, ">>>>>>> onPause")
        // Pairs with showCalendarView in onResume.
        baseActivity?.hideCalendarView()

    }

    /**
     * Both methods look up the text view in the current view and do nothing when the view is gone.
     */
    fun showEmptyView() {
        view?.findViewById<TextView>(R.id.tv_empty_view)?.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        view?.findViewById<TextView>(R.id.tv_empty_view)?.visibility = View.GONE
    }

    /**
     * Callbacks from the purchase list adapter.
     */
    interface OnListFragmentInteractionListener {
        /**
         * Receives the tapped row and its position, which is passed on as KEY_PERSON_LIST_INDEX.
         */
        fun onListFragmentInteraction(item: PurchaseDetail, listIndex : Int )
        fun loadNextPage()
        /**
         * Called with the adapter's item count; the fragment shows or hides its empty view from
         * it.
         */
        fun updateUI(totalItems: Int)
    }

    fun initDataMembers() {

    }



}
