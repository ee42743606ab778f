/*
 * Shows a sign-up form that collects a name, a phone number with a country dial code, and a city
 * or village, then saves the record locally and in a Firestore collection keyed by the full phone
 * number. onCreate applies the saved locale before calling super and switches to right-to-left
 * layout for Urdu. onViewCreated binds the views and the country spinner before the click
 * listeners, which read those lateinit fields. The continue handler validates the input, builds a
 * MilkMan, saves it through Utils, shows the progress bar until the Firestore write reports back,
 * and navigates to the main screen right after starting the write.
 */
package com.meltarel.milkmanapp.fragments.ui.login

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import com.meltarel.milkmanapp.App
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.adapters.CountrySpinnerAdapter
import com.meltarel.milkmanapp.models.Country
import com.meltarel.milkmanapp.models.MilkMan
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils

class LoginFragment : Fragment() {
    private val TAG = "LoginFragment"

    lateinit var etNameView: EditText
    lateinit var etPhoneNoView: EditText
    lateinit var continueButton: Button
    lateinit var loadingProgressBar: ProgressBar

    private lateinit var loginViewModel: LoginViewModel

    private var phoneNumber: String?=null
    private var baseActivity: BaseActivity?= null
    private lateinit var countryCodesAdapter: CountrySpinnerAdapter
    private lateinit var countryArrayList: ArrayList<Country>

    override fun onCreate(savedInstanceState: Bundle?) {
        // The `as` cast throws if the fragment is hosted by anything other than a BaseActivity, or
        // by no activity at all.
        baseActivity = activity as BaseActivity
        val language = App.localeManager.language
        Utils.d(TAG, ">>> onCreate -> lang = $language")
        // The locale is applied before super.onCreate so that resources loaded afterwards use the
        // chosen language.
        baseActivity?.setLocale(requireContext(), resources, language, false)
        // The layoutDirection property needs API 17, so older devices keep the default direction
        // even for Urdu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (language == "ur")
                baseActivity!!.window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init views
        initViews()
        // init your data members
        initDataMembers()
        // set click listeners
        setClickListeners()
    }

    override fun onResume() {
        super.onResume()
        Utils.d(TAG, ">>>>> onResume")
        // This runs on every resume, so the toolbar stays without back and menu buttons even when
        // the user returns from another screen.
        baseActivity?.hideBackButton()
        baseActivity?.hideMenuButton()
    }

    fun initViews() {
        etNameView = requireView().findViewById(R.id.et_name)
        etPhoneNoView = requireView().findViewById(R.id.et_phone_no)
        continueButton = requireView().findViewById(R.id.btn_continue)
        loadingProgressBar = requireView().findViewById(R.id.pb_loading)

        // Spinner positions map straight onto this shared list, and getPhoneNoWithCountryCode
        // relies on that when it indexes it.
        countryArrayList = Constants.countryCodesArrayList
        countryCodesAdapter = CountrySpinnerAdapter(requireContext(), R.layout.spinner_item, countryArrayList)
        val spCountryCode: Spinner = requireView().findViewById(R.id.sp_country_codes)
        spCountryCode.adapter = countryCodesAdapter
    }

