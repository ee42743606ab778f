/*
 * Shows a form that either adds a new customer or supplier or shows and edits an existing one. The
 * mode comes from the action type in the fragment arguments. onCreate reads the mode, the person
 * type and, in detail mode, the person and the persons list. onViewCreated then fills labels,
 * listeners and values, and in detail mode swaps the save button for the ID row and the detail
 * buttons. Save and update both run validateInputs, build an entity from the form with
 * getPersonEntityObj and pass it to DbUtil, whose callbacks post UI work through runOnUiThread.
 * mPerson seeds the form, supplies the key fields for updates and is passed on to the milk and
 * payment detail screens.
 */
package com.meltarel.milkmanapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Spinner

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ContactInfo
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.AdsUtil
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils

import java.util.Date

/**
 * Argument keys that newInstance writes and onCreate reads back into param1 and param2.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class AddPersonFragment : Fragment() {
    /**
     * Log tag passed to every Utils.d call in this class.
     */
    val TAG = AddPersonFragment::class.java.simpleName
    lateinit var mFbAdListener: com.facebook.ads.AdListener
    lateinit var mAdListener: AdListener
    lateinit var mFbAdView: com.facebook.ads.AdView
    lateinit var mAdView: AdView
    /**
     * Set in onCreate by casting the host activity, which throws if the host is not a
     * BaseActivity. Title, ad, dialog, contact and navigation calls all go through it and are
     * skipped while it is null.
     */
    var baseActivity : BaseActivity? = null
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Holds ACTION_ADD_PERSON, the default when the argument is missing, or
     * ACTION_SHOW_PERSON_DETAIL. Any other value matches neither branch in onViewCreated,
     * presentTitle or presentValues.
     */
    private var actionType: Int = Constants.ACTION_ADD_PERSON
    // 0 = customer, 1 = supplier
    private var mPersonType: Int = 0
    /**
     * In add mode this stays a freshly built PersonEntity. getPersonEntityObj copies key fields
     * from it only when its id is nonzero.
     */
    private var mPerson: PersonEntity = PersonEntity()
    /**
     * Persons list received in detail mode and forwarded unchanged to milk detail. It is null in
     * add mode.
     */
    private var mPersonsArrayList: ArrayList<PersonEntity>? = null

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment AddPersonFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                AddPersonFragment().apply {
                    // Only the two param keys are set here. A fragment built this way therefore
                    // opens in add mode for a customer, because onCreate falls back to
                    // ACTION_ADD_PERSON and person type 0.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
            actionType = it.getInt(Constants.KEY_ACTION_TYPE, Constants.ACTION_ADD_PERSON)
            mPersonType = it.getInt(Constants.KEY_PERSON_TYPE, 0)
            // The person is required in detail mode: the !! throws if the KEY_PERSON parcelable is
            // absent.
            if(actionType == Constants.ACTION_SHOW_PERSON_DETAIL) {
                mPerson = it.getParcelable(Constants.KEY_PERSON)!!
                mPersonsArrayList = it.getParcelableArrayList(Constants.KEY_PERSONS_LIST)
                Utils.d(TAG, ">>>>>> check")
            }
        }
        baseActivity = (activity as BaseActivity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_person, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initDataMembers()
        setClickListeners()
        presentValues()

        // presentValues has already run at this point. In add mode the radio button is chosen by
        // the person type from the arguments, while in detail mode presentValues chose it from
        // mPerson.personType.
        if(actionType == Constants.ACTION_ADD_PERSON){
            if(mPersonType == 0){
                view?.findViewById<RadioButton>(R.id.rb_customer)!!.isChecked = true
            } else {
                view?.findViewById<RadioButton>(R.id.rb_supplier)!!.isChecked = true
            }
        } else if(actionType == Constants.ACTION_SHOW_PERSON_DETAIL) {
            // Detail mode hides save and shows the ID row and the detail button container. The
            // update button keeps the visibility the layout gives it.
            hideSaveButton()
            showPersonIDContainer()
            showPersonDetailButtonContainer()
        }
    }

    override fun onResume() {
        super.onResume()
        Utils.d(TAG, ">>>>>>> onResume")
        // The title is set on every resume, not once, so it is applied again whenever this screen
        // comes back to the foreground.
        presentTitle()
    }

    /**
     * Add mode picks the title from the argument person type, and detail mode from
     * mPerson.personType. Either way it is formatted with the activity's customer or supplier
     * label. In detail mode it also hides save and shows the detail buttons again, as
     * onViewCreated does.
     */
    fun presentTitle() {
        if(actionType == Constants.ACTION_ADD_PERSON) {
            if(mPersonType == 0){
                baseActivity?.let {
                    val title = getString(R.string.title_add_customer, it.mCustomerLabel)
                    it.updateTitle(title)
                }
            } else {
                baseActivity?.let {
                    val title = getString(R.string.title_add_supplier, it.mSupplierLabel)
                    it.updateTitle(title)
                }
            }
        } else if(actionType == Constants.ACTION_SHOW_PERSON_DETAIL){
            if(mPerson.personType == 0){
                baseActivity?.let {
                    val title: String = getString(R.string.title_person_detail, it.mCustomerLabel)
                    it.updateTitle(title)
                }
            } else {
                baseActivity?.let {
                    val title: String = getString(R.string.title_person_detail, it.mSupplierLabel)
                    it.updateTitle(title)
                }
            }
            hideSaveButton()
            showPersonDetailButtonContainer()
        }
    }

    override fun onPause() {
        super.onPause()
        Utils.d(TAG, ">>>>>>> onPause")
    }

    /**
     * The banner loaded in initViews is released first. Then, only in add mode, an interstitial is
     * requested as the form is left.
     */
    override fun onDestroy() {
        Utils.d(TAG, ">>>>>>> onDestroy")
        baseActivity?.destroyBannerAd()
        super.onDestroy()
        if(actionType == Constants.ACTION_ADD_PERSON) {
            baseActivity?.let {
                it.showInterstitialAd(
                        AdsUtil.mAdMobAdIds.inAppInterAd,
                        AdsUtil.mAdColonyAdIds.inAppInterAd, true
                )
            }
        }
    }

    /**
     * Gives the start date field today's date as its default, and presentValues replaces it in
     * detail mode. Both the date picker handler and getPersonEntityObj parse this field with !!.
     */
    fun initViews(){
        updateLabels()
        view?.findViewById<EditText>(R.id.et_start_date)!!.setText(Utils.convertDateToUserViewStr(Date()))
        baseActivity?.let {
            it.loadBannerAd(
                    AdsUtil.mAdMobAdIds.bannerAd,
                    AdsUtil.mAdColonyAdIds.bannerAd,
                    requireView().findViewById(R.id.banner_ad_container)
            )
        }
    }

    /**
     * The radio texts come from the host activity's labels and are set to null if baseActivity is
     * null.
     */
    fun updateLabels(){
        view?.findViewById<RadioButton>(R.id.rb_customer)!!.text = baseActivity?.mCustomerLabel
        view?.findViewById<RadioButton>(R.id.rb_supplier)!!.text = baseActivity?.mSupplierLabel
    }

    fun setClickListeners(){
        view?.findViewById<RadioButton>(R.id.rb_customer)!!.setOnClickListener {
            Utils.d(TAG, ">>>>>>>> rb_customer")
        }

        view?.findViewById<RadioButton>(R.id.rb_supplier)!!.setOnClickListener {
            Utils.d(TAG, ">>>>>>>> btn_supplier")
        }

        // A picked contact fills only name and phone. An error from the picker is ignored.
        view?.findViewById<ImageView>(R.id.img_contacts)!!.setOnClickListener {
            Utils.d(TAG, ">>>>>>>>>> img_contacts")
            baseActivity?.selectContact(object : ResponseListener<ContactInfo> {
                override fun onSuccess(contactInfo: ContactInfo) {
                    view?.findViewById<EditText>(R.id.et_name)!!.setText(contactInfo.name)
                    view?.findViewById<EditText>(R.id.et_phone_no)!!.setText(contactInfo.phoneNo)
                }

                override fun onError(error: ErrorInfo) {
                }
            })
        }

        view?.findViewById<ImageView>(R.id.img_start_date)!!.setOnClickListener {
            Utils.d(TAG, ">>>>>>>> img_start_date")
            val bundle = Bundle()
            // The picker opens on the date currently in the field. The !! throws if that text
            // cannot be parsed.
            val startDate = Utils.convertUserViewDateStrToDateObj(view?.findViewById<EditText>(R.id.et_start_date)!!.text.toString())!!
            bundle.putSerializable(Constants.KEY_SELECTED_DATE, startDate)
            baseActivity?.showDatePickerDialog(bundle, object : ResponseListener<Date> {
                override fun onSuccess(date: Date) {
                    view?.findViewById<EditText>(R.id.et_start_date)!!.setText(Utils.convertDateToUserViewStr(date))
                }

                override fun onError(error: ErrorInfo) {
                }
            })
        }

        // Save inserts a new row. On success the text fields are cleared for the next entry and
        // focus returns to the name field. Both callbacks move their UI work onto the UI thread
        // with runOnUiThread.
        view?.findViewById<Button>(R.id.btn_save)!!.setOnClickListener{
            Utils.d(TAG, ">>>>>>>> btn_save")
            if(!validateInputs()){
                return@setOnClickListener
            }
            val person : PersonEntity = getPersonEntityObj()
            Utils.d(TAG, ">>>>>>>> btn_save -> insertPerson")
            // With DbUtil.dbUtil null, the safe call skips the insert and neither toast appears.
            DbUtil.dbUtil?.insertPerson(person, object : ResponseListener<Long> {
                override fun onSuccess(id: Long) {
                    Utils.d(TAG, ">>>>>>>> btn_save -> insertPerson : id = $id")
                    activity?.runOnUiThread {
                        val msg: String = getString(R.string.msg_successfully_save)
                        Utils.showToastLong(msg)
                        clearInputFields()
                        view?.findViewById<EditText>(R.id.et_name)!!.requestFocus()
                    }
                }

                override fun onError(error: ErrorInfo) {
                    activity?.runOnUiThread {
                        Utils.showToastLong(getString(R.string.msg_error_while_saving))
                    }
                }
            })
        }

        // Update uses the same validation and the same form-to-entity path as save. The entity
        // carries mPerson's id, so the existing row is the one written.
        view?.findViewById<Button>(R.id.btn_update)!!.setOnClickListener{
            Utils.d(TAG, ">>>>>>>> btn_update")
            if(!validateInputs()){
                return@setOnClickListener
            }
            updatePerson(getPersonEntityObj())
        }

        // The dialog receives the person and its type. On success a toast is shown and the
        // activity's back button is clicked, which leaves this screen for the deleted person.
        // Errors are ignored.
        view?.findViewById<ImageView>(R.id.img_delete)!!.setOnClickListener {
            Utils.d(TAG, ">>>>>>>> img_delete")
            val bundle = Bundle()
            bundle.putInt(Constants.KEY_PERSON_TYPE, mPerson.personType!!)
            baseActivity?.let {
                it.showDeleteConfirmationDialog(bundle, it, mPerson, object : ResponseListener<String> {
                    override fun onSuccess(t: String) {
                        val msg: String = getString(R.string.msg_successfully_deleted)
                        Utils.showToastLong(requireContext(), msg)
                        baseActivity?.imgBack?.performClick()
                    }

                    override fun onError(error: ErrorInfo) {
                    }
                })
            }
        }

        view?.findViewById<Button>(R.id.btn_milk_detail)!!.setOnClickListener {
            Utils.d(TAG, ">>>>>>>> btn_milk_detail")
            val args: Bundle = Bundle()
            args.putParcelable(Constants.KEY_PERSON, mPerson)
            // Milk detail also receives the persons list passed into this screen, with the
            // person's position in it. Payment detail receives only the person.
            args.putParcelableArrayList(Constants.KEY_PERSONS_LIST, mPersonsArrayList)
            // getInt returns 0 when the key is missing, and the elvis gives 0 when there are no
            // arguments at all.
            args.putInt(Constants.KEY_ITEM_POSITION, arguments?.getInt(Constants.KEY_ITEM_POSITION) ?: 0)
            baseActivity?.mNavController?.navigate(R.id.action_addPersonFragment_to_milkDetailFragment, args)
        }

        view?.findViewById<Button>(R.id.btn_payment_detail)!!.setOnClickListener {
            Utils.d(TAG, ">>>>>>>> btn_payment_detail")
            val args: Bundle = Bundle()
            args.putParcelable(Constants.KEY_PERSON, mPerson)
            baseActivity?.mNavController?.navigate(R.id.action_addPersonFragment_to_paymentDetailFragment, args)
        }
    }

    /**
     * Writes the given entity. On success it moves to the UI thread to toast and store the person,
     * and errors produce no message.
     */
    fun updatePerson(person: PersonEntity){
        Utils.d(TAG, ">>>>> updatePerson")
        DbUtil.dbUtil?.updatePerson(person, object : ResponseListener<Int> {
            override fun onSuccess(affectedRows: Int) {
                Utils.d(TAG, ">>>>> updatePerson -> success: affectedRows = $affectedRows")

                activity?.runOnUiThread {
                    val msg: String = getString(R.string.msg_successfully_updated)
                    Utils.showToastShort(requireContext(), msg)
                    // This screen (its recreated view, milk and payment detail) and
                    // PersonsManagementFragment go on with the updated person.
                    mPerson = person
                    PersonsManagementFragment.mPersonEntity = person
                }
            }

            override fun onError(error: ErrorInfo) {
            }
        })
    }

    /**
     * Only detail mode copies mPerson into the form. A status other than 0 or 1 leaves the spinner
     * where it was. Quantities and rate are shown as Float text, so a morning quantity of 2
     * appears as 2.0.
     */
    fun presentValues(){
        if(actionType == Constants.ACTION_SHOW_PERSON_DETAIL) {
            when (mPerson.personType) {
                0 -> {
                    view?.findViewById<RadioButton>(R.id.rb_customer)!!.isChecked = true
                }
                else -> {
                    view?.findViewById<RadioButton>(R.id.rb_supplier)!!.isChecked = true
                }
            }
            // status 1 is shown at spinner position 0, status 0 at position 1
            if (mPerson.status == 1) {
                view?.findViewById<Spinner>(R.id.sp_person_status)!!.setSelection(0)
            } else if (mPerson.status == 0) {
                view?.findViewById<Spinner>(R.id.sp_person_status)!!.setSelection(1)
            }
            view?.findViewById<EditText>(R.id.et_id)!!.setText(mPerson.id.toString())
            view?.findViewById<EditText>(R.id.et_name)!!.setText(mPerson.name)
            view?.findViewById<EditText>(R.id.et_phone_no)!!.setText(mPerson.phoneNo)
            view?.findViewById<EditText>(R.id.et_morning_milk_qty)!!.setText(mPerson.morningQty.toString())
            view?.findViewById<EditText>(R.id.et_evening_milk_qty)!!.setText(mPerson.eveningQty.toString())
            view?.findViewById<EditText>(R.id.et_milk_rate_per_kg)!!.setText(mPerson.milkRate.toString())
            view?.findViewById<EditText>(R.id.et_start_date)!!.setText(Utils.convertDateToUserViewStr(mPerson.startDate))
            view?.findViewById<EditText>(R.id.et_city_or_village)!!.setText(mPerson.area)
            view?.findViewById<EditText>(R.id.et_city_or_village)!!.setText(mPerson.cityOrVillage)
            view?.findViewById<EditText>(R.id.et_address)!!.setText(mPerson.address)
        }
    }

    /**
     * Fields are checked in a fixed order and only the first failure is flagged: an empty name,
     * then both milk quantities empty, then an empty rate. Filling just one quantity passes; for
     * example morning 2 with evening blank is valid.
     */
    fun validateInputs(): Boolean {
        val requiredMsg = getString(R.string.msg_required)
        var validated = true
        var focusView: EditText? = null
        if(view?.findViewById<EditText>(R.id.et_name)!!.text.isEmpty()){
            focusView = view?.findViewById<EditText>(R.id.et_name)
            validated = false
        } else if(view?.findViewById<EditText>(R.id.et_morning_milk_qty)!!.text.isEmpty() &&
                view?.findViewById<EditText>(R.id.et_evening_milk_qty)!!.text.isEmpty()){
            focusView = view?.findViewById<EditText>(R.id.et_morning_milk_qty)
            validated = false
        } else if(view?.findViewById<EditText>(R.id.et_milk_rate_per_kg)!!.text.isEmpty()){
            focusView = view?.findViewById<EditText>(R.id.et_milk_rate_per_kg)
            validated = false
        }
        // focusView is non-null exactly when a check failed, so the error mark, focus and toast
        // appear only then.
        if(focusView != null){
            focusView.requestFocus()
            focusView.error = requiredMsg
            val msg: String = getString(R.string.msg_please_fill_required_fields)
            Utils.showToastShort(requireContext(), msg)
        }
        return validated
    }

    /**
     * Resets the text fields after a save. The start date, ID, type radio and status spinner keep
     * their values.
     */
    fun clearInputFields(){
        view?.findViewById<EditText>(R.id.et_name)!!.setText("")
        view?.findViewById<EditText>(R.id.et_phone_no)!!.setText("")
        view?.findViewById<EditText>(R.id.et_morning_milk_qty)!!.setText("")
        view?.findViewById<EditText>(R.id.et_evening_milk_qty)!!.setText("")
        view?.findViewById<EditText>(R.id.et_milk_rate_per_kg)!!.setText("")
        view?.findViewById<EditText>(R.id.et_city_or_village)!!.setText("")
        view?.findViewById<EditText>(R.id.et_city_or_village)!!.setText("")
        view?.findViewById<EditText>(R.id.et_address)!!.setText("")
    }

    /**
     * Builds a new entity from the form instead of changing mPerson, so mPerson changes only after
     * a successful update.
     */
    fun getPersonEntityObj() : PersonEntity{
        val view: View = this.view!!
        val person = PersonEntity()
        // In detail mode the id, sort order, creation date and area (the form has no area field)
        // of the passed-in person are copied, so updatePerson addresses the same row and keeps
        // them. A zero id is never copied and stays at the new entity's default.
        if(mPerson.id != 0 ){
            person.id = mPerson.id
            person.sortOrderNo = mPerson.sortOrderNo
            person.createdAt = mPerson.createdAt
            person.area = mPerson.area
        }
        if(view.findViewById<RadioButton>(R.id.rb_customer).isChecked){
            person.personType = 0
        } else {
            person.personType = 1
        }
        // Spinner positions other than 0 and 1 leave status at the entity's default.
        when(view.findViewById<Spinner>(R.id.sp_person_status).selectedItemPosition){
            0 -> person.status = 1
            1 -> person.status = 0
        }
        person.name = view.findViewById<EditText>(R.id.et_name).text.toString()
        person.phoneNo = view.findViewById<EditText>(R.id.et_phone_no).text.toString()
        // milkTime: 0 = morning, 1 = evening, 2 = both
        val morningMilkQtyStrLen = view.findViewById<EditText>(R.id.et_morning_milk_qty).text.length
        // Worked cases: morning 2 with evening 0 gives morningQty 2, eveningQty 0 and milkTime 0.
        // Morning 0 with evening 1.5 gives milkTime 1. A blank field leaves its quantity at the
        // entity's default, and if neither quantity is positive milkTime is not set here.
        if(morningMilkQtyStrLen > 0) {
            if (view.findViewById<EditText>(R.id.et_morning_milk_qty).text.toString().toFloat() > 0.0f) {
                person.morningQty = view.findViewById<EditText>(R.id.et_morning_milk_qty).text.toString().toFloat()
                person.milkTime = 0
            } else {
                person.morningQty = 0.0f
            }
        }
        val eveningMilkQtyStrLen = view.findViewById<EditText>(R.id.et_evening_milk_qty).text.length
        if(eveningMilkQtyStrLen > 0) {
            if (view.findViewById<EditText>(R.id.et_evening_milk_qty).text.toString().toFloat() > 0.0f) {
                person.eveningQty = view.findViewById<EditText>(R.id.et_evening_milk_qty).text.toString().toFloat()
                person.milkTime = 1
            } else {
                person.eveningQty = 0.0f
            }
        }
        // When both quantities are positive, the evening branch above has just set milkTime to 1.
        // This check runs last so it can overwrite that with 2.
        if(morningMilkQtyStrLen > 0 && eveningMilkQtyStrLen > 0) {
            if(view.findViewById<EditText>(R.id.et_morning_milk_qty).text.toString().toFloat() > 0.0f){
                if(view.findViewById<EditText>(R.id.et_evening_milk_qty).text.toString().toFloat() > 0.0f){
                    person.milkTime = 2
                }
            }
        }
        // validateInputs requires the rate, so the field is non-empty when this is reached from
        // save or update.
        person.milkRate = view.findViewById<EditText>(R.id.et_milk_rate_per_kg).text.toString().toFloat()
        val startDate: Date = Utils.convertUserViewDateStrToDateObj(view.findViewById<EditText>(R.id.et_start_date).text.toString())!!
        // The parsed date carries the chosen day, and the current hours, minutes and seconds are
        // copied onto it. A day picked and saved at 14:05:30 is stored with that time of day.
        val currTime = Date()
        startDate.hours = currTime.hours
        startDate.minutes = currTime.minutes
        startDate.seconds = currTime.seconds
        person.startDate = startDate
        val cityOrVillageStrLen = view.findViewById<EditText>(R.id.et_city_or_village).text.length
        // An empty city is stored explicitly as an empty string. Phone and address are taken as
        // typed, even when empty.
        if(cityOrVillageStrLen > 0){
            person.cityOrVillage = view.findViewById<EditText>(R.id.et_city_or_village).text.toString()
        } else {
            person.cityOrVillage = ""
        }
        person.address = view.findViewById<EditText>(R.id.et_address).text.toString()
        return person
    }

    fun initDataMembers(){
    }

    /**
     * Visibility helpers for the form's buttons and containers. GONE also removes the view from
     * layout, so the rows around it close up.
     */
    fun showSaveButton(){
        view?.findViewById<Button>(R.id.btn_save)!!.visibility = View.VISIBLE
    }

    fun showUpdateButton(){
        view?.findViewById<Button>(R.id.btn_update)!!.visibility = View.VISIBLE
    }

    fun showPersonDetailButtonContainer(){
        view?.findViewById<LinearLayout>(R.id.ll_person_detail_container)!!.visibility = View.VISIBLE
    }

    fun hideSaveButton(){
        view?.findViewById<Button>(R.id.btn_save)!!.visibility = View.GONE
    }

    fun hideUpdateButton(){
        view?.findViewById<Button>(R.id.btn_update)!!.visibility = View.GONE
    }

    fun hidePersonDetailButtonContainer(){
        view?.findViewById<LinearLayout>(R.id.ll_person_detail_container)!!.visibility = View.GONE
    }

    /**
     * These two helpers toggle the banner ad container between visible and gone.
     */
    fun showBannerAdContainer(){
        view?.findViewById<RelativeLayout>(R.id.rl_vungle_banner_ad)!!.visibility = View.VISIBLE
    }

    fun showPersonIDContainer(){
        view?.findViewById<LinearLayout>(R.id.ll_person_id_container)!!.visibility = View.VISIBLE
    }

    fun hideBannerAdContainer(){
        view?.findViewById<RelativeLayout>(R.id.rl_vungle_banner_ad)!!.visibility = View.GONE
    }

    fun hidePersonIDContainer(){
        view?.findViewById<LinearLayout>(R.id.ll_person_id_container)!!.visibility = View.GONE
    }
}
