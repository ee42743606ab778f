/*
 * Shows one month's milk purchase and sale summary: a tab per month and a year spinner choose the
 * month held in mCalendar, and every change clears the list and reloads. Each reload runs two
 * separate database requests over the same first-to-last-day range. getAllSummary puts the rows
 * into the RecyclerView adapter, and getSummaryInfo stores the totals in Summary.summaryInfo,
 * which presentSummaryBottomValues writes into two text views. Both callbacks move to the UI
 * thread through activity before they touch any view. onCreate starts the first load before any
 * view exists.
 */
package com.meltarel.milkmanapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.db.POJOs.Summary
import com.meltarel.milkmanapp.db.POJOs.SummaryInfo
import com.meltarel.milkmanapp.listeners.OnListFragmentInteractionListener
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.AdsUtil
import com.meltarel.milkmanapp.util.Utils
import java.util.Calendar

class SummaryFragment : Fragment() {
    /**
     * Number of list columns, read from the arguments: 1 or less gives a linear list, and anything
     * larger gives a grid with that many columns.
     */
    private var columnCount = 1
    val TAG = "SummaryFragment"
    lateinit var mYearSpinnerView: Spinner
    /**
     * The month and year on screen; every handler changes it in place before calling both loaders,
     * which read it to build their date range.
     */
    var mCalendar = Calendar.getInstance()
    private var mCalendarForDialog = Calendar.getInstance()
    var summaryList = arrayListOf<Summary>()
    lateinit var summaryRecyclerViewAdapter: SummaryRecyclerViewAdapter
    private  var baseActivity: BaseActivity? = null
    private lateinit var listItemClickList: OnListFragmentInteractionListener<Summary>
    private lateinit var mTabLayout: TabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Bundle.getInt returns 0 when the key is missing, and onCreateView treats 0 the same
            // as 1.
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
        getAllSummary()
        getSummaryInfo()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_summary_list, container, false)
        // Listener handed to the adapter; of its callbacks, only updateUI changes the screen.
        listItemClickList = object : OnListFragmentInteractionListener<Summary> {
            override fun loadNextPage() {

            }

            override fun onListFragmentInteraction(item: Summary) {
                Utils.d(TAG, ">>>>>>>>> onListFragmentInteraction ")
            }

            override fun updateUI(totalItems: Int) {
                // A totalItems of 0 shows the empty-state text, and any positive count hides it.
                view?.findViewById<TextView>(R.id.tv_empty_view)?.visibility = if (totalItems > 0) View.GONE else View.VISIBLE
            }

            override fun onListFragmentInteraction(listItemIndex: Int, item: Summary) {

            }
        }


        // The adapter starts empty; rows arrive later through addValues on the UI thread.
        summaryRecyclerViewAdapter =
                SummaryRecyclerViewAdapter(ArrayList(), listItemClickList)

        // Set the adapter
        val rv_summary = view.findViewById<RecyclerView>(R.id.rv_summary)
        if (rv_summary != null) {
            with(rv_summary) {
                layoutManager = when {
                    // For example, columnCount 0 or 1 gives a single-column list, and 3 gives a
                    // three-column grid.
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                adapter = summaryRecyclerViewAdapter
            }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews must run before setClickListeners because it assigns mTabLayout and
        // mYearSpinnerView, which setClickListeners reads. presentSummaryBottomValues then shows
        // whatever Summary.summaryInfo holds at this moment.
        initViews()
        initDataMembers()
        setClickListeners()
        presentSummaryBottomValues()
        testOperation()
    }

    fun selectTabItemPosition(tabIndex: Int) {
        // Only indexes from 0 up to tabCount - 1 are used; for example, with 12 tabs, an index of
        // 12 returns without doing anything.
        if(tabIndex < 0) return
        val tab_layout = requireView().findViewById<TabLayout>(R.id.tab_layout)
        if(tabIndex >= tab_layout.tabCount) return

        if(tab_layout.selectedTabPosition != tabIndex) {
            val tab = tab_layout.getTabAt(tabIndex)!!
            // The posted block runs after onViewCreated returns, so the listener from
            // setClickListeners is already attached and tab.select() triggers its reload. The
            // listener added below is attached after the select, so that selection does not
            // trigger it.
            tab_layout.post {
                tab.select()
                tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(tab: TabLayout.Tab?) {
                        Utils.d(TAG, ">>>>>> OnTabSelectedListener -> onTabSelected")
                        // Tab position is used directly as the month, since Calendar.MONTH is
                        // zero-based: position 0 is January and position 11 is December.
                        mCalendar.set(Calendar.MONTH, tab!!.position)
                        updateCalendarObjForDialog(mCalendar)
                        summaryList.clear()
                        summaryRecyclerViewAdapter.clear()
                        getAllSummary()
                        getSummaryInfo()
                    }
                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                        Utils.d(TAG, ">>>>>> OnTabSelectedListener -> onTabUnselected")
                    }

                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        Utils.d(TAG, ">>>>>> OnTabSelectedListener -> onTabSelected: index = ${tab?.position} ")
                        mCalendar.set(Calendar.MONTH, tab!!.position)
                        summaryList.clear()
                        summaryRecyclerViewAdapter.clear()
                        getAllSummary()
                        getSummaryInfo()
                    }
                })
            }
        }
    }

    fun initViews() {
        // The cast throws if the host activity is not a BaseActivity.
        baseActivity = activity as BaseActivity

        mTabLayout = requireView().findViewById<TabLayout>(R.id.tab_layout)


        mYearSpinnerView = requireView().findViewById<Spinner>(R.id.sp_year)
        val yearSpinnerArrayAdapter = ArrayAdapter.createFromResource(requireContext(),
                R.array.years_array, R.layout.year_spinner_item)
        // Specify the layout to use when the list of choices appears
        yearSpinnerArrayAdapter.setDropDownViewResource(R.layout.year_spinner_dropdown_item)
        // Apply the adapter to the spinner
        mYearSpinnerView.adapter = yearSpinnerArrayAdapter

        val curYear = mCalendar.get(Calendar.YEAR)
        // Utils.getYearIndexForSpinner turns the current year into the spinner index of the
        // matching years_array entry.
        mYearSpinnerView.setSelection(Utils.getYearIndexForSpinner(curYear))

        val currentMonth = mCalendar.get(Calendar.MONTH)
        // The zero-based month doubles as the tab index, so the tab for the current month is
        // selected.
        selectTabItemPosition(currentMonth)
    }

    fun setClickListeners() {
        mTabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // The day is reset to 1 before the month changes so the date cannot roll over. For
                // example, from 31 January, setting MONTH to February alone would give 31
                // February, which a lenient Calendar moves into March.
                mCalendar.set(Calendar.DAY_OF_MONTH, 1)
                mCalendar.set(Calendar.MONTH, tab!!.position)
                updateCalendarObjForDialog(mCalendar)
                summaryList.clear()
                summaryRecyclerViewAdapter.clear()
                getAllSummary()
                getSummaryInfo()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            // Same reload as a reselect; reselecting the current tab reloads the same month.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                mCalendar.set(Calendar.DAY_OF_MONTH, 1)
                mCalendar.set(Calendar.MONTH, tab!!.position)
                updateCalendarObjForDialog(mCalendar)
                summaryList.clear()
                summaryRecyclerViewAdapter.clear()
                getAllSummary()
                getSummaryInfo()
            }
        })
        mYearSpinnerView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner position is mapped back to a year; the month and day in mCalendar
                // stay as they are.
                val yearValueFromIndexOfSpinner = Utils.getYearValueFromIndexOfSpinner(position)
                mCalendar.set(Calendar.YEAR, yearValueFromIndexOfSpinner)
                updateCalendarObjForDialog(mCalendar)
                summaryList.clear()
                summaryRecyclerViewAdapter.clear()
                getAllSummary()
                getSummaryInfo()
            }
        }
    }

    fun initDataMembers() {
    }

    fun updateCalendarObjForDialog(newCalendar: Calendar) {
    }

    /**
     * Asks DbUtil for the rows between mCalendar's first and last day. If DbUtil.dbUtil is null,
     * no request is made and no callback runs. onError does nothing, so after a failed load the
     * list stays as the caller cleared it.
     */
    fun getAllSummary() {
        Utils.d(TAG,">>>>>>>>>> getAllSummary")
        val startDayOfTheMonth = Utils.getStartDateStrFor1stDayOfTheMonth(mCalendar)
        val endDayOfTheMonth = Utils.getEndDateStrForLastDayOfMonth(mCalendar)


        Utils.d(TAG,">>>>>>>> startDayOfTheMonth : $startDayOfTheMonth")
        Utils.d(TAG,">>>>>>>> endDayOfTheMonth : $endDayOfTheMonth")

        DbUtil.dbUtil?.getAllSummary(startDayOfTheMonth, endDayOfTheMonth, object: ResponseListener<ArrayList<Summary>?> {
            override fun onSuccess(response: ArrayList<Summary>?) {
                Utils.d(TAG,">>>>>>>>>> getPurchaseSummary -> success : totalItems = ${response?.size}")
                // Each load replaces summaryList, so loads that overlap (tab, year and start-up
                // loads) cannot append their rows twice. A null response throws here.
                summaryList = response!!
                Utils.d(TAG, ">>>>>>> check")
                // Adapter changes go to the UI thread; once the fragment is detached, activity is
                // null and the rows are dropped.
                activity?.runOnUiThread {
                    summaryRecyclerViewAdapter.addValues(summaryList)
                }
            }

            override fun onError(errorInfo: ErrorInfo) {

            }
        })

    }
    /**
     * Loads the totals for the same date range as getAllSummary. The result is stored in the
     * class-level Summary.summaryInfo instead of this fragment, so the last response to arrive is
     * the one displayed.
     */
    fun getSummaryInfo() {
        Utils.d(TAG,">>>>>>> getSummaryInfo")
        val startDayOfTheMonth = Utils.getStartDateStrFor1stDayOfTheMonth(mCalendar)
        val endDayOfTheMonth = Utils.getEndDateStrForLastDayOfMonth(mCalendar)
        Utils.d(TAG,">>>>>>>> startDayOfTheMonth : $startDayOfTheMonth")
        Utils.d(TAG,">>>>>>>> endDayOfTheMonth : $endDayOfTheMonth")

        DbUtil.dbUtil?.getSummaryInfo(startDayOfTheMonth, endDayOfTheMonth, object : ResponseListener<SummaryInfo> {
            override fun onSuccess(response: SummaryInfo) {
                Utils.d(TAG,">>>>>>> getSummaryInfo -> success")
                Summary.summaryInfo = response
                activity?.runOnUiThread {
                   presentSummaryBottomValues()
                }
            }

            override fun onError(errorInfo: ErrorInfo) {

            }
        })
    }

    fun presentSummaryBottomValues() {
        // The totals can arrive while this screen has no view (the user has left it).
        if (view == null) return
        val totalMilkPurchaseQty = Summary.summaryInfo.totalMilkPurchaseQty
        val totalMilkSaleQty = Summary.summaryInfo.totalMilkSaleQty
        // Each quantity is turned into text with toString and placed into a format string
        // resource.
        requireView().findViewById<TextView>(R.id.tv_total_milk_purchase_qty).setText(
                getString(R.string.label_milk_purchase_qty_with_value, totalMilkPurchaseQty.toString())
        )
        requireView().findViewById<TextView>(R.id.tv_milk_sale).setText(
                getString(R.string.label_milk_sale_qty_with_value, totalMilkSaleQty.toString())
        )
    }

    fun testOperation() {

    }

    override fun onResume() {
        super.onResume()
        // The host's title is set again each time this screen resumes.
        baseActivity?.updateTitle(R.string.title_summary)
    }
    override fun onDestroy() {
        super.onDestroy()
        // When the fragment is destroyed, the host is asked to show an interstitial ad with the
        // configured unit and zone ids. Nothing happens if initViews never ran, because
        // baseActivity is then still null.
        baseActivity?.let {
            val inAppInterAdMobUnitId = AdsUtil.mAdMobAdIds.inAppInterAd
            val inAppInterAdColonyZoneId = AdsUtil.mAdColonyAdIds.inAppInterAd
            it.showInterstitialAd(inAppInterAdMobUnitId, inAppInterAdColonyZoneId, true)
        }
    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        /**
         * The column count is stored in the arguments Bundle, which the framework keeps when it
         * re-creates the fragment, and onCreate reads it back.
         */
        @JvmStatic
        fun newInstance(columnCount: Int) =
                SummaryFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_COLUMN_COUNT, columnCount)
                    }
                }
    }
}
