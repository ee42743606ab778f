/*
 * Shows one purchase record at a time from a list passed in through the arguments, lets the user
 * edit its milk quantity and step to the previous or next record, and opens the person's edit or
 * payment screens. A TextWatcher on the quantity field sets isMilkQtyChanged, and presentValues
 * clears it after filling the fields. checkIsMilkQtyChangedThenUpdatePurchaseDetailToDb writes a
 * changed quantity back to the list and the database on pause and before each step. The shown
 * record is purchaseDetailList[purchaseListItemIndex], cached in mPurchaseDetailItem. A banner ad
 * is loaded through the host BaseActivity when the view is created and released in onDestroy.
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
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdView
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.db.POJOs.PurchaseDetail
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.AdsUtil
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class PurchaseDetailFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var milkTime = Constants.MORNING_PURCHASE
    private var purchaseDetailList = ArrayList<PurchaseDetail>()
    /**
     * Position of the shown record in purchaseDetailList; moveNext and moveBack change it only
     * while it stays within 0..lastIndex.
     */
    private var purchaseListItemIndex = 0
    /**
     * The record on screen. presentValues reloads it with purchaseDetailList.get, so it is the
     * same object as the list entry at purchaseListItemIndex, and edits to it change that entry
     * too.
     */
    private var mPurchaseDetailItem = PurchaseDetail()
    val TAG = PurchaseDetailFragment::class.java.simpleName
    var baseActivity: BaseActivity? = null
    /**
     * flag to track whether the user has manually changed the milk qty and the change needs to be updated in the database
     */
    private var isMilkQtyChanged = false
    lateinit var mAdView: AdView
    lateinit var nativeAdLoader: AdLoader
    lateinit var mAdListener: AdListener

    fun resetIsMilkQtyChanged(){isMilkQtyChanged = false}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
            milkTime = it.getInt(Constants.KEY_MILK_TIME, Constants.MORNING_PURCHASE)
            // The list argument is required, since !! throws if it is absent. The starting record
            // is taken only when the list has entries; otherwise mPurchaseDetailItem stays an
            // empty PurchaseDetail.
            purchaseDetailList = it.getParcelableArrayList<PurchaseDetail>(Constants.KEY_PERSONS_LIST)!!
            purchaseListItemIndex = it.getInt(Constants.KEY_PERSON_LIST_INDEX, 0)

            if (purchaseDetailList.size > 0) {
                mPurchaseDetailItem = purchaseDetailList.get(purchaseListItemIndex)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_purchase_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters here. setClickListeners adds the quantity TextWatcher before presentValues
        // fills the field, so the first setText marks the quantity as changed and presentValues
        // has to clear the flag afterwards.
        initViews()
        initDataMembers()
        setClickListeners()
        presentValues()
    }

    override fun onResume() {
        super.onResume()
        baseActivity?.updateTitle(R.string.title_purhcase_detail)
        // Runs on every resume, so the quantity field is focused and fully selected with the
        // keyboard up each time the screen returns.
        FocusOnMilkQtyAndSelectAllTextofThatField()
        Utils.showSoftKeyboard(requireContext(), requireView().findViewById(R.id.et_milk_qty))
    }

    override fun onPause() {
        super.onPause()

        // Saves an unsaved quantity edit whenever the screen is paused, for example when it
        // navigates to another fragment.
        checkIsMilkQtyChangedThenUpdatePurchaseDetailToDb()
    }

    override fun onDestroy() {
        // Releases the banner that initViews loaded for this screen.
        baseActivity?.destroyBannerAd()
        super.onDestroy()
        Utils.d(TAG, ">>>>>>>>>> onDestroy ")
    }

    fun initViews(){
        // The host must be a BaseActivity, because the cast throws otherwise. The banner is placed
        // in banner_ad_container using the ids of both ad networks from AdsUtil.
        baseActivity = activity as BaseActivity

        /// SET ADS
        baseActivity?.let {
            it.loadBannerAd(
                AdsUtil.mAdMobAdIds.bannerAd,
                AdsUtil.mAdColonyAdIds.bannerAd,
                requireView().findViewById<LinearLayout>(R.id.banner_ad_container)
            )
        }
    }

    fun initDataMembers(){}

    fun setClickListeners(){
        requireView().findViewById<ImageView>(R.id.img_back).setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> img_back")

            // Saving has to come before moveBack. Moving calls presentValues, which swaps
            // mPurchaseDetailItem, overwrites the field and clears the changed flag, so an edit
            // that was not saved first would be lost.
            checkIsMilkQtyChangedThenUpdatePurchaseDetailToDb()

            moveBack()

            FocusOnMilkQtyAndSelectAllTextofThatField()
            Utils.showSoftKeyboard(requireContext(), requireView().findViewById(R.id.et_milk_qty))
        }

        requireView().findViewById<ImageView>(R.id.img_next).setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> img_next")

            // Saved before moveNext for the same reason as in the back handler.
            checkIsMilkQtyChangedThenUpdatePurchaseDetailToDb()

            moveNext()

            FocusOnMilkQtyAndSelectAllTextofThatField()
            Utils.showSoftKeyboard(requireContext(), requireView().findViewById(R.id.et_milk_qty))
        }

        requireView().findViewById<Button>(R.id.btn_cash_transaction).setOnClickListener {
            // Only logs; this button has no other action attached.
            Utils.d(TAG, ">>>>>>>>> btn_payment")
        }

        requireView().findViewById<Button>(R.id.btn_edit).setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_edit")

            Utils.d(TAG, ">>>>>>> getPersonById : ${mPurchaseDetailItem.personId}")

            // The person is read by the personId of the shown record. onError is empty, so a
            // failed lookup leaves the screen unchanged. Navigation runs through runOnUiThread so
            // that it happens on the main thread whichever thread delivers onSuccess, and
            // activity?. skips it once the fragment is detached.
            var dbUtil = DbUtil.dbUtil
            dbUtil?.getPersonById(mPurchaseDetailItem.personId, object : ResponseListener<PersonEntity> {

                override fun onSuccess(data: PersonEntity) {
                    Utils.d(TAG, ">>>>>>> getPersonById -> onSuccess (id, name, type) : ${data.id}, ${data.name}, ${data.personType}")

                    activity?.runOnUiThread {

                        // KEY_ACTION_TYPE tells addPersonFragment to show this person's details.
                        // Inside the Runnable, it still refers to the clicked button, because the
                        // Runnable has no parameter of its own.
                        var bundle = Bundle()
                        bundle.putInt(Constants.KEY_ACTION_TYPE, Constants.ACTION_SHOW_PERSON_DETAIL)
                        bundle.putParcelable(Constants.KEY_PERSON, data)

                        Utils.hideSoftKeyboard(requireContext(), it)
                        baseActivity?.mNavController?.navigate(R.id.addPersonFragment, bundle)
                    }
                }

                override fun onError(error: ErrorInfo) {}
            })
        }

        requireView().findViewById<Button>(R.id.btn_payment_detail).setOnClickListener {
            Utils.d(TAG, ">>>>>>>> btn_payment_detail")
            // Unlike btn_edit, this handler hides the keyboard before the lookup as well as on
            // success, and its bundle carries only the person.
            Utils.hideSoftKeyboard(requireContext(), it)

            Utils.d(TAG, ">>>>>>> getPersonById : ${mPurchaseDetailItem.personId}")

            var dbUtil = DbUtil.dbUtil
            dbUtil?.getPersonById(mPurchaseDetailItem.personId, object : ResponseListener<PersonEntity> {

                override fun onSuccess(data: PersonEntity) {
                    Utils.d(TAG, ">>>>>>> getPersonById -> onSuccess (id, name, type) : ${data.id}, ${data.name}, ${data.personType}")

                    activity?.runOnUiThread {

                        var bundle = Bundle()
                        bundle.putParcelable(Constants.KEY_PERSON, data)

                        Utils.hideSoftKeyboard(requireContext(), it)
                        baseActivity?.mNavController?.navigate(R.id.paymentDetailFragment, bundle)
                    }
                }

                override fun onError(error: ErrorInfo) {}
            })
        }

        requireView().findViewById<TextView>(R.id.et_milk_qty).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                Utils.d(TAG, ">>>>>>>>>>>> et_milk_qty.addTextChangedListener ")

                // Any text change sets this, including the setText calls in presentValues, which
                // is why presentValues resets it right after them.
                isMilkQtyChanged = true
            }
        })

    }

    /**
     * The whole quantity is selected so that typing replaces it.
     */
    fun FocusOnMilkQtyAndSelectAllTextofThatField() {
        requireView().findViewById<EditText>(R.id.et_milk_qty).selectAll()
        requireView().findViewById<EditText>(R.id.et_milk_qty).requestFocus()
    }

    /**
     * Example: with 3 records (lastIndex 2), tapping next at index 1 moves to index 2 and leaves
     * the next button shown. Only a further tap, where 2 < 2 is false, hides it. Any forward move
     * shows the back button again if it was hidden.
     */
    fun moveNext(){
        if(purchaseListItemIndex < purchaseDetailList.lastIndex){
            purchaseListItemIndex++

            presentValues()

            if(requireView().findViewById<ImageView>(R.id.img_back).visibility == View.INVISIBLE){
                showBackButton()
            }
        } else {
            hideNextButton()
        }
    }

    /**
     * Mirror of moveNext. At index 0 a tap only hides the back button, and moving back shows the
     * next button again if it was hidden.
     */
    fun moveBack(){
        if(purchaseListItemIndex > 0){
            purchaseListItemIndex--

            presentValues()

            if(requireView().findViewById<ImageView>(R.id.img_next).visibility == View.INVISIBLE){
                showNextButton()
            }
        } else {
            hideBackButton()
        }
    }

    fun checkIsMilkQtyChangedThenUpdatePurchaseDetailToDb(){
        Utils.d(TAG, ">>>>>>> checkIsMilkQtyChangedThenUpdatePurchaseDetailToDb : isMilkQtyChangedByUser = $isMilkQtyChanged")

        if (isMilkQtyChanged) {
            Utils.d(TAG, ">>>>>>> checkIsMilkQtyChangedThenUpdatePurchaseDetailToDb : updateDbRecord ")

            // get milkQty
            if (requireView().findViewById<EditText>(R.id.et_milk_qty).text.toString().length == 0) {
                mPurchaseDetailItem.milkQty = 0.0f
            } else {
                mPurchaseDetailItem.milkQty = requireView().findViewById<EditText>(R.id.et_milk_qty).text.toString().trim().toFloat()
            }

            // update in list
            try{
                // mPurchaseDetailItem is normally this list entry already, so set writes back the
                // same object. The catch keeps an out-of-range index from stopping the database
                // update below.
                purchaseDetailList.set(purchaseListItemIndex, mPurchaseDetailItem)
            } catch (e: Exception){
                e.printStackTrace()
            }

            // update in db
            updateMilkQtyInDb()

            // The flag is cleared once the update has been requested, not when it succeeds, so a
            // failed write is not tried again.
            isMilkQtyChanged = false
        } else {
            Utils.d(TAG, ">>>>>>> checkIsMilkQtyChangedThenUpdatePurchaseDetailToDb : noChange ")
        }
    }

    fun updateMilkQtyInDb(){
        Utils.d(TAG, ">>>>>> updateMilkQtyInDb")

        // Nothing is written if DbUtil.dbUtil is null. Only purchaseId and the new milkQty are
        // sent. On success the count of affected rows is logged, and errors are ignored.
        var dbUtil = DbUtil.dbUtil
        dbUtil?.updatePurchaseMilkQtyInPurchasesTable(
            mPurchaseDetailItem.purchaseId,
            mPurchaseDetailItem.milkQty,
            object: ResponseListener<Int>{
                override fun onSuccess(data: Int) {
                    Utils.d(TAG, ">>>>>> updateMilkQtyInDb -> success : affectedRows = $data")
                }
                override fun onError(error: ErrorInfo) {}
            }
        )
    }

    fun presentValues(){
        // The list is read at the current index with no size check. Floats are shown with
        // toString, so 0f appears as "0.0" and 2.5f as "2.5".
        mPurchaseDetailItem = purchaseDetailList.get(purchaseListItemIndex)

        requireView().findViewById<TextView>(R.id.tv_name).setText(mPurchaseDetailItem.personName)
        requireView().findViewById<EditText>(R.id.et_milk_qty).setText(mPurchaseDetailItem.milkQty.toString())
        requireView().findViewById<EditText>(R.id.et_city_or_village).setText(mPurchaseDetailItem.cityOrVillage)

        // Must come after the setText calls, because they fire the quantity TextWatcher.
        // Otherwise, merely loading a record would count as a user edit and be written back on the
        // next pause or step.
        resetIsMilkQtyChanged()
    }

    fun showNextButton(){
        requireView().findViewById<ImageView>(R.id.img_next).visibility = View.VISIBLE
    }

    fun showBackButton(){
        requireView().findViewById<ImageView>(R.id.img_back).visibility = View.VISIBLE
    }

    fun hideNextButton(){
        requireView().findViewById<ImageView>(R.id.img_next).visibility = View.INVISIBLE
    }

    fun hideBackButton(){
        requireView().findViewById<ImageView>(R.id.img_back).visibility = View.INVISIBLE
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment PurchaseDetailFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                PurchaseDetailFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
