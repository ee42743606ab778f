/*
 * Shows one person's milk entries for a chosen month and year, with that month's totals, and lets
 * the user add entries, record cash, and send or share a bill text. The month tab and year spinner
 * write into mCalendar; each change reloads the list through DbUtil, and a successful list load
 * then reloads the totals. Totals are stored in the shared
 * CustomMilkDetail.customMilkDetailCalculation, which presentValues and the bill builders read. A
 * personType of 0 routes every query to the sale methods of DbUtil, and any other value to the
 * purchase methods. A second calendar, mCalendarForDialog, holds the default date handed to the
 * entry and cash dialogs, while the host activity's previous and next buttons step through
 * personsList.
 */
package com.meltarel.milkmanapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.db.Entities.PurchaseEntity
import com.meltarel.milkmanapp.db.Entities.SaleEntity
import com.meltarel.milkmanapp.db.POJOs.CustomMilkDetail
import com.meltarel.milkmanapp.db.POJOs.CustomMilkDetailCalculation
import com.meltarel.milkmanapp.db.POJOs.CustomMilkDetailEntity
import com.meltarel.milkmanapp.listeners.OnListFragmentInteractionListener
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils
import java.util.Calendar

/**
 * A fragment representing a list of Items.
 */
class MilkDetailFragment : BaseFragment() {
    /**
     * Read from the arguments; 1 or less gives a single-column list, and anything larger gives a
     * grid with that many columns.
     */
    private var columnCount = 1

    val TAG: String = MilkDetailFragment::class.java.simpleName

    private lateinit var mTabLayout: TabLayout
    lateinit var mYearSpinnerView: Spinner

    /**
     * The month and year on screen. Tabs set MONTH, the spinner sets YEAR, and every query takes
     * its first-day and last-day range from this calendar.
     */
    var mCalendar: Calendar = Calendar.getInstance()

    /**
     * Default date for the milk entry and cash dialogs. It is kept in step with mCalendar only
     * through updateCalendarObjForDialog.
     */
    private var mCalendarForDialog: Calendar = Calendar.getInstance()

    private lateinit var listItemClickListener: OnListFragmentInteractionListener<CustomMilkDetailEntity>
    lateinit var milkDetailRecyclerViewAdapter: MilkDetailRecyclerViewAdapter
    /**
     * Handed to the adapter when it is built; after that the fragment changes rows only through
     * the adapter's addValues and clearValues.
     */
    private var milkDetailArrayList: ArrayList<CustomMilkDetailEntity> =
        ArrayList<CustomMilkDetailEntity>()
    /**
     * The person whose data is shown; moveNext and movePrevious replace it. Its personType picks
     * sale queries (0) or purchase queries (anything else).
     */
    var mPerson: PersonEntity = PersonEntity()

    /**
     * Order used by the previous/next buttons; stays empty when the arguments hold no list under
     * KEY_PERSONS_LIST.
     */
    private var personsList: ArrayList<PersonEntity> = ArrayList<PersonEntity>()

