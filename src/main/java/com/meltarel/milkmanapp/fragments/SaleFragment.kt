/*
 * Shows the milk sales for one date and one milking time as a list, and creates that day's sale
 * rows from the customer list the first time the pair is opened. presentValues drives the data
 * path: it loads the customers for currentDate and milkTime and checks the sale-entry tracking
 * table for that pair. When the tracking lookup returns an empty list, it inserts one SaleEntity
 * per customer and then a tracking row, and getSaleDetailList reads the sale details and hands
 * them to the adapter on the UI thread. currentDate and milkTime are shared state read by the
 * database calls. Picking a date from the host activity's calendar, or pressing refresh, clears
 * the adapter and reruns presentValues.
 */
package com.meltarel.milkmanapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.meltarel.milkmanapp.db.Entities.SaleEntity
import com.meltarel.milkmanapp.db.Entities.SaleEntryTrackingEntity
import com.meltarel.milkmanapp.db.POJOs.SaleDetail
import com.meltarel.milkmanapp.listeners.OnListFragmentInteractionListener
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.AdsUtil
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils

import java.util.ArrayList
import java.util.Date

/**
 * A fragment representing a list of Items.
 */
class SaleFragment : BaseFragment() {

    /**
     * Column count for the list; onCreateView uses a linear list for 1 or less and a grid
     * otherwise.
     */
    private var columnCount = 1
    lateinit var saleRecyclerViewAdapter: SalesRecyclerViewAdapter
    /**
     * Milking time code: 0 selects morning quantities and title, 1 selects evening. presentTitle
     * sets no title for any other value, and the sale rows built for any other value get a
     * quantity of 0f.
     */
    var milkTime = 0

    lateinit var mAdView: AdView
    lateinit var mAdListener: AdListener
    lateinit var mFbAdView: com.facebook.ads.AdView
    lateinit var mFbAdListener: com.facebook.ads.AdListener
    private lateinit var adRequest: AdRequest

    /**
     * Replaced on each successful customer load in presentValues, so the row-building loop sees
     * only the customers of the current load.
     */
    var customersList = ArrayList<PersonEntity>()

    /**
     * Created in onCreateView and handed to the adapter; the adapter's row taps and count updates
     * reach this fragment through it.
     */
    private lateinit var listItemClickList: OnListFragmentInteractionListener<SaleDetail>
    /**
     * The adapter is built with this initial empty list. getSaleDetailList later replaces the
     * reference, and the row-tap handler sends the latest reference to the detail screen.
     */
    private var saleDetailList = ArrayList<SaleDetail>()
    /**
     * Starts as the moment the fragment is created; only a successful date pick changes it.
     */
    var currentDate = Date()
    val TAG: String = SaleFragment::class.java.simpleName

    companion object {
        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int) =
            SaleFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments at all, columnCount keeps its default of 1 and milkTime becomes 0. If
        // the arguments exist but lack ARG_COLUMN_COUNT, Bundle.getInt returns 0, which
        // onCreateView still treats as a single column.
        arguments.let {
            it?.getInt(ARG_COLUMN_COUNT)?.let { itColumnCount ->
                columnCount = itColumnCount
            }
            milkTime = it?.getInt(Constants.KEY_MILK_TIME, 0) ?: 0
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sale_list, container, false)

        listItemClickList = object : OnListFragmentInteractionListener<SaleDetail> {
            override fun onListFragmentInteraction(item: SaleDetail) {
                Utils.d(
                    TAG,
                    ">>>>>>>>>>>>> listItemClickList -> onListFragmentInteraction<SaleDetail>"
                )
            }

            // Sends the full loaded list plus the tapped index to the detail screen, together with
            // milkTime, instead of sending only the tapped item.
            override fun onListFragmentInteraction(itemIndex: Int, item: SaleDetail) {
                Utils.d(
                    TAG,
                    ">>>>>>>>>>>>> listItemClickList -> onListFragmentInteraction<Int, SaleDetail> : itemIndex = " + itemIndex
                )

                val bundle = Bundle()
                bundle.putInt(Constants.KEY_MILK_TIME, milkTime)
                bundle.putParcelableArrayList(Constants.KEY_SALE_DETAIL_LIST, saleDetailList)
                bundle.putInt(Constants.KEY_PERSON_LIST_INDEX, itemIndex)

                // Navigation is skipped silently when the host activity or its nav controller is
                // null.
                baseActivity?.mNavController?.navigate(
                    R.id.action_saleFragment_to_saleDetailFragment, bundle
                )
            }

            // The adapter reports its item count here: 0 shows the empty text, and any positive
            // count hides it.
            override fun updateUI(totalItems: Int) {
                Utils.d(TAG, ">>>>>>>>>>>>> listItemClickList -> updateUI")
                if (totalItems > 0) {
                    hideEmptyView()
                } else {
                    showEmptyView()
                }
            }

            // Only logs; the shown code loads no further pages.
            override fun loadNextPage() {
                Utils.d(TAG, ">>>>>>>>>>>>> listItemClickList -> loadNextPage")
            }
        }

