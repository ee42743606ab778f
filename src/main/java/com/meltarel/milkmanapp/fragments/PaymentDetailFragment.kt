/*
 * Shows one person's payments for a chosen month and year, with that month's totals, and opens
 * dialogs to add or edit cash transactions. mCalendar holds the selected month and year: the month
 * tabs and the year spinner change it, and then getPaymentList runs. getPaymentList asks DbUtil
 * for the month's payments, hands them to the adapter on the UI thread, and then calls
 * getPaymentSummaryInfo, which shows the progress bar and fills in the four totals.
 * mCalendarForDialog holds the default date for a new transaction and is kept in step with
 * mCalendar through updateCalendarObjForDialog. onCreateView builds the adapter, and onViewCreated
 * then runs initViews before setClickListeners.
 */
package com.meltarel.milkmanapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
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
import com.meltarel.milkmanapp.db.Entities.PaymentEntity
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.db.POJOs.PaymentSummaryInfo
import com.meltarel.milkmanapp.listeners.OnListFragmentInteractionListener
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils
import java.util.ArrayList
import java.util.Calendar

class PaymentDetailFragment : Fragment() {

    /**
     * A value of 1 or less gives a vertical list; a larger value gives a grid with that many
     * columns, so 3 gives a three-column GridLayoutManager.
     */
    private var columnCount = 1

    private lateinit var listItemClickListener: OnListFragmentInteractionListener<PaymentEntity>
    private lateinit var paymentRecyclerViewAdapter: PaymentRecyclerViewAdapter
    val TAG = PaymentDetailFragment::class.java.simpleName

    private var baseActivity: BaseActivity? = null
    private lateinit var mTabLayout: TabLayout
    /**
     * Replaced in onCreate by the person from the arguments. Its id, personType and milkRate feed
     * both database queries, and personType 1 switches the labels to the supplier wording.
     */
    private var mPerson: PersonEntity = PersonEntity()
    /**
     * The selected period. Tabs set MONTH, which is 0-based and matches the tab positions, and the
     * spinner sets YEAR. Every query derives its date range from this calendar.
     */
    var mCalendar: Calendar = Calendar.getInstance()
    /**
     * Default date passed to the new-transaction dialog. It is today while the selected month is
     * the current one, otherwise the same day of month moved into the selected month.
     */
    private var mCalendarForDialog: Calendar = Calendar.getInstance();

    lateinit var mYearSpinnerView: Spinner


