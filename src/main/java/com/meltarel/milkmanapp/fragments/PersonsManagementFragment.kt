/*
 * Shows stored persons in a RecyclerView, filtered by type (0 customers, 1 suppliers, 2 all) and
 * an optional name search, and saves the current row order back to the database. onCreate reads
 * the arguments and registers a back stack listener. onCreateView builds the adapter and touch
 * helper over personsList, and onViewCreated loads the banner ad, checks the radio button, loads
 * the list and wires the click handlers. Database results arrive through ResponseListener
 * callbacks and are posted to the UI thread before the adapter is touched. The companion fields
 * are process-wide state: a row click records its index, and onResume applies any pending
 * mPersonEntity at that index.
 */
package com.meltarel.milkmanapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.adapters.SimpleItemTouchHelperCallback
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.listeners.OnListFragmentInteractionListener
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.AdsUtil
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils

class PersonsManagementFragment : Fragment() {

    val TAG = PersonsManagementFragment::class.java.simpleName
    /**
     * Read from the arguments; a value of 1 or less gives a vertical list, anything larger gives a
     * grid with that many columns, e.g. 3 gives a three-column GridLayoutManager.
     */
    private var columnCount = 1
    /**
     * Codes follow the radio buttons: 0 customers, 1 suppliers, 2 all. The radio listeners
     * overwrite it, and the add button reads it.
     */
    private var mPersonType = 0
    var baseActivity: BaseActivity? = null
    lateinit var personsManagementRecyclerViewAdapter: PersonsManagementRecyclerViewAdapter
    private lateinit var listItemClickList: OnListFragmentInteractionListener<PersonEntity>
    /**
     * Replaced rather than mutated on each load, then handed to the adapter with addValues; row
     * clicks also put it into the navigation bundle.
     */
    private var personsList: ArrayList<PersonEntity> = arrayListOf()
    lateinit var mTouchHelper: ItemTouchHelper
    lateinit var mAdView: AdView
    lateinit var mAdListener: AdListener
    lateinit var mFbAdView: com.facebook.ads.AdView
    lateinit var mFbAdListener: com.facebook.ads.AdListener
    private lateinit var mOnBackStackChangedListener: FragmentManager.OnBackStackChangedListener