    /**
     * Index of mPerson within personsList; moveNext and movePrevious keep it between 0 and size -
     * 1.
     */
    private var currentItemPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
            // The arguments must hold a PersonEntity under KEY_PERSON, or the !! throws. If there
            // are no arguments at all, the defaults remain: one column, an empty PersonEntity, an
            // empty list and position 0.
            mPerson = it.getParcelable<PersonEntity>(Constants.KEY_PERSON)!!
            personsList =
                it.getParcelableArrayList<PersonEntity>(Constants.KEY_PERSONS_LIST)
                    ?: ArrayList<PersonEntity>()
            currentItemPosition = it.getInt(Constants.KEY_ITEM_POSITION)
        }
    }

    /**
     * The adapter must be created here, because initViews, setClickListeners and the query
     * callbacks all use the lateinit milkDetailRecyclerViewAdapter after this point.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_milk_detail_list, container, false)

        // Set the adapter
        listItemClickListener = object : OnListFragmentInteractionListener<CustomMilkDetailEntity> {
            // Tapping a row opens the edit dialog for that entry. After a successful edit only
            // getMilkDetailList is called, which reloads the totals itself once the list arrives.
            override fun onListFragmentInteraction(item: CustomMilkDetailEntity) {
                Utils.d(TAG, ">>>>>>>> onListFragmentInteraction")
                val bundle = Bundle()
                // The dialog receives the person type in the bundle, along with the person and the
                // tapped entry as arguments.
                bundle.putInt(Constants.KEY_PERSON_TYPE, mPerson.personType)
                baseActivity?.showEditMilkEntryDialog(bundle,
                    baseActivity!!,
                    mPerson,
                    item,
                    object : ResponseListener<String> {
                        override fun onSuccess(t: String) {
                            getMilkDetailList()
                        }

                        override fun onError(e: ErrorInfo) {
                        }
                    })
            }

            override fun onListFragmentInteraction(
                listItemIndex: Int,
                item: CustomMilkDetailEntity
            ) {
                Utils.d(TAG, ">>>>>>>> onListFragmentInteraction(listItemIndex, item): ")
            }

            // Called with the adapter's row count; zero shows the empty label and any other count
            // hides it.
            override fun updateUI(totalItems: Int) {
                if (totalItems == 0) {
                    showEmptyViews()
                } else {
                    hideEmptyViews()
                }
            }

            override fun loadNextPage() {
                Utils.d(TAG, ">>>>>>>> loadNextPage")
            }
        }
        milkDetailRecyclerViewAdapter =
            MilkDetailRecyclerViewAdapter(listItemClickListener, milkDetailArrayList)
        // If the layout has no rv_milk_detail, the adapter is still built but never attached, so
        // rows are not shown.
        if (view.findViewById<RecyclerView>(R.id.rv_milk_detail) != null) {
            with(view.findViewById<RecyclerView>(R.id.rv_milk_detail)) {
                layoutManager = when {
                    // For example, columnCount 1 gives a vertical list, and columnCount 3 gives a
                    // grid with three items per row.
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                adapter = milkDetailRecyclerViewAdapter
            }
        }
        return view
    }

    /**
     * Order matters: initViews assigns mTabLayout and mYearSpinnerView, which setClickListeners
     * uses. presentValues then draws whatever totals the shared calculation object holds until
     * this screen's own totals query returns.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initDatamembers()
        setClickListeners()
        presentValues()
    }

    /**
     * Sets the title to the person's name and shows the host's refresh, previous and next
     * controls; onPause undoes each of these.
     */
    override fun onResume() {
        super.onResume()
        Utils.d(TAG, ">>>>>> onResume")
        val message = getString(R.string.title_milk_detail_with_person_name_value, mPerson.name)
        baseActivity?.updateTitle(message)
        baseActivity?.showRefreshImageView()
        baseActivity?.showPreviousItemButton()
        baseActivity?.showNextItemButton()
    }

    override fun onPause() {
        super.onPause()
        Utils.d(TAG, ">>>>>> onPause")
        baseActivity?.resetTitle()
        baseActivity?.hideRefreshImageView()
        baseActivity?.hidePreviousItemButton()
        baseActivity?.hideNextItemButton()
    }

    fun initDatamembers() {
    }

    /**
     * Selects the current month's tab, labels the cash button, fills the year spinner with the
     * current year and starts the first list load.
     */
    fun initViews() {
        mTabLayout = requireView().findViewById(R.id.tab_layout)

        val month = mCalendar.get(Calendar.MONTH)

        // The selection is posted, so it runs after onViewCreated has also run setClickListeners.
        // The tab listener attached there therefore also fires and reloads for this month. No post
        // happens when the tab is already selected.
        selectTabItemByPosition(month, mTabLayout)

        requireView().findViewById<Button>(R.id.btn_cash_transaction).text = getString(R.string.label_collect_cash)
        // person type 1 is paid in cash instead of collecting it
        if (mPerson.personType == 1) {
            requireView().findViewById<Button>(R.id.btn_cash_transaction).text = getString(R.string.label_give_cash)
        }
        mYearSpinnerView = requireView().findViewById(R.id.sp_year)

        val yearAdapter: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(
                requireContext(),
                R.array.years_array,
                R.layout.year_spinner_item)
        yearAdapter.setDropDownViewResource(R.layout.year_spinner_dropdown_item)
        mYearSpinnerView.adapter = yearAdapter

        val year = mCalendar.get(Calendar.YEAR)
        // Utils maps the calendar year to its position in years_array. The spinner listener later
        // maps positions back with getYearValueFromIndexOfSpinner.
        mYearSpinnerView.setSelection(Utils.getYearIndexForSpinner(year))

        // getMilkDetailList requests the totals itself once the rows arrive.
        getMilkDetailList()
    }

    fun setClickListeners() {
        // Selecting and reselecting a tab do the same thing, so tapping the current month's tab
        // again acts as a reload.
        mTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // The day is set to 1 before the month changes so a lenient Calendar does not roll
                // over. For example, from 31 January, setting MONTH to February with day 31 would
                // resolve to early March.
                mCalendar.set(Calendar.DAY_OF_MONTH, 1)
                mCalendar.set(Calendar.MONTH, tab!!.position)
                updateCalendarObjForDialog(mCalendar)

                // The previous month's rows are removed before the new month's rows are added.
                milkDetailRecyclerViewAdapter.clearValues()
                getMilkDetailList()
                // The totals are requested here and again when the list query succeeds.
                getCustomMilkDetailCalculation()
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                mCalendar.set(Calendar.DAY_OF_MONTH, 1)
                mCalendar.set(Calendar.MONTH, tab!!.position)
                updateCalendarObjForDialog(mCalendar)

                milkDetailRecyclerViewAdapter.clearValues()
                getMilkDetailList()
                getCustomMilkDetailCalculation()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })

        // The dialog gets the billing month and the full date from mCalendarForDialog. On success
        // only the totals are reloaded, and the list is left as it is.
        requireView().findViewById<Button>(R.id.btn_cash_transaction).setOnClickListener {
            Utils.d(TAG, ">>>>>>> btn_cash_transaction")
            val bundle = Bundle()
            bundle.putInt(Constants.KEY_BILLING_MONTH, mCalendarForDialog.get(Calendar.MONTH))
            bundle.putSerializable(Constants.KEY_SELECTED_DATE, mCalendarForDialog.time)
            baseActivity?.showCashTransactionDialog(bundle,
                baseActivity!!,
                mPerson,
                object : ResponseListener<String> {
                    override fun onSuccess(t: String) {
                        Utils.d(TAG, ">>>>>>>> btn_cash_transaction -> success")
                        getCustomMilkDetailCalculation()
                    }

                    override fun onError(e: ErrorInfo) {
                        Utils.d(TAG, ">>>>>>>> btn_cash_transaction -> error")
                    }

                })
        }

        // A new entry changes both the rows and the totals, so on success both are rebuilt from
        // scratch.
        requireView().findViewById<Button>(R.id.btn_milk_entry).setOnClickListener {
            Utils.d(TAG, ">>>>>>> btn_milk_entry")
            val bundle = Bundle()
            bundle.putInt(Constants.KEY_BILLING_MONTH, mCalendarForDialog.get(Calendar.MONTH))
            bundle.putSerializable(Constants.KEY_SELECTED_DATE, mCalendarForDialog.time)
            baseActivity?.showMilkEntryDialog(bundle, baseActivity!!, mPerson, object : ResponseListener<String> {
                override fun onSuccess(t: String) {
                    Utils.d(TAG, ">>>>>>>> btn_milk_entry -> success")
                    milkDetailRecyclerViewAdapter.clearValues()
                    getMilkDetailList()
                    getCustomMilkDetailCalculation()
                }

                override fun onError(e: ErrorInfo) {
                    Utils.d(TAG, ">>>>>>>> btn_milk_entry -> error")
                }

            })
        }

        // The refresh icon belongs to the host activity. setOnClickListener replaces any listener
        // set on it before, so the last fragment to register owns it.
        baseActivity?.mRefreshImageView?.setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> mRefreshImageView")
            milkDetailRecyclerViewAdapter.clearValues()
            getMilkDetailList()
            getCustomMilkDetailCalculation()
        }

        // The chosen position is turned back into a year and written into mCalendar, keeping its
        // current month and day. The list and totals are then reloaded for that year.
        mYearSpinnerView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val year: Int = Utils.getYearValueFromIndexOfSpinner(position)
                mCalendar.set(Calendar.YEAR, year)
                updateCalendarObjForDialog(mCalendar)
                getMilkDetailList()
                getCustomMilkDetailCalculation()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Builds the bill text from mPerson and the totals held in
        // CustomMilkDetail.customMilkDetailCalculation, which are whatever the last totals query
        // stored. Only the end date comes from a fresh query, for the last sale entry when
        // personType is 0 and the last purchase entry otherwise.
        requireView().findViewById<ImageView>(R.id.img_message).setOnClickListener {
            Utils.d(TAG, ">>>>>>> img_message")

            val stringBuilder: StringBuilder = StringBuilder()

            stringBuilder.append("Dear ${mPerson.name},\n\n")
            stringBuilder.append(" Your Milk Bill :\n")

            // The start is the viewed month's first day. The end starts as the month's last day
            // and may be replaced by the date of the last entry.
            var monthStartDateStr: String = Utils.getStartDateStrFor1stDayOfTheMonth_dd_mm_yyy(mCalendar)
            var monthEndDateStr: String = Utils.getEndDateStrForLastDayOfMonth_dd_mm_yyyy(mCalendar)

            if (mPerson.personType == 0) {
                DbUtil.dbUtil?.getLastSaleEntryOfMonth(mPerson.id,
                    Utils.getStartDateStrFor1stDayOfTheMonthWithTime(mCalendar),
                    Utils.getEndDateStrForLastDayOfMonthWithTime(mCalendar),
                    object : ResponseListener<SaleEntity> {
                        override fun onSuccess(t: SaleEntity?) {
                            // With no entry in the month the end stays the month's last day. If
                            // the last entry is on the 18th, the Date line ends on the 18th
                            // instead.
                            val lastSaleDateStr = when(t) {
                                null -> Utils.getEndDateStrForLastDayOfMonth_dd_mm_yyyy(mCalendar)
                                else -> Utils.convertDateToTimeStampStrDatePartOnly_dd_mm_yyyy(t.receivedDate)
                            }

                            if (lastSaleDateStr != monthEndDateStr) {
                                monthEndDateStr = lastSaleDateStr
                            }

                            stringBuilder.append("  Date(${monthStartDateStr} to ${monthEndDateStr})" + "\n")
                            stringBuilder.append("  Total Milk (Qty) : ${CustomMilkDetail.customMilkDetailCalculation.totalMilkQty}\n")
                            stringBuilder.append("  Milk Rate : ${mPerson.milkRate}\n")
                            stringBuilder.append("  Total Bill : ${CustomMilkDetail.customMilkDetailCalculation.totalBill}\n")
                            // This branch runs only for personType 0, so the label here is always
                            // "Paid Amount".
                            val amtPaidString: String = when (mPerson.personType) {
                                1 -> "Received Amount"
                                else -> "Paid Amount"
                            }
                            stringBuilder.append("  $amtPaidString : ${CustomMilkDetail.customMilkDetailCalculation.receivedAmount}\n")
                            stringBuilder.append("  Remaining/Advance : ${CustomMilkDetail.customMilkDetailCalculation.remainingOrAdvance}\n\n\n\n")
                            stringBuilder.append("Slip by Milk Man App \n")

                            // The query callback may arrive off the main thread, so the SMS is
                            // started on the UI thread. If activity is null, nothing is
                            // sent.
                            activity?.runOnUiThread {
                                Utils.d(TAG, ">>>>>>> Slip Message \n\n ${stringBuilder}")
                                baseActivity?.sendSms(mPerson.phoneNo, stringBuilder.toString())
                            }
                        }

                        // On a failed query nothing is sent.
                        override fun onError(e: ErrorInfo) {

                        }
                    })
            } else {
                // Same message as the sale branch, with the end date taken from the month's last
                // purchase entry.
                DbUtil.dbUtil?.getLastPurchaseEntryOfMonth(mPerson.id,
                    Utils.getStartDateStrFor1stDayOfTheMonthWithTime(mCalendar),
                    Utils.getEndDateStrForLastDayOfMonthWithTime(mCalendar),
                    object : ResponseListener<PurchaseEntity> {
                        override fun onSuccess(t: PurchaseEntity?) {
                            val lastPurchaseDateStr = when(t) {
                                null -> Utils.getEndDateStrForLastDayOfMonth_dd_mm_yyyy(mCalendar)
                                else -> Utils.convertDateToTimeStampStrDatePartOnly_dd_mm_yyyy(t.receivedDate)
                            }

                            if (lastPurchaseDateStr != monthEndDateStr) {
                                monthEndDateStr = lastPurchaseDateStr
                            }

                            stringBuilder.append("  Date(${monthStartDateStr} to ${monthEndDateStr})" + "\n")
                            stringBuilder.append("  Total Milk (Qty) : ${CustomMilkDetail.customMilkDetailCalculation.totalMilkQty}\n")
                            stringBuilder.append("  Milk Rate : ${mPerson.milkRate}\n")
                            stringBuilder.append("  Total Bill : ${CustomMilkDetail.customMilkDetailCalculation.totalBill}\n")
                            // Here personType is non-zero, so 1 gives "Received Amount" and any
                            // other value gives "Paid Amount".
                            val amtPaidString: String = when (mPerson.personType) {
                                1 -> "Received Amount"
                                else -> "Paid Amount"
                            }
                            stringBuilder.append("  $amtPaidString : ${CustomMilkDetail.customMilkDetailCalculation.receivedAmount}\n")
                            stringBuilder.append("  Remaining/Advance : ${CustomMilkDetail.customMilkDetailCalculation.remainingOrAdvance}\n\n\n\n")
                            stringBuilder.append("Slip by Milk Man App \n")

                            // As in the sale branch, the SMS is started on the UI thread, and
                            // nothing is sent if activity is null.
                            activity?.runOnUiThread {
                                Utils.d(TAG, ">>>>>>> Slip Message \n\n ${stringBuilder}")
                                baseActivity?.sendSms(mPerson.phoneNo, stringBuilder.toString())
                            }
                        }

                        override fun onError(e: ErrorInfo) {

                        }

                    })
            }


        }

        // Builds the same text as the SMS icon, but hands it to shareSms without a phone number.
        requireView().findViewById<ImageView>(R.id.img_share_message).setOnClickListener {
            Utils.d(TAG, ">>>>>>> img_message")

            val stringBuilder: StringBuilder = StringBuilder()

            stringBuilder.append("Dear ${mPerson.name},\n\n")
            stringBuilder.append(" Your Milk Bill :\n")

            var monthStartDateStr: String = Utils.getStartDateStrFor1stDayOfTheMonth_dd_mm_yyy(mCalendar)
            var monthEndDateStr: String = Utils.getEndDateStrForLastDayOfMonth_dd_mm_yyyy(mCalendar)

            // Picks the last sale entry for personType 0 and the last purchase entry otherwise,
            // exactly as the SMS path does.
            if (mPerson.personType == 0) {
                DbUtil.dbUtil?.getLastSaleEntryOfMonth(mPerson.id,
                    Utils.getStartDateStrFor1stDayOfTheMonthWithTime(mCalendar),
                    Utils.getEndDateStrForLastDayOfMonthWithTime(mCalendar),
                    object : ResponseListener<SaleEntity> {
                        override fun onSuccess(t: SaleEntity?) {
                            val lastSaleDateStr = when(t) {
                                null -> Utils.getEndDateStrForLastDayOfMonth_dd_mm_yyyy(mCalendar)
                                else -> Utils.convertDateToTimeStampStrDatePartOnly_dd_mm_yyyy(t.receivedDate)
                            }

                            if (lastSaleDateStr != monthEndDateStr) {
                                monthEndDateStr = lastSaleDateStr
                            }

                            stringBuilder.append("  Date(${monthStartDateStr} to ${monthEndDateStr})" + "\n")
                            stringBuilder.append("  Total Milk (Qty) : ${CustomMilkDetail.customMilkDetailCalculation.totalMilkQty}\n")
                            stringBuilder.append("  Milk Rate : ${mPerson.milkRate}\n")
                            stringBuilder.append("  Total Bill : ${CustomMilkDetail.customMilkDetailCalculation.totalBill}\n")
                            val amtPaidString: String = when (mPerson.personType) {
                                1 -> "Received Amount"
                                else -> "Paid Amount"
                            }
                            stringBuilder.append("  $amtPaidString : ${CustomMilkDetail.customMilkDetailCalculation.receivedAmount}\n")
                            stringBuilder.append("  Remaining/Advance : ${CustomMilkDetail.customMilkDetailCalculation.remainingOrAdvance}\n\n\n\n")
                            stringBuilder.append("Slip by Milk Man App \n")

                            // Sharing is started on the UI thread, and nothing is shared if
                            // activity is null.
                            activity?.runOnUiThread {
                                Utils.d(TAG, ">>>>>>> Slip Message \n\n ${stringBuilder}")
                                baseActivity?.shareSms(stringBuilder.toString())
                            }
                        }

                        override fun onError(e: ErrorInfo) {

                        }
                    })
            } else {
                DbUtil.dbUtil?.getLastPurchaseEntryOfMonth(mPerson.id,
                    Utils.getStartDateStrFor1stDayOfTheMonthWithTime(mCalendar),
                    Utils.getEndDateStrForLastDayOfMonthWithTime(mCalendar),
                    object : ResponseListener<PurchaseEntity> {
                        override fun onSuccess(t: PurchaseEntity?) {
                            val lastPurchaseDateStr = when(t) {
                                null -> Utils.getEndDateStrForLastDayOfMonth_dd_mm_yyyy(mCalendar)
                                else -> Utils.convertDateToTimeStampStrDatePartOnly_dd_mm_yyyy(t.receivedDate)
                            }

                            if (lastPurchaseDateStr != monthEndDateStr) {
                                monthEndDateStr = lastPurchaseDateStr
                            }
                            stringBuilder.append("  Date(${monthStartDateStr} to ${monthEndDateStr})" + "\n")
                            stringBuilder.append("  Total Milk (Qty) : ${CustomMilkDetail.customMilkDetailCalculation.totalMilkQty}\n")
                            stringBuilder.append("  Milk Rate : ${mPerson.milkRate}\n")
                            stringBuilder.append("  Total Bill : ${CustomMilkDetail.customMilkDetailCalculation.totalBill}\n")
                            val amtPaidString: String = when (mPerson.personType) {
                                1 -> "Received Amount"
                                else -> "Paid Amount"
                            }
                            stringBuilder.append("  $amtPaidString : ${CustomMilkDetail.customMilkDetailCalculation.receivedAmount}\n")
                            stringBuilder.append("  Remaining/Advance : ${CustomMilkDetail.customMilkDetailCalculation.remainingOrAdvance}\n\n\n\n")
                            stringBuilder.append("Slip by Milk Man App \n")

                            activity?.runOnUiThread {
                                Utils.d(TAG, ">>>>>>> Slip Message \n\n ${stringBuilder}")
                                baseActivity?.shareSms(stringBuilder.toString())
                            }
                        }

                        override fun onError(e: ErrorInfo) {

                        }

                    })
            }


        }

        // These arrow buttons belong to the host activity; like the refresh icon, the latest
        // fragment to set a listener on them owns them.
        baseActivity?.imgPreviousItemView?.setOnClickListener {
            Utils.d(TAG, ">>>>> imgPreviousItemView")
            movePrevious()
        }

        baseActivity?.imgNextItemView?.setOnClickListener { 
            Utils.d(TAG, ">>>>> imgNextItemView")
            moveNext()
        }
    }

    /**
     * Moves to the next person without going past the end. For example, with 3 persons, position 1
     * becomes 2, and at position 2 only a toast appears. The title and the list are refreshed for
     * the new person, and totals follow from the list load.
     */
    fun moveNext() {

        if (currentItemPosition < personsList.size - 1) {
            currentItemPosition++
            mPerson = personsList.get(currentItemPosition)
            val message = getString(R.string.title_milk_detail_with_person_name_value, mPerson.name)
            baseActivity?.updateTitle(message)
            getMilkDetailList()
        } else {
            Utils.showToastShort(requireContext(), "This is the Last Item in the List.")
        }
    }

    /**
     * Mirror of moveNext: position 0 shows a toast, and any other position steps back one and
     * reloads for that person.
     */
    fun movePrevious() {

        if (currentItemPosition > 0) {
            currentItemPosition--
            mPerson = personsList.get(currentItemPosition)
            val message = getString(R.string.title_milk_detail_with_person_name_value, mPerson.name)
            baseActivity?.updateTitle(message)
            getMilkDetailList()
        } else {
            Utils.showToastShort(requireContext(), "This is the First Item in the List.")
        }
    }

    /**
     * Queries the viewed month's first-to-last-day range for mPerson, using the sale query when
     * personType is 0 and the purchase query otherwise. Rows are added to the adapter on the UI
     * thread, and the totals query is chained after each successful load.
     */
    fun getMilkDetailList() {
        Utils.d(TAG, ">>>>>> getMilkDetailList")

        if (mPerson.personType == 0) {
            DbUtil.dbUtil?.getCustomMilkDetailEntitySaleDetailByPersonId(Utils.getStartDateStrFor1stDayOfTheMonth(
                mCalendar),
                Utils.getEndDateStrForLastDayOfMonth(mCalendar),
                mPerson.id,
                object : ResponseListener<ArrayList<CustomMilkDetailEntity>> {
                    override fun onSuccess(t: java.util.ArrayList<CustomMilkDetailEntity>) {
                        Utils.d(TAG,
                            ">>>>>> getMilkDetailList -> getMilkSaleDetailByPersonId -> success : totalItems = ${t.size}")
                        Utils.d(TAG, ">>>>>> check")
                        // The callback may arrive off the main thread, so the adapter is changed
                        // on the UI thread. Nothing is added if activity is null.
                        activity?.runOnUiThread {
                            milkDetailRecyclerViewAdapter.addValues(t)
                        }
                        // This runs on the callback's thread, right after posting the UI work, so
                        // it does not wait for the rows to be drawn.
                        getCustomMilkDetailCalculation()
                    }

                    override fun onError(e: ErrorInfo) {
                    }
                })
        } else {
            DbUtil.dbUtil?.getCustomMilkDetailEntityPurchaseDetailByPersonId(Utils.getStartDateStrFor1stDayOfTheMonth(
                mCalendar),
                Utils.getEndDateStrForLastDayOfMonth(mCalendar),
                mPerson.id,
                object : ResponseListener<ArrayList<CustomMilkDetailEntity>> {
                    override fun onSuccess(t: java.util.ArrayList<CustomMilkDetailEntity>?) {
                        Utils.d(TAG,
                            ">>>>>> getMilkDetailList -> getMilkPurchaseDetailByPersonId -> success : totalItems = ${t?.size}")
                        Utils.d(TAG, ">>>>>> check")
                        // Same UI-thread handoff as the sale branch.
                        activity?.runOnUiThread {
                            milkDetailRecyclerViewAdapter.addValues(t!!)
                        }
                        getCustomMilkDetailCalculation()
                    }

                    override fun onError(e: ErrorInfo) {
                    }
                })
        }
    }

    /**
     * Asks for the month's totals, passing both the month index from mCalendar and the
     * first-to-last-day range. The result replaces the shared calculation object, and the screen
     * is redrawn on the UI thread.
     */
    fun getCustomMilkDetailCalculation() {
        Utils.d(TAG, ">>>>>> getCustomMilkDetailCalculation")
        val month = mCalendar.get(Calendar.MONTH)
        if (mPerson.personType == 0) {
            DbUtil.dbUtil?.getCustomMilkSaleDetailCalculationByPersonId(month,
                mPerson.id,
                Utils.getStartDateStrFor1stDayOfTheMonth(mCalendar),
                Utils.getEndDateStrForLastDayOfMonth(mCalendar),
                object : ResponseListener<CustomMilkDetailCalculation> {
                    override fun onSuccess(t: CustomMilkDetailCalculation) {
                        Utils.d(TAG, ">>>>>> getTotalMilkQty -> success: totalMilkQty = ${t}")
                        // Shared state: whichever totals query finishes last decides what the
                        // summary fields and the bill text show.
                        CustomMilkDetail.customMilkDetailCalculation = t
                        activity?.runOnUiThread {
                            presentValues()
                        }
                    }

                    override fun onError(e: ErrorInfo) {
                    }
                })
        } else {
            // The purchase totals mirror the sale totals: same month, range and shared result, but
            // a different DbUtil query.
            Utils.d(TAG, ">>>>>> getCustomMilkPurchaseDetailCalculationByPersonId")
            DbUtil.dbUtil?.getCustomMilkPurchaseDetailCalculationByPersonId(month,
                mPerson.id,
                Utils.getStartDateStrFor1stDayOfTheMonth(mCalendar),
                Utils.getEndDateStrForLastDayOfMonth(mCalendar),
                object : ResponseListener<CustomMilkDetailCalculation> {
                    override fun onSuccess(t: CustomMilkDetailCalculation) {
                        Utils.d(TAG,
                            ">>>>>> getCustomMilkPurchaseDetailCalculationByPersonId -> success: totalMilkQty = ${t}")
                        CustomMilkDetail.customMilkDetailCalculation = t
                        activity?.runOnUiThread {
                            presentValues()
                        }
                    }

                    override fun onError(e: ErrorInfo) {
                    }
                })
        }

    }

    /**
     * Selects the tab only when the index is in range and the tab is not already selected. Each
     * time it posts, it also attaches one more listener, which sets MONTH and reloads the list on
     * later selections.
     */
    fun selectTabItemByPosition(tabIndex: Int, tabLayout: TabLayout) {

        if (tabIndex >= 0 && tabIndex < tabLayout.tabCount && tabLayout.selectedTabPosition != tabIndex) {
            // The index was range-checked above, so getTabAt returns a tab here.
            val tab: TabLayout.Tab = tabLayout.getTabAt(tabIndex)!!

            tabLayout.post(object : Runnable {
                override fun run() {
                    tab.select()

                    tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                        override fun onTabReselected(tab: TabLayout.Tab?) {
                            Utils.d(TAG, ">>>>>> OnTabSelectedListener -> onTabSelected")
                        }

                        override fun onTabUnselected(tab: TabLayout.Tab?) {
                            Utils.d(TAG, ">>>>>> OnTabSelectedListener -> onTabUnselected")
                        }

                        override fun onTabSelected(tab: TabLayout.Tab?) {
                            Utils.d(TAG,
                                ">>>>>> OnTabSelectedListener -> onTabSelected: index = ${tab?.position} ")
                            // This listener changes MONTH only and leaves DAY_OF_MONTH as it is;
                            // the listener from setClickListeners is the one that resets the day
                            // to 1.
                            mCalendar.set(Calendar.MONTH, tab!!.position)
                            updateCalendarObjForDialog(mCalendar)
                            getMilkDetailList()
                        }
                    })
                }
            })
        }
    }

    /**
     * When the viewed month and year match today's, the dialog date becomes now. Otherwise it
     * keeps its own day, clamped to the new month's length, in the viewed month and year. For
     * example, a dialog day of 31 moving to April gives the 30th.
     */
    fun updateCalendarObjForDialog(newCalendar: Calendar) {
        val month = newCalendar.get(Calendar.MONTH)
        var dayOfMonth = mCalendarForDialog.get(Calendar.DAY_OF_MONTH)
        // newCalendar's own month decides the maximum; after a tab change its day is 1, so this is
        // simply that month's length.
        val newMaxDayOfMonth = newCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        if (dayOfMonth > newMaxDayOfMonth) {
            dayOfMonth = newMaxDayOfMonth
        }
        val nowCalendar = Calendar.getInstance()

        if (nowCalendar.get(Calendar.MONTH) == newCalendar.get(Calendar.MONTH) && nowCalendar.get(
                Calendar.YEAR
            ) == newCalendar.get(Calendar.YEAR)
        ) {
            mCalendarForDialog.time = nowCalendar.time
        } else {
            // The day is clamped before it is set, so a lenient Calendar never turns a date like
            // April 31 into May 1.
            mCalendarForDialog.set(Calendar.YEAR, newCalendar.get(Calendar.YEAR))
            mCalendarForDialog.set(Calendar.MONTH, month)
            mCalendarForDialog.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        }

        Utils.d(TAG, ">>>>> check")
    }

    /**
     * Copies the five totals from the shared calculation object into their TextViews. The rate
     * shown here comes from that calculation, while the bill text uses mPerson.milkRate.
     */
    fun presentValues() {
        // The totals can arrive while this screen has no view (the user has left it).
        if (view == null) return
        requireView().findViewById<TextView>(R.id.tv_total_milk_qty).text =
            "${CustomMilkDetail.customMilkDetailCalculation.totalMilkQty}"

        requireView().findViewById<TextView>(R.id.tv_milk_rate).text =
            "${CustomMilkDetail.customMilkDetailCalculation.milkRate}"

        requireView().findViewById<TextView>(R.id.tv_total_bill).text =
            "${CustomMilkDetail.customMilkDetailCalculation.totalBill}"

        requireView().findViewById<TextView>(R.id.tv_received_amount).text =
            "${CustomMilkDetail.customMilkDetailCalculation.receivedAmount}"

        requireView().findViewById<TextView>(R.id.tv_remaining_advance).text =
            (CustomMilkDetail.customMilkDetailCalculation.remainingOrAdvance).toString()
    }
    /**
     * The adapter calls this through updateUI when it holds no rows; without a view (the user has
     * left this screen) nothing is shown.
     */
    fun showEmptyViews() {
        view?.findViewById<TextView>(R.id.tv_empty_view)?.visibility = View.VISIBLE
    }

    /**
     * Counterpart of showEmptyViews; it does nothing when there is no view or no tv_empty_view.
     */
    fun hideEmptyViews() {
        view?.findViewById<TextView>(R.id.tv_empty_view)?.visibility = View.GONE
    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        /**
         * Builds the fragment with only the column count in its arguments, stored under
         * ARG_COLUMN_COUNT.
         */
        @JvmStatic
        fun newInstance(columnCount: Int) =
            MilkDetailFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}