        // Must be assigned here, because onViewCreated runs after this method and starts
        // presentValues, whose callbacks call clearValues and addValues on this adapter.
        saleRecyclerViewAdapter = SalesRecyclerViewAdapter(saleDetailList, listItemClickList)


        // Set the adapter
        val rvSalesView = view.findViewById<RecyclerView>(R.id.rv_sale)
        // If the layout has no rv_sale, the adapter still exists, so later updates run without
        // error but nothing is shown.
        if (rvSalesView != null) {
            with(rvSalesView) {
                // For example, columnCount 3 gives a three-span GridLayoutManager, while 0 or 1
                // gives a vertical LinearLayoutManager.
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                adapter = saleRecyclerViewAdapter
            }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews starts the banner and the first data load. setClickListeners runs afterwards
        // and needs the inflated view to find the refresh button.
        initViews()
        initDataMembers()
        setClickListeners()
    }

    override fun onResume() {
        super.onResume()

        Utils.d(TAG, ">>>>>>>> onResume")
        // The calendar icon is shown while this screen is resumed and hidden again in onPause, and
        // the title is redrawn each time the screen returns.
        baseActivity?.showCalendarView()
        presentTitle()

        Utils.hideSoftKeyboard(requireContext(), requireView())
    }

    override fun onDestroy() {
        Utils.d(TAG, ">>>>>>> onDestroy")
        // Releases the banner that initViews asked the host activity to load.
        baseActivity?.destroyBannerAd()
        super.onDestroy()
    }

    /**
     * Builds the title from milkTime and currentDate. For example, milkTime 1 uses the evening
     * title string filled with currentDate in user-view format; values other than 0 and 1 leave
     * the activity's current title in place.
     */
    fun presentTitle() {
        if (milkTime == 0) {
            baseActivity?.updateTitle(
                getString(R.string.title_morning_sale_with_value, Utils.convertDateToUserViewStr(currentDate))
            )

        } else if (milkTime == 1) {
            baseActivity?.updateTitle(
                getString(R.string.title_evening_sale_with_value, Utils.convertDateToUserViewStr(currentDate))
            )

        }
    }

    override fun onPause() {
        super.onPause()
        baseActivity?.hideCalendarView()
    }

    fun initViews() {
        baseActivity?.let {
            // Banner ids come from AdsUtil and the ad goes into banner_ad_container; nothing loads
            // when baseActivity is null.
            it.loadBannerAd(
                AdsUtil.mAdMobAdIds.bannerAd,
                AdsUtil.mAdColonyAdIds.bannerAd,
                requireView().findViewById(R.id.banner_ad_container)
            )
        }
        presentValues()
    }

    fun initDataMembers() {

    }

    fun setClickListeners() {
        // The calendar icon belongs to the host activity, so this call replaces any click listener
        // set on it earlier. It is set again on each onViewCreated so the handler uses this
        // fragment's state.
        baseActivity?.mImgCalendarView?.setOnClickListener { view ->
            Utils.d(TAG, ">>>>>>> baseActivity?.mImgCalendarView")

            val bundle = Bundle()
            // The current date is passed so the picker opens on the day already shown.
            bundle.putSerializable(Constants.KEY_SELECTED_DATE, currentDate)
            Utils.d(TAG, ">>>>> showDatePickerDialog")
            baseActivity?.showDatePickerDialog(bundle,
                object : ResponseListener<Date> {
                    override fun onSuccess(t: Date) {
                        Utils.d(
                            TAG,
                            ">>>>> showDatePickerDialog -> onSuccess"
                        )
                        // Order matters: the date changes first, then the old day's rows are
                        // cleared, and only then are the title and the list rebuilt for the new
                        // date.
                        currentDate = t
                        saleRecyclerViewAdapter.clearValues()
                        presentTitle()
                        presentValues()
                    }

                    // A failed or cancelled pick leaves currentDate and the list unchanged.
                    override fun onError(errorInfo: ErrorInfo) {
                    }
                })
        }

        view?.findViewById<FloatingActionButton>(R.id.fab_refresh_sale_items)!!.setOnClickListener {
            Utils.d(TAG, ">>>>>>>>>> fab_refresh_sale_items")
            Utils.d(TAG, ">>>>>>>> dbUtil?.refreshSaleItems")
            // Passes the same literal 1 that presentValues passes to the customer query. The count
            // of newly inserted items is only logged before the list is reloaded.
            DbUtil.dbUtil?.refreshSaleItems(
                currentDate,
                1,
                milkTime,
                object : ResponseListener<Int> {
                    override fun onSuccess(totalNewSaleItemsInserted: Int) {
                        Utils.d(
                            TAG,
                            ">>>>>>>> dbUtil?.refreshSaleItems -> totalNewSaleItemsInserted = " + totalNewSaleItemsInserted
                        )

                        // Adapter changes and the toast are posted with runOnUiThread, as in
                        // getSaleDetailList. Nothing happens when the fragment has no activity.
                        activity?.runOnUiThread {
                            saleRecyclerViewAdapter.clearValues()
                            presentValues()
                            Utils.showToastShort(requireContext(), "Successfully Refreshed !")
                        }
                    }

                    override fun onError(e: ErrorInfo) {
                    }
                })
        }
    }