    private var paymentArrayList = ArrayList<PaymentEntity>()
    private var paymentSummaryInfo: PaymentSummaryInfo = PaymentSummaryInfo()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
            // The `!!` throws when arguments exist but carry no person under KEY_PERSON.
            mPerson = it.getParcelable<PersonEntity>(Constants.KEY_PERSON)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_payment_detail_list, container, false)

        // Set the adapter
        listItemClickListener = object : OnListFragmentInteractionListener<PaymentEntity> {
            override fun onListFragmentInteraction(item: PaymentEntity) {
                showEmptyView()
            }

            override fun onListFragmentInteraction(listItemIndex: Int, item: PaymentEntity) {
                Utils.d(
                    TAG,
                    ">>>>> onListFragmentInteraction(listItemIndex, item): listItemIndex = ${listItemIndex}"
                )

                // The edit dialog gets the transaction's own date and the entity itself; on
                // success the current month is reloaded so the list and totals show the change.
                var bundle = Bundle()
                bundle.putSerializable(Constants.KEY_SELECTED_DATE, item.transactionDate)
                bundle.putParcelable(Constants.KEY_PAYMENT_ENTITY, item)
                baseActivity?.showEditCashTransactionDialog(bundle,
                    baseActivity!!, mPerson, object : ResponseListener<String> {
                        override fun onSuccess(t: String) {
                            getPaymentList()
                        }

                        override fun onError(e: ErrorInfo) {

                        }
                    })
            }

            override fun updateUI(totalItems: Int) {

            }

            override fun loadNextPage() {
                hideEmptyView()
            }

        }

        paymentRecyclerViewAdapter = PaymentRecyclerViewAdapter(
            listItemClickListener,
            ArrayList<PaymentEntity>()
        )


        var rv = view.findViewById<RecyclerView>(R.id.rv_payment_detail)
        with(rv) {
            if (rv != null) {

                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }

                adapter = paymentRecyclerViewAdapter
            }
        }





        return view
    }

    /**
     * initViews must run first because it assigns baseActivity, mTabLayout and mYearSpinnerView,
     * which setClickListeners uses; an unassigned lateinit field throws when read.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initDataMembers()
        setClickListeners()
    }


    override fun onResume() {
        super.onResume()
        Utils.d(TAG, ">>>>>> onResume")
        // The title names the person only while this screen is resumed, and onPause puts the
        // activity's own title back.
        baseActivity?.updateTitle(
            getString(
                R.string.title_payment_detail_with_value,
                mPerson.name
            )
        )
    }

    override fun onPause() {
        super.onPause()
        Utils.d(TAG, ">>>>>> onPause")
        baseActivity?.resetTitle()
    }


    /**************  Common methods  **************/

    fun initViews() {
        // The cast throws if the host activity is not a BaseActivity.
        baseActivity = activity as BaseActivity


        mTabLayout = requireView().findViewById(R.id.tab_layout)

        // Calendar.MONTH is 0-based, so January selects tab 0 and December tab 11.
        val currentMonthIndex = mCalendar.get(Calendar.MONTH)
        selectTabItemByPosition(currentMonthIndex, requireView().findViewById(R.id.tab_layout))

        requireView().findViewById<Button>(R.id.btn_cash_transaction)
            .setText(getString(R.string.label_collect_cash))
        requireView().findViewById<TextView>(R.id.tv_person_type)
            .setText(getString(R.string.label_customer))
        requireView().findViewById<TextView>(R.id.tv_total_cash_given_or_received_label)
            .setText(
                getString(R.string.label_total_cash_received_with_colon)
            )


        // Person type 1 is a supplier
        if (mPerson.personType == 1) {
            requireView().findViewById<Button>(R.id.btn_cash_transaction)
                .setText(getString(R.string.label_give_cash))
            requireView().findViewById<TextView>(R.id.tv_person_type)
                .setText(getString(R.string.label_supplier))
            requireView().findViewById<TextView>(R.id.tv_total_cash_given_or_received_label)
                .setText(
                    getString(R.string.label_total_cash_given_with_colon)
                )
        }


        mYearSpinnerView = requireView().findViewById(R.id.sp_year)

        // The year choices come from the years_array resource, and the Utils helpers convert
        // between spinner positions and year values.
        ArrayAdapter.createFromResource(
            requireContext(),
            R.array.years_array,
            R.layout.year_spinner_item
        ).also { adapter ->
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(R.layout.year_spinner_dropdown_item)
            // Apply the adapter to the spinner
            mYearSpinnerView.adapter = adapter
        }

        var currentYear =mCalendar.get(Calendar.YEAR)
        mYearSpinnerView.setSelection(Utils.getYearIndexForSpinner(currentYear))


        // First load, for the current month and year.
        getPaymentList()
    }

    fun setClickListeners() {
        mTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // The day is set to 1 before the month because a lenient Calendar rolls an
                // overflowing day forward: March 31 set to April would become May 1, while April 1
                // stays in April.
                mCalendar.set(Calendar.DAY_OF_MONTH, 1)
                mCalendar.set(Calendar.MONTH, tab!!.position)
                updateCalendarObjForDialog(mCalendar)

                // The adapter is emptied first because getPaymentList appends the new month's rows
                // through addValues.
                paymentRecyclerViewAdapter.clearValues()
                getPaymentList()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                mCalendar.set(Calendar.DAY_OF_MONTH, 1)
                mCalendar.set(Calendar.MONTH, tab!!.position)
                updateCalendarObjForDialog(mCalendar)

                paymentRecyclerViewAdapter.clearValues()
                getPaymentList()
            }
        })

        requireView().findViewById<Button>(R.id.btn_cash_transaction).setOnClickListener {
            Utils.d(TAG, ">>>>>>> btn_cash_transaction")
            var bundle = Bundle()
            // The billing month goes in 0-based, as Calendar gives it, together with the default
            // date from mCalendarForDialog.
            bundle.putInt(Constants.KEY_BILLING_MONTH, mCalendar.get(Calendar.MONTH))
            bundle.putSerializable(Constants.KEY_SELECTED_DATE, mCalendarForDialog.time)
            baseActivity?.showCashTransactionDialog(bundle, baseActivity!!, mPerson, object : ResponseListener<String> {
                override fun onSuccess(t: String) {
                    Utils.d(TAG, ">>>>>>>> btn_cash_transaction -> success")
                    getPaymentList()
                }

                override fun onError(e: ErrorInfo) {
                    Utils.d(TAG, ">>>>>>>> btn_cash_transaction -> error")
                }
            })
        }


        mYearSpinnerView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // An item was selected. You can retrieve the selected item using
                // parent.getItemAtPosition(pos)

                var year = Utils.getYearValueFromIndexOfSpinner(position)
                mCalendar.set(Calendar.YEAR, year)
                updateCalendarObjForDialog(mCalendar)
                getPaymentList()

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Another interface callback
            }
        }

    }

    /**
     * Each total is turned into a string, parsed as a Float and formatted with two decimals, so
     * 12.5 shows as "12.50".
     */
    fun presentSummaryValues() {
        // The totals can arrive while this screen has no view (the user has left it).
        if (view == null) return
        requireView().findViewById<TextView>(R.id.tv_total_milk_sale_qty).setText(
            String.format(
                "%.2f",
                paymentSummaryInfo.totalMilkQty.toString().toFloat()
            )
        )
        requireView().findViewById<TextView>(R.id.tv_this_month_bill).setText(
            String.format(
                "%.2f",
                paymentSummaryInfo.thisMonthBill.toString().toFloat()
            )
        )
        requireView().findViewById<TextView>(R.id.tv_total_cash_received).setText(
            String.format(
                "%.2f",
                paymentSummaryInfo.totalCashRecievedInThisMonth.toString().toFloat()
            )
        )
        requireView().findViewById<TextView>(R.id.tv_remaining_payment).setText(
            String.format(
                "%.2f",
                paymentSummaryInfo.remainingPayment.toString().toFloat()
            )
        )
    }

    fun getPaymentList() {
        Utils.d(TAG, ">>>>>>> getPaymentList")
        // The range runs from the first to the last day of mCalendar's month, and the month index
        // is passed to the query as well.
        var startDate = Utils.getStartDateStrFor1stDayOfTheMonth(mCalendar)
        var endDate = Utils.getEndDateStrForLastDayOfMonth(mCalendar)

        var currentMonth = mCalendar.get(Calendar.MONTH)

        Utils.d(TAG, ">>>>>> getPaymentList -> getPaymentListByPersonIdAndDateRange")
        // When DbUtil.dbUtil is null, no query runs and no callback arrives, so the list and
        // totals keep their current contents.
        DbUtil.dbUtil
            ?.getPaymentListByPersonIdAndDateRange(
                mPerson.id,
                currentMonth,
                startDate,
                endDate,
                object : ResponseListener<List<PaymentEntity>?> {
                    override fun onSuccess(t: List<PaymentEntity>?) {
                        Utils.d(
                            TAG,
                            ">>>>>> getPaymentList -> getPaymentListByPersonIdAndDateRange -> success: totalItems = ${t?.size} "
                        );

                        // The cast needs a non-null ArrayList; a null result or a different List
                        // type throws here.
                        paymentArrayList = t as ArrayList<PaymentEntity>
                        // Adapter changes are posted to the UI thread whatever thread the callback
                        // arrives on, and nothing is posted once the fragment has no activity.
                        activity?.runOnUiThread {

                            paymentRecyclerViewAdapter.addValues(paymentArrayList)
                        }
                        // The totals are fetched only after a successful list load, so each reload
                        // refreshes both.
                        getPaymentSummaryInfo()
                    }

                    override fun onError(e: ErrorInfo) {

                    }
                })
    }

    fun getPaymentSummaryInfo() {
        Utils.d(TAG, ">>>>>> getPaymentSummaryInfo");

        var startDate = Utils.getStartDateStrFor1stDayOfTheMonth(mCalendar)
        var endDate = Utils.getEndDateStrForLastDayOfMonth(mCalendar)

        var currentMonth = mCalendar.get(Calendar.MONTH)

        // The progress bar is hidden only in onSuccess below, so an error leaves it showing.
        activity?.runOnUiThread {
            baseActivity?.showProgressBar()
        }

        Utils.d(TAG, ">>>>>> getPaymentSummaryInfo");
        DbUtil.dbUtil
            ?.getPaymentSaleSummaryInfo(
                mPerson.id,
                currentMonth,
                mPerson.personType,
                mPerson.milkRate,
                startDate,
                endDate,
                object : ResponseListener<PaymentSummaryInfo> {
                    override fun onSuccess(t: PaymentSummaryInfo) {
                        Utils.d(
                            TAG,
                            ">>>>>> getPaymentSummaryInfo -> success"
                        );

                        // The new summary is stored before the UI-thread block reads it in
                        // presentSummaryValues.
                        paymentSummaryInfo = t
                        activity?.runOnUiThread {
                            presentSummaryValues()
                            baseActivity?.hideProgressBar()
                        }
                    }

                    override fun onError(e: ErrorInfo) {

                    }
                })
    }

    /**
     * Nothing happens when the index is out of range or that tab is already selected. In that
     * case, for example January with tab 0 already selected, no second listener is added.
     */
    fun selectTabItemByPosition(tabIndex: Int, tabLayout: TabLayout) {
        // Ensure the tabIndex is within the bounds of the tab count
        if (tabIndex >= 0 && tabIndex < tabLayout.tabCount && tabLayout.selectedTabPosition != tabIndex) {
            val tab = tabLayout.getTabAt(tabIndex)!!
            // Select the tab at the given index
            tabLayout.post {
                tab.select()
                tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        Utils.d(
                            TAG,
                            ">>>>>> OnTabSelectedListener -> onTabSelected: index = ${tab?.position} "
                        );
                        // Unlike the listener in setClickListeners, this one sets the month
                        // without first resetting the day to 1.
                        mCalendar.set(Calendar.MONTH, tab!!.position)
                        updateCalendarObjForDialog(mCalendar)
                        getPaymentList()
                    }

                    override fun onTabReselected(tab: TabLayout.Tab?) {
                        Utils.d(TAG, ">>>>>> OnTabSelectedListener -> onTabSelected");
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                        Utils.d(TAG, ">>>>>> OnTabSelectedListener -> onTabUnselected");
                    }
                })

            }
        }
    }

    /**
     * Moves the dialog's default date into newCalendar's month and year, keeping its day but
     * capping it at that month's length. A dialog date of 31 January moved to February 2023
     * becomes 28 February.
     */
    fun updateCalendarObjForDialog(newCalendar: Calendar) {
        var newMonth = newCalendar.get(Calendar.MONTH)
        var selectedDateDay = mCalendarForDialog.get(Calendar.DAY_OF_MONTH);
        val lastDay = newCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)

        if (selectedDateDay > lastDay) {
            selectedDateDay = lastDay
        }

        var now = Calendar.getInstance();
        // When the new month and year are the current ones, the default becomes the current date
        // and time instead.
        if (now.get(Calendar.MONTH) == newCalendar.get(Calendar.MONTH) && now.get(Calendar.YEAR) == newCalendar.get(
                Calendar.YEAR
            )
        ) {
            mCalendarForDialog.setTime(now.time)
        } else {
            mCalendarForDialog.set(Calendar.YEAR, newCalendar.get(Calendar.YEAR))
            mCalendarForDialog.set(Calendar.MONTH, newMonth)
            mCalendarForDialog.set(Calendar.DAY_OF_MONTH, selectedDateDay)
        }

        Utils.d(TAG, ">>>>> check")
    }

    fun showEmptyView() {
        // The safe calls make these do nothing while the fragment has no view.
        view?.findViewById<TextView>(R.id.tv_empty_view)?.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        view?.findViewById<TextView>(R.id.tv_empty_view)?.visibility = View.GONE
    }

    fun initDataMembers() {
    }


    /**************  Static object methods  **************/
    companion object {

        /**
         * Key for the column count read in onCreate.
         */
        const val ARG_COLUMN_COUNT = "column-count"


        @JvmStatic
        fun newInstance(columnCount: Int) =
            PaymentDetailFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }

}