    companion object {

        /**
         * Kept in the companion object, so it outlives this fragment instance; it defaults to 0
         * until a row is clicked.
         */
        var mListItemIndex: Int = 0
        /**
         * A pending updated person; onResume writes it into the adapter at mListItemIndex and then
         * clears it, so it is applied once.
         */
        var mPersonEntity: PersonEntity? = null

        const val ARG_COLUMN_COUNT = "column-count"

        /**
         * Only the column count goes into the arguments, so mPersonType falls back to 0
         * (customers) unless KEY_PERSON_TYPE is added separately.
         */
        @JvmStatic
        fun newInstance(columnCount: Int) =
                PersonsManagementFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_COLUMN_COUNT, columnCount)
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt returns 0 when the key is missing, and 0 still takes the single-column branch
            // because the test is <= 1.
            columnCount = it.getInt(ARG_COLUMN_COUNT)
            mPersonType = it.getInt(Constants.KEY_PERSON_TYPE, 0)
        }
        // The host must be a BaseActivity; the non-null cast throws for any other activity.
        baseActivity = activity as BaseActivity
        // Registered once per fragment creation and removed in onDestroy. Whenever the back stack
        // changes, for example on return from the detail screen, the row at mListItemIndex is
        // redrawn.
        mOnBackStackChangedListener = FragmentManager.OnBackStackChangedListener {
            Utils.d(TAG, ">>>>>>>> PersonsManagementFragment -> OnBackStackChangedListener: mListItemIndex = " + mListItemIndex)

            // Any exception is printed and sent to Crashlytics, with the adapter's current item
            // count as a custom key for checking the index against the list size.
            try {
                personsManagementRecyclerViewAdapter.notifyItemChanged(mListItemIndex)
            } catch (e: Exception) {
                e.printStackTrace()
                with(FirebaseCrashlytics.getInstance()) {
                    setCustomKey("totalListItems", personsManagementRecyclerViewAdapter.itemCount)
                    recordException(e)
                }
            }

        }
        parentFragmentManager.addOnBackStackChangedListener(mOnBackStackChangedListener)
    }

    override fun onResume() {
        super.onResume()
        baseActivity?.updateTitle(R.string.title_persons_management)
        // The toolbar stays hidden only while this fragment is resumed; onPause shows it again.
        baseActivity?.hideToolbar()
        if (mPersonEntity != null) {
            personsManagementRecyclerViewAdapter.updateValue(mListItemIndex, mPersonEntity!!)
            mPersonEntity = null
        }
    }

    override fun onPause() {
        super.onPause()
        baseActivity?.showToolbar()
    }

    override fun onDestroy() {
        // Releases the banner ad that initViews asked the activity to load.
        baseActivity?.destroyBannerAd()
        parentFragmentManager.removeOnBackStackChangedListener(mOnBackStackChangedListener)
        super.onDestroy()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_persons_management_list, container, false)
        // Of these callbacks, only the indexed onListFragmentInteraction does real work; the
        // others log or do nothing.
        listItemClickList = object : OnListFragmentInteractionListener<PersonEntity> {
            override fun loadNextPage() {
                Utils.d(TAG, ">>>>>>>>>>>>> listItemClickList -> loadNextPage")
            }

            override fun updateUI(totalItems: Int) {

            }

            override fun onListFragmentInteraction(listItemIndex: Int, item: PersonEntity) {
                // Recorded before navigating, so the back stack listener and onResume know which
                // row to refresh on return.
                mListItemIndex = listItemIndex
                val bundle = Bundle()
                bundle.putInt(Constants.KEY_ACTION_TYPE, Constants.ACTION_SHOW_PERSON_DETAIL)
                bundle.putInt(Constants.KEY_PERSON_LIST_INDEX, listItemIndex)
                bundle.putParcelable(Constants.KEY_PERSON, item)
                // The detail screen gets the whole loaded list, plus the row index stored under
                // two keys with the same value.
                bundle.putParcelableArrayList(Constants.KEY_PERSONS_LIST, personsList)
                bundle.putInt(Constants.KEY_ITEM_POSITION, listItemIndex)
                baseActivity?.mNavController?.navigate(R.id.action_personsManagementFragment_to_addPersonFragment, bundle)
            }

            override fun onListFragmentInteraction(item: PersonEntity) {
                Utils.d(TAG, ">>>>>>>>>>>>> listItemClickList -> onListFragmentInteraction")
            }

        }
        // The adapter starts on the still-empty personsList; each later load fills it through
        // addValues.
        personsManagementRecyclerViewAdapter = PersonsManagementRecyclerViewAdapter(personsList, listItemClickList, baseActivity, this)

        // Set the adapter
        if (view.findViewById<RecyclerView>(R.id.rv_persons_management) != null) {
            with(view.findViewById<RecyclerView>(R.id.rv_persons_management)) {
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                adapter = personsManagementRecyclerViewAdapter
            }
        }

        // Touch gestures on the rows go to a callback built over the same adapter, whose mValues
        // order is what the confirm button saves.
        val callback: ItemTouchHelper.Callback = SimpleItemTouchHelperCallback(personsManagementRecyclerViewAdapter)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(view.findViewById(R.id.rv_persons_management))

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews runs before setClickListeners, so the first load and the radio check happen
        // before any listener exists.
        initViews()
        initDatamembers()
        setClickListeners()

    }

    fun initViews() {
        if (baseActivity != null) {
            val admobAdId = AdsUtil.mAdMobAdIds.bannerAd
            val adColonyAdId = AdsUtil.mAdColonyAdIds.bannerAd
            val adViewContainer = requireView().findViewById<LinearLayout>(R.id.banner_ad_container)
            // The activity places the banner into banner_ad_container using the shared AdMob and
            // AdColony banner ids.
            baseActivity?.loadBannerAd(admobAdId, adColonyAdId, adViewContainer)
        }
        updateLabels()
        // There is no branch for type 2, so rb_all keeps the state it has in the layout.
        when (mPersonType) {
            0 -> {
                view?.findViewById<RadioButton>(R.id.rb_customers)?.isChecked = true
            }
            1 -> {
                view?.findViewById<RadioButton>(R.id.rb_supplier)?.isChecked = true
            }
        }
        // The first load uses the type from the arguments, not the radio button state.
        getPersons(mPersonType)
    }

    fun updateLabels() {
        // Labels come from the activity and get a plain "s" appended, e.g. a label "Customer"
        // shows as "Customers".
        view?.findViewById<RadioButton>(R.id.rb_customers)?.text = baseActivity?.mCustomerLabel + "s"
        view?.findViewById<RadioButton>(R.id.rb_supplier)?.text = baseActivity?.mSupplierLabel + "s"
    }

    fun initDatamembers() {

    }

    fun setClickListeners() {
        view?.findViewById<FloatingActionButton>(R.id.fab_add_person)?.setOnClickListener {

            val bundle = Bundle()
            bundle.putInt(Constants.KEY_ACTION_TYPE, Constants.ACTION_ADD_PERSON)
            // Adding from the "all" filter creates a customer (type 0); otherwise the new person
            // takes the current filter type.
            if (mPersonType == 2) {
                bundle.putInt(Constants.KEY_PERSON_TYPE, 0)
            } else {
                bundle.putInt(Constants.KEY_PERSON_TYPE, mPersonType)
            }
            baseActivity?.mNavController?.navigate(R.id.action_personsManagementFragment_to_addPersonFragment, bundle)
        }

        view?.findViewById<ImageView>(R.id.img_back_person_management_fragment)?.setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> img_back_person_management_fragment")
            // Back is delegated to the activity's own back button, so it uses the same handling.
            baseActivity?.imgBack?.performClick()
        }

        view?.findViewById<ImageView>(R.id.img_search)?.setOnClickListener {
            Utils.d(TAG, ">>>>>> img_search")
            // The search type comes from the checked radio button, not from mPersonType.
            val personType = getSelectedButtonPersonType()
            Utils.d(TAG, ">>>>>> img_search : personType = " + personType)
            searchPersons(personType)
            Utils.hideSoftKeyboard(requireContext(), it)
        }

        view?.findViewById<RadioButton>(R.id.rb_all)?.setOnClickListener {
            Utils.d(TAG, ">>>>>>>>>>> rb_all ")
            mPersonType = 2
            val searchNameText = view?.findViewById<EditText>(R.id.et_search_query)?.text
            // With query text present, the filter change goes through img_search so the search and
            // the new type combine; with an empty query the plain list for the type is loaded.
            if ((searchNameText?.length ?: 0) > 0) {
                view?.findViewById<ImageView>(R.id.img_search)?.performClick()
            } else {
                getPersons()
            }
        }

        view?.findViewById<RadioButton>(R.id.rb_customers)?.setOnClickListener {
            Utils.d(TAG, ">>>>>>>>>>> rb_customer ")
            mPersonType = 0
            val searchNameText = view?.findViewById<EditText>(R.id.et_search_query)?.text
            if ((searchNameText?.length ?: 0) > 0) {
                view?.findViewById<ImageView>(R.id.img_search)?.performClick()
            } else {
                getPersons(0)
            }
        }

        view?.findViewById<RadioButton>(R.id.rb_supplier)?.setOnClickListener {
            Utils.d(TAG, ">>>>>>>>>>> rb_supplier ")
            mPersonType = 1
            val searchNameText = view?.findViewById<EditText>(R.id.et_search_query)?.text
            if ((searchNameText?.length ?: 0) > 0) {
                view?.findViewById<ImageView>(R.id.img_search)?.performClick()
            } else {
                getPersons(1)
            }
        }

        view?.findViewById<ImageView>(R.id.img_confirm_changes)?.setOnClickListener {
            // mValues is the adapter's list in its current order; the rows are renumbered from 1,
            // e.g. the third row gets sortOrderNo 3, and the same entity objects go to
            // updatePersons.
            val newValuesList = personsManagementRecyclerViewAdapter.mValues
            baseActivity?.showProgressBar()
            // Store the current list order as the persons' sort order
            newValuesList.forEachIndexed { index, person ->
                person.sortOrderNo = index + 1
            }
            Utils.d(TAG, ">>>>>> updatePersons")
            DbUtil.dbUtil?.updatePersons(newValuesList, object: ResponseListener<Int>{
                override fun onSuccess(response: Int?) {
                    Utils.d(TAG, ">>>>>> updatePersons -> onSuccess : " + response)
                    // If the fragment has no activity when the result arrives, the UI updates and
                    // the toast are skipped.
                    activity?.runOnUiThread {
                        personsManagementRecyclerViewAdapter.notifyDataSetChanged()
                        // After a successful save the header goes back to search mode: the options
                        // bar is hidden and the search bar shown.
                        hideOptionsContainer()
                        showSearchContainer()
                        baseActivity?.hideProgressBar()
                        Utils.showToastShort(requireContext(), getString(R.string.msg_successfully_updated))
                    }
                }

                // Only the progress bar and a toast are handled here; the sortOrderNo values set
                // above stay in memory.
                override fun onError(errorInfo: ErrorInfo) {
                    activity?.runOnUiThread {
                        baseActivity?.hideProgressBar()
                        Utils.showToastShort(requireContext(), getString(R.string.msg_error_while_saving))
                    }
                }

            })
        }
    }

    fun getSelectedButtonPersonType(): Int {
        // Checks customers first, then suppliers, and returns 2 (all) when neither is checked.
        return when {
            view?.findViewById<RadioButton>(R.id.rb_customers)?.isChecked == true -> 0
            view?.findViewById<RadioButton>(R.id.rb_supplier)?.isChecked == true -> 1
            else -> 2
        }
    }

    /**
     * The default of 2 fetches every person; any other value fetches only that type.
     */
    fun getPersons(personType: Int = 2) {
        Utils.d(TAG, ">>>>>> getPersons: personType = " + personType)
        if (personType == 2) {
            Utils.d(TAG, ">>>>>> getPersons -> allPersons ")
            DbUtil.dbUtil?.getAllPersons(object : ResponseListener<List<PersonEntity?>?> {
                override fun onSuccess(allPersons: List<PersonEntity?>?) {
                    Utils.d(TAG, ">>>>>> getPersons -> allPersons -> success: totalPersons = " + allPersons?.size + " ")
                    // The result replaces personsList, so later row clicks pass the latest loaded
                    // list.
                    personsList = allPersons as ArrayList<PersonEntity>
                    activity?.runOnUiThread {
                        personsManagementRecyclerViewAdapter.addValues(personsList)
                    }
                }

                // Load errors are ignored, and the adapter keeps whatever it showed before.
                override fun onError(errorInfo: ErrorInfo) {

                }

            })

        } else {
            Utils.d(TAG, ">>>>>> getPersonsByType: personType = $personType ")
            DbUtil.dbUtil?.getPersonsByType(personType, object : ResponseListener<List<PersonEntity?>?> {
                override fun onSuccess(allPersons: List<PersonEntity?>?) {
                    Utils.d(TAG, ">>>>>> getPersonsByType -> success: totalPersons = " + allPersons?.size + " ")
                    personsList = allPersons as ArrayList<PersonEntity>
                    activity?.runOnUiThread {
                        personsManagementRecyclerViewAdapter.addValues(personsList)
                    }
                }

                override fun onError(errorInfo: ErrorInfo) {

                }

            })

        }

    }

    fun searchPersons(personType: Int = 2) {
        Utils.d(TAG, ">>>>>> searchPersons: personType = " + personType)
        // The query is read when the method runs, so a filter change that clicks img_search uses
        // the text currently in the box.
        val searchNameText = view?.findViewById<EditText>(R.id.et_search_query)?.text.toString()
        if (personType == 2) {
            Utils.d(TAG, ">>>>>> getPersons -> allPersons(searchStr) ")

            DbUtil.dbUtil?.getAllPersons(searchNameText, object : ResponseListener<List<PersonEntity?>?> {
                override fun onSuccess(allPersons: List<PersonEntity?>?) {
                    Utils.d(TAG, ">>>>>> getPersons -> allPersons(searchStr) -> success: totalPersons = " + allPersons?.size + " ")
                    personsList = allPersons as ArrayList<PersonEntity>
                    activity?.runOnUiThread {
                        personsManagementRecyclerViewAdapter.addValues(personsList)
                    }
                }

                override fun onError(errorInfo: ErrorInfo) {

                }

            })

        } else {
            Utils.d(TAG, ">>>>>> getPersonsByType(searchStr): personType = $personType ")
            // Same flow as getPersons, but the query text is passed to the type-filtered lookup.
            DbUtil.dbUtil?.getPersonsByType(searchNameText, personType, object : ResponseListener<List<PersonEntity?>?> {
                override fun onSuccess(allPersons: List<PersonEntity?>?) {
                    Utils.d(TAG, ">>>>>> getPersonsByType(searchStr) -> success: totalPersons = " + allPersons?.size + " ")
                    personsList = allPersons as ArrayList<PersonEntity>
                    activity?.runOnUiThread {
                        personsManagementRecyclerViewAdapter.addValues(personsList)
                    }
                }

                override fun onError(errorInfo: ErrorInfo) {

                }

            })

        }
    }

    /**
     * The search and options containers are toggled by visibility, with GONE so a hidden bar takes
     * no space in the layout.
     */
    fun showSearchContainer() {
        view?.findViewById<LinearLayout>(R.id.ll_search_container)?.visibility = View.VISIBLE
    }

    fun showOptionsContainer() {
        view?.findViewById<LinearLayout>(R.id.ll_options_container)?.visibility = View.VISIBLE
    }

    fun hideOptionsContainer() {
        view?.findViewById<LinearLayout>(R.id.ll_options_container)?.visibility = View.GONE
    }

    fun hideSearchContainer() {
        view?.findViewById<LinearLayout>(R.id.ll_search_container)?.visibility = View.GONE
    }


}