    /**
     * Worked case: milkTime 0, no tracking row for currentDate, and three customers with
     * morningQty 2.0, 1.5 and 0.5. This inserts three SaleEntity rows with those quantities and
     * currentDate, then one tracking row for (0, currentDate), and finally loads the detail list.
     * Every error callback in the chain is empty, so a failure leaves the list as it was.
     */
    fun presentValues() {
        Utils.d(TAG, ">>>>>>> getCustomersByMilkTime: milkTime = " + milkTime)
        DbUtil.dbUtil?.getCustomersByMilkTimeAndFilterByStartingDate(
            currentDate,
            1,
            milkTime,
            object : ResponseListener<List<PersonEntity>> {
                override fun onSuccess(personEntityList: List<PersonEntity>?) {
                    Utils.d(
                        TAG,
                        ">>>>>>> getCustomersByMilkTime: milkTime, totalCustomers = " + milkTime + ", " + personEntityList?.size
                    )
                    customersList = personEntityList as ArrayList<PersonEntity>
                    Utils.d(
                        TAG,
                        ">>>>>>>>>>> getSaleEntryTrackByMilkTimeAndDate : milkTime , date = "
                                + milkTime + ", "
                                + Utils.convertDateToUserViewStr(currentDate)
                    )
                    // The tracking table records which date and milkTime pairs have already had
                    // sale rows created; an empty result means this pair has none yet.
                    DbUtil.dbUtil
                        ?.getSaleEntryTrackByMilkTimeAndDate(
                            milkTime, currentDate,
                            object : ResponseListener<List<SaleEntryTrackingEntity>> {
                                override fun onSuccess(saleEntryTrackingItems: List<SaleEntryTrackingEntity>?) {
                                    Utils.d(
                                        TAG,
                                        ">>>>>>>>>>> getSaleEntryTrackByMilkTimeAndDate : saleEntryTrackingItems = " + saleEntryTrackingItems?.size
                                    )

                                    // Only a non-null empty list triggers row creation. A null
                                    // result takes the else branch and just reads the existing
                                    // details.
                                    if (saleEntryTrackingItems != null && saleEntryTrackingItems!!.size == 0) {
                                        Utils.d(
                                            TAG,
                                            ">>>>>>>>>>> getSaleEntryTrackByMilkTimeAndDate -> need to Insert Batch of SaleItems"
                                        )

                                        // With no customers, no sale rows and no tracking row are
                                        // written, so the next load checks again. The list is
                                        // cleared and the empty text shown.
                                        if (customersList.size > 0) {
                                            Utils.d(
                                                TAG,
                                                ">>>>>>>>>>> getSaleEntryTrackByMilkTimeAndDate -> inserting Batch Of SaleItems"
                                            )
                                            val saleItems = ArrayList<SaleEntity>()

                                            for (personItem in customersList) {
                                                // Picks the per-customer quantity for the milking
                                                // time: morningQty for 0, eveningQty for 1, and 0f
                                                // for every other value.
                                                val personQty = when {
                                                    milkTime == 0 -> {
                                                        personItem.morningQty
                                                    }
                                                    milkTime == 1 -> {
                                                        personItem.eveningQty
                                                    }
                                                    milkTime == 2 -> {
                                                        when {
                                                            milkTime == 0 -> {
                                                                personItem.morningQty
                                                            }
                                                            milkTime == 1 -> {
                                                                personItem.eveningQty
                                                            }
                                                            else -> {
                                                                0f
                                                            }
                                                        }
                                                    }
                                                    else -> {
                                                        0f
                                                    }
                                                }

                                                val saleItem = SaleEntity(
                                                    0,
                                                    personItem.id,
                                                    milkTime,
                                                    personQty,
                                                    currentDate
                                                )
                                                saleItems.add(saleItem)
                                            }

                                            Utils.d(
                                                TAG,
                                                ">>>>>>>>>>> getSaleEntryTrackByMilkTimeAndDate : totalSaleItems = " + saleItems.size
                                            )

                                            Utils.d(
                                                TAG,
                                                ">>>>>>>>>> insertBatchOfSaleItems"
                                            )
                                            // The tracking row is written only after the batch
                                            // insert succeeds. If the batch fails, no tracking row
                                            // exists and the next presentValues tries the insert
                                            // again.
                                            DbUtil.dbUtil?.insertBatchOfSaleItems(saleItems,
                                                object : ResponseListener<List<Long>> {
                                                    override fun onSuccess(itemIdList: List<Long>?) {
                                                        Utils.d(
                                                            TAG,
                                                            ">>>>>>>>>> insertBatchOfSaleItems : totalItemIds = " + itemIdList?.size
                                                        )
                                                        // The ids are joined into a string only for the log
                                                        // line below.
                                                        val itemIds = itemIdList?.toLongArray()?.joinToString(
                                                            ", ", "[ ",  " }"
                                                        )

                                                        Utils.d(
                                                            TAG, ">>>>>>>>> itemIds = " + itemIds + " "
                                                        )


                                                        val saleEntryTrackingItem =
                                                            SaleEntryTrackingEntity(
                                                                0,
                                                                milkTime,
                                                                currentDate
                                                            )

                                                        Utils.d(
                                                            TAG,
                                                            ">>>>>>>>>> insertSaleEntryTracking"
                                                        )
                                                        // The tracking insert is started without waiting for
                                                        // its result; its success is only logged, and its
                                                        // error is ignored.
                                                        DbUtil.dbUtil
                                                            ?.insertSaleEntryTracking(
                                                                saleEntryTrackingItem,
                                                                object :
                                                                    ResponseListener<Long> {
                                                                    override fun onSuccess(t: Long?) {
                                                                        Utils.d(
                                                                            TAG,
                                                                            ">>>>>>>>>> insertSaleEntryTracking -> success : id = " + t
                                                                        )
                                                                    }

                                                                    override fun onError(errorInfo: ErrorInfo) {

                                                                    }
                                                                }
                                                            )
                                                        // Runs right after starting the tracking insert, so
                                                        // the sale rows just inserted can be read whether or
                                                        // not the tracking write has finished.
                                                        getSaleDetailList()
                                                    }

                                                    override fun onError(errorInfo: ErrorInfo) {

                                                    }
                                                })
                                        } else {

                                            activity?.runOnUiThread {
                                                saleRecyclerViewAdapter.clearValues()
                                                showEmptyView()
                                            }
                                        }

                                    } else {
                                        Utils.d(
                                            TAG,
                                            ">>>>>>>> getSaleEntryTrackByMilkTimeAndDate -> saleItems Already Inserted"
                                        )

                                        // The rows for this date and milkTime already exist, so
                                        // they are read without inserting anything.
                                        getSaleDetailList()

                                    }

                                }

                                override fun onError(errorInfo: ErrorInfo) {

                                }
                            })

                }

                override fun onError(errorInfo: ErrorInfo) {

                }
            })

    }