    fun setClickListeners() {
        val tv_privacy_policy: TextView= requireView().findViewById(R.id.tv_privacy_policy)
        val tv_terms_and_conditions: TextView= requireView().findViewById(R.id.tv_terms_and_conditions)
        // This is the same view as continueButton, looked up again by its id.
        val btn_continue: Button= requireView().findViewById(R.id.btn_continue)
        val btn_help: Button= requireView().findViewById(R.id.btn_help)

        tv_privacy_policy.setOnClickListener {
            baseActivity?.showPrivacyPolicyPage()
        }

        tv_terms_and_conditions.setOnClickListener{
            baseActivity?.showTermsAndConditionsPage()
        }

        btn_continue.setOnClickListener {
            Utils.d(TAG, ">>>>>>>>>> btn_continue")
            // When validation fails, nothing is saved or sent and the screen stays put.
            if (!validateInputs()) return@setOnClickListener
            val milkManObj = getMilkManObj()
            val utilsInstance = Utils.getInstance()
            utilsInstance?.saveMilkMan(milkManObj)

            Utils.hideSoftKeyboard(requireContext(), it)
            showProgressBar()
            Utils.d(TAG, ">>>>>>> fireStoreMilkManCollectionRef.add ")
            // The phone number is the document id, so signing up again with the same number
            // replaces the earlier document instead of adding a new one.
            Utils.fireStoreMilkManCollectionRef.document(milkManObj.phoneNo!!).set(milkManObj)
                .addOnSuccessListener {
                    Utils.d(TAG, ">>>>>>> fireStoreMilkManCollectionRef.add -> success: " + milkManObj.phoneNo)
                    hideProgressBar()
                }.addOnFailureListener {
                    Utils.d(TAG, ">>>>>>> fireStoreMilkManCollectionRef.add -> failure : " + it.message)
                    it.printStackTrace()
                    hideProgressBar()
                }

           // Navigation runs as soon as the write starts, not inside its success or failure
           // listeners.
           baseActivity?.mNavController?.navigate(R.id.action_loginFragment_to_mainFragment)
        }

        btn_help.setOnClickListener {
            Utils.d(TAG, ">>>>>>>> btn_help")
            baseActivity?.mNavController?.navigate(R.id.action_loginFragment_to_contactUsFragment)
        }
    }

    /**
     * Joins the selected country's dial code with the typed number after removing a single leading
     * zero, for example "+92" and "03001234567" give "+923001234567". The `!!` on dialCode throws
     * if the selected country has no code.
     */
    fun getPhoneNoWithCountryCode(): String {
        val phoneNo = requireView().findViewById<EditText>(R.id.et_phone_no)!!.text.toString()
        val selectedItemPosition = requireView().findViewById<Spinner>(R.id.sp_country_codes).selectedItemPosition
        val country: Country = countryArrayList[selectedItemPosition]
        return country.dialCode!! + phoneNo.removePrefix("0")
    }

    /**
     * Fields are checked in order, and only the first empty one gets the error and focus. A field
     * that holds only spaces passes, because the check uses isEmpty rather than isBlank.
     */
    fun validateInputs(): Boolean {
        val msgPleaseFillTheFields = getString(R.string.msg_please_fill_required_fields)
        val msgRequired = getString(R.string.msg_required)
        var focusView: EditText? = null

        if (etNameView.text.isEmpty()) {

            focusView = this.etNameView
            focusView.error = msgRequired
            focusView.requestFocus()
            Utils.showToastShort(requireContext(), msgPleaseFillTheFields)
            return false
        }

        if (etPhoneNoView.text.isEmpty()) {
            focusView = this.etPhoneNoView
            focusView.error = msgRequired
            focusView.requestFocus()
            Utils.showToastShort(requireContext(), msgPleaseFillTheFields)
            return false
        }

        return true

    }

    /**
     * The name and the city are trimmed, but the city is not validated and may end up empty.
     */
    fun getMilkManObj(): MilkMan{
        val milkManObj: MilkMan = MilkMan()


        val name = etNameView.text.toString()
        milkManObj.name = name.trim()

        milkManObj.phoneNo = getPhoneNoWithCountryCode()

        milkManObj.cityOrVillage = requireView().findViewById<EditText>(R.id.et_city_or_village).text.toString().trim()

        return milkManObj
    }

    private fun updateUiWithUser(model: LoggedInUserView) {
        val welcome = getString(R.string.welcome)
        val displayName = model.displayName
        // The toast is skipped when the fragment is no longer attached to a context.
        val appContext = context?.applicationContext ?: return
        Toast.makeText(appContext, welcome + displayName, Toast.LENGTH_LONG).show()
    }

    private fun showLoginFailed(@StringRes errorString: Int) {
        val appContext = context?.applicationContext ?: return
        Toast.makeText(appContext, errorString, Toast.LENGTH_LONG).show()
    }

    fun initDataMembers() {
    }

    fun showProgressBar() {
        loadingProgressBar.visibility = View.VISIBLE
    }

    /**
     * GONE also removes the bar from layout, so it takes up no space while hidden.
     */
    fun hideProgressBar() {
        loadingProgressBar.visibility = View.GONE
    }
}
