/*
 * Shows one sale record at a time from a list passed in the fragment arguments, lets the user edit
 * its milk quantity and writes a changed quantity to the database when the user leaves that
 * record. onCreate reads the list and the starting index. onViewCreated loads a banner ad, wires
 * the listeners and fills the fields through presentValues. The text watcher sets the
 * isMilkQtyChanged flag, and presentValues and a completed save clear it. The save must run before
 * the index moves, because it writes into the list at saleListItemIndex. The edit and
 * payment-detail buttons look up the record's person by id and navigate with that person.
 */
package com.meltarel.milkmanapp.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdView
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.db.POJOs.SaleDetail
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.AdsUtil
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils
import kotlin.jvm.JvmStatic

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class SaleDetailFragment : Fragment()
{
    val TAG = SaleDetailFragment::class.java.simpleName;
    private var param1: String? = null
    private var param2: String? = null

    lateinit var mAdView: AdView;
    lateinit var nativeAdLoader: AdLoader;
    lateinit var mAdListener:AdListener;
    var baseActivity: BaseActivity? = null;

    /**
     * Milk time read from the arguments; it defaults to 0 and is not used again in this class.
     */
    private var milkTime: Int = 0
    /**
     * Position in saleDetailList of the record on screen; moveNext and moveBack change it one step
     * at a time.
     */
    private var saleListItemIndex = 0
    private var saleDetailList = ArrayList<SaleDetail>()
    /**
     * The record on screen. presentValues takes it from saleDetailList, so saves write through
     * this object to the same list entry.
     */
    private var mSaleDetailItem = SaleDetail()
    /**
     * True once the quantity field has been edited since the record was shown; it decides whether
     * a save reaches the database.
     */
    private var isMilkQtyChanged = false;

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
            milkTime = it.getInt(Constants.KEY_MILK_TIME, 0);
            // The sale list must be present in the arguments, because the !! throws if the key is
            // missing.
            saleDetailList = it.getParcelableArrayList(Constants.KEY_SALE_DETAIL_LIST)!!
            saleListItemIndex = it.getInt(Constants.KEY_PERSON_LIST_INDEX, 0);

            // Picks the starting record only when the index is in range; for example, with a size
            // of 3 and an index of 3, mSaleDetailItem stays the default SaleDetail().
            if (saleDetailList.size > 0 && saleListItemIndex <= saleDetailList.size - 1) {
                mSaleDetailItem = saleDetailList[saleListItemIndex];
            }
        }

        // The host must be a BaseActivity, otherwise this cast throws.
        baseActivity = activity as BaseActivity;
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        return inflater.inflate(R.layout.fragment_sale_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        initViews();
        initDatamembers();
        setClickListeners();
        // presentValues runs after the text watcher is attached, so its setText fires the watcher;
        // its own reset then clears the flag.
        presentValues();
    }

    override fun onResume()
    {
        super.onResume();
        Utils.d(TAG, ">>>>>>>> onResume")
        baseActivity?.updateTitle(R.string.title_sale_detail);
        // Selecting all of the quantity text lets the first keystroke replace the old value.
        FocusOnMilkQtyAndSelectAllTextofThatField();
        Utils.showSoftKeyboard(requireContext(), requireView().findViewById(R.id.et_milk_qty));
    }

    override fun onPause()
    {
        super.onPause()
        // Saves any pending quantity edit whenever the fragment stops being in front, including
        // navigation away through the edit or payment buttons.
        checkIsMilkQtyChangedThenUpdateSaleDetailToDb();
        Utils.hideSoftKeyboard(requireContext(), requireView())
    }

    override fun onDestroy()
    {
        Utils.d(TAG, ">>>>>>> onDestroy");
        baseActivity?.destroyBannerAd();
        super.onDestroy()
    }

    fun initViews()
    {
        baseActivity?.let {
            // Requests a banner with ids for two ad networks and places it in the banner container
            // of this layout.
            it.loadBannerAd(
                AdsUtil.mAdMobAdIds.getBannerAd(),
                AdsUtil.mAdColonyAdIds.getBannerAd(),
                requireView().findViewById(R.id.banner_ad_container)
            )
        }
    }

    fun setClickListeners()
    {
        requireView().findViewById<ImageView>(R.id.img_back).setOnClickListener {
            Utils.d(TAG, ">>>>>>>> img_back")
            // Saving before moveBack keeps the write on the record being left; after the move,
            // saleListItemIndex would point at the neighbour.
            checkIsMilkQtyChangedThenUpdateSaleDetailToDb();
            moveBack();
            FocusOnMilkQtyAndSelectAllTextofThatField();
            Utils.showSoftKeyboard(requireContext(), requireView().findViewById(R.id.et_milk_qty));
        }

        requireView().findViewById<ImageView>(R.id.img_next).setOnClickListener {
            Utils.d(TAG, ">>>>>>>> img_next")
            checkIsMilkQtyChangedThenUpdateSaleDetailToDb();
            moveNext();
            FocusOnMilkQtyAndSelectAllTextofThatField();
            Utils.showSoftKeyboard(requireContext(), requireView().findViewById(R.id.et_milk_qty));
        }

        // This button only logs so far.
        requireView().findViewById<Button>(R.id.btn_cash_transaction).setOnClickListener {
            Utils.d(TAG, ">>>>>>>> btn_payment")
        }

        requireView().findViewById<Button>(R.id.btn_edit).setOnClickListener { view ->
            Utils.d(TAG, ">>>>>>>> btn_edit")
            Utils.d(TAG, ">>>>>>> getPersonById : ${mSaleDetailItem.personId}")
            // If DbUtil.dbUtil is null, the click does nothing. runOnUiThread keeps the navigation
            // on the main thread, whatever thread delivers the callback.
            DbUtil.dbUtil?.let {
                it.getPersonById(mSaleDetailItem.personId, object:ResponseListener<PersonEntity>{
                    override fun onSuccess(response: PersonEntity)
                    {
                        Utils.d(
                            TAG,
                            ">>>>>>> getPersonById -> onSuccess (id, name, type) : ${response.id}, ${response.name}, ${response.personType}"
                        )
                        activity?.runOnUiThread {
                            val bundle = Bundle();
                            // The person goes to addPersonFragment together with
                            // ACTION_SHOW_PERSON_DETAIL under KEY_ACTION_TYPE.
                            bundle.putInt(Constants.KEY_ACTION_TYPE, Constants.ACTION_SHOW_PERSON_DETAIL);
                            bundle.putParcelable(Constants.KEY_PERSON, response);
                            Utils.hideSoftKeyboard(requireContext(), view)
                            baseActivity?.mNavController?.navigate(R.id.addPersonFragment, bundle);
                        }
                    }

                    // A failed lookup is ignored, so no navigation happens.
                    override fun onError(error: ErrorInfo)
                    {
                    }
                });
            }
        }

        // This is the same person lookup as the edit button, but it passes no action type and goes
        // to paymentDetailFragment.
        requireView().findViewById<Button>(R.id.btn_payment_detail).setOnClickListener { view ->
            Utils.d(TAG, ">>>>>>>> btn_payment_detail")
            Utils.hideSoftKeyboard(requireContext(), view)
            Utils.d(TAG, ">>>>>>> getPersonById : ${mSaleDetailItem.personId}")
            DbUtil.dbUtil?.let {
                it.getPersonById(mSaleDetailItem.personId, object:ResponseListener<PersonEntity>{
                    override fun onSuccess(response: PersonEntity)
                    {
                        Utils.d(
                            TAG,
                            ">>>>>>> getPersonById -> onSuccess (id, name, type) : ${response.id}, ${response.name}, ${response.personType}"
                        )
                        activity?.runOnUiThread {
                            val bundle = Bundle();
                            bundle.putParcelable(Constants.KEY_PERSON, response);
                            Utils.hideSoftKeyboard(requireContext(), view)
                            baseActivity?.mNavController?.navigate(R.id.paymentDetailFragment, bundle);
                        }
                    }

                    override fun onError(error: ErrorInfo)
                    {
                    }
                });
            }
        }

        // To monitor changes of QTY Field in this EditText
        requireView().findViewById<EditText>(R.id.et_milk_qty).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // nothing to do here
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // nothing to do here
            }

            // Any change sets the flag, including text set by code, which is why presentValues
            // resets it afterwards.
            override fun afterTextChanged(s: Editable?) {
                Utils.d(TAG, ">>>>>>>>>>>> et_milk_qty.addTextChangedListener ")
                isMilkQtyChanged = true;
            }
        })
    }

    fun FocusOnMilkQtyAndSelectAllTextofThatField(){
        requireView().findViewById<EditText>(R.id.et_milk_qty).selectAll();
        requireView().findViewById<EditText>(R.id.et_milk_qty).requestFocus();
    }

    fun moveNext(){
        // lastIndex is size - 1. For example, with 3 records, index 1 becomes 2 and shows the last
        // record; another click at index 2 then only hides the next button.
        if(saleListItemIndex < saleDetailList.lastIndex){
            ++saleListItemIndex;
            presentValues();
            if(requireView().findViewById<ImageView>(R.id.img_back).visibility == View.INVISIBLE)
                showBackButton();
        }else{
            hideNextButton();
        }
    }

    fun moveBack(){
        // This mirrors moveNext: index 0 hides the back button on the next click, and each step
        // back makes the next button visible again.
        if(saleListItemIndex > 0){
            --saleListItemIndex;
            presentValues();
            if(requireView().findViewById<ImageView>(R.id.img_next).visibility == View.INVISIBLE)
                showNextButton();
        }else{
            hideBackButton();
        }
    }

    fun checkIsMilkQtyChangedThenUpdateSaleDetailToDb()
    {
        Utils.d(TAG, ">>>>>>> checkIsMilkQtyChangedThenUpdateSaleDetailToDb : isMilkQtyChangedByUser = $isMilkQtyChanged")
        if(isMilkQtyChanged) {
            Utils.d(TAG, ">>>>>>> checkIsMilkQtyChangedThenUpdateSaleDetailToDb : updateDbRecord ")
            // update local value of the SaleDetail item in the list
            if(requireView().findViewById<EditText>(R.id.et_milk_qty).text.toString().length == 0)
                mSaleDetailItem.milkQty = 0f;
            else
                mSaleDetailItem.milkQty = requireView().findViewById<EditText>(R.id.et_milk_qty).text.toString().trim().toFloat();
            // This keeps the list entry in step with the edited record, so going back and forth
            // shows the new quantity.
            saleDetailList[saleListItemIndex] = mSaleDetailItem;
            // The database write is asynchronous, and the flag is cleared right after the request
            // without waiting for it to succeed.
            updateMilkQtyInDb();
            isMilkQtyChanged = false;
        }else{
            Utils.d(TAG, ">>>>>>> checkIsMilkQtyChangedThenUpdateSaleDetailToDb : noChange ")
        }
    }

    fun updateMilkQtyInDb()
    {
        Utils.d(TAG, ">>>>>> updateMilkQtyInDb")
        DbUtil.dbUtil?.let {
            // The row is matched by purchaseId. On success the listener gets the count of affected
            // rows, and errors are ignored.
            it.updateSaleMilkQtyInSalesTable(mSaleDetailItem.purchaseId,
                mSaleDetailItem.milkQty, object : ResponseListener<Int> {
                    override fun onSuccess(response: Int)
                    {
                        Utils.d(TAG, ">>>>>> updateMilkQtyInDb -> success : affectedRows = $response")
                    }

                    override fun onError(error: ErrorInfo)
                    {

                    }
                })
        }
    }

    fun presentValues()
    {
        // The index must be within the list bounds here, because this reads without a range check.
        mSaleDetailItem = saleDetailList[saleListItemIndex]
        requireView().findViewById<TextView>(R.id.tv_name).setText(mSaleDetailItem.personName)
        // The float prints in Kotlin's form, so 2f shows as "2.0".
        requireView().findViewById<EditText>(R.id.et_milk_qty).setText(mSaleDetailItem.milkQty.toString())
        requireView().findViewById<EditText>(R.id.et_city_or_village)
            .setText(mSaleDetailItem.cityOrVillage)
        // This must come after the setText calls, whose text change has just set the flag.
        resetIsMilkQtyChanged()
    }

    fun resetIsMilkQtyChanged()
    {
        isMilkQtyChanged = false;
    }

    /**
     * INVISIBLE keeps the arrow's layout space. moveNext and moveBack test for INVISIBLE to decide
     * whether to restore the opposite arrow.
     */
    fun showNextButton(){
        requireView().findViewById<ImageView>(R.id.img_next).visibility = View.VISIBLE;
    }

    fun showBackButton(){
        requireView().findViewById<ImageView>(R.id.img_back).visibility = View.VISIBLE;
    }

    fun hideNextButton(){
        requireView().findViewById<ImageView>(R.id.img_next).visibility = View.INVISIBLE;
    }

    fun hideBackButton(){
        requireView().findViewById<ImageView>(R.id.img_back).visibility = View.INVISIBLE;
    }

    /**
     * This is empty but still called in onViewCreated between initViews and setClickListeners.
     */
    fun initDatamembers(){

    }

    companion object
    {
        // This factory puts only param1 and param2 into the arguments.
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            SaleDetailFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