    /**
     * Reads the sale details for currentDate and milkTime and pushes them to the adapter. The
     * date-change and refresh paths clear the adapter before reaching here, and the first load
     * starts from the empty list.
     */
    fun getSaleDetailList() {
        Utils.d(TAG, ">>>>> getSaleDetailList")
        DbUtil.dbUtil?.getSaleDetailList(
            currentDate,
            milkTime,
            object : ResponseListener<List<SaleDetail>> {
                override fun onSuccess(saleDetailItems: List<SaleDetail>?) {
                    Utils.d(
                        TAG,
                        ">>> getSaleDetailList -> success : itemCount = " + saleDetailItems?.size
                    )

                    Utils.d(TAG, ">>>>>>> check")
                    // The reference is replaced rather than filled, so later row taps send this
                    // list to the detail screen.
                    saleDetailList = saleDetailItems as ArrayList<SaleDetail>

                    // The adapter is touched only through runOnUiThread. If the fragment is
                    // detached and activity is null, the update is dropped.
                    activity?.runOnUiThread {
                        saleRecyclerViewAdapter.addValues(saleDetailList)
                    }
                }

                override fun onError(errorInfo: ErrorInfo) {

                }
            })
    }

    /**
     * Called from updateUI when the adapter reports zero items, and from presentValues when no
     * customers match.
     */
    fun showEmptyView() {
        // The list can arrive while this screen has no view (the user has left it): nothing is
        // shown then.
        view?.findViewById<TextView>(R.id.tv_empty_view)?.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        // The same as showEmptyView. GONE also frees the layout space.
        view?.findViewById<TextView>(R.id.tv_empty_view)?.visibility = View.GONE
    }

}
