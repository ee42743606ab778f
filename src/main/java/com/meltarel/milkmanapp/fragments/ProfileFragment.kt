package com.meltarel.milkmanapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.models.MilkMan
import com.meltarel.milkmanapp.util.Utils

/**
 * Bundle keys for the two string arguments, written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ProfileFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    private val TAG = "ProfileFragment"
    private lateinit var mMilkMan : MilkMan

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: initViews must assign mMilkMan before presentValues or a click reads it,
        // or the lateinit access throws.
        initViews()
        initDataMembers()
        setClickListeners()
        presentValues()
    }

    fun initViews() {
        // Throws if there is no Utils instance or it holds no milkMan, since the screen cannot
        // show or update a profile without one.
        mMilkMan = Utils.getInstance()?.milkMan!!
    }

    fun setClickListeners(){
        requireView().findViewById<Button>(R.id.btn_update).setOnClickListener {
            Utils.d(TAG, ">>>>>>> btn_update")
            // hide soft keyboard
            Utils.hideSoftKeyboard(requireContext(), it!!)

            performUpdateMilkMan()
        }
    }

    fun performUpdateMilkMan(){
        if(!validateInputs())
            return

        // Fields are copied into mMilkMan only after validation passes, so an empty name never
        // reaches the stored object.
        mMilkMan!!.name = requireView().findViewById<EditText>(R.id.et_name).text.toString()
        mMilkMan!!.cityOrVillage = requireView().findViewById<EditText>(R.id.et_city_or_village).text.toString()

        // show progress-bar
        showProgressBar()

        // save person info
        Utils.d(TAG, ">>>>>>> fireStoreMilkManCollectionRef.add ")
        // The document id is the phone number, so set replaces the record for that number instead
        // of adding a new one.
        var milkManRef = Utils.fireStoreMilkManCollectionRef.document(mMilkMan!!.phoneNo!!)
        // Both outcomes hide the progress bar and save mMilkMan locally, so the local copy keeps
        // the edited values either way; a failure is told as such.
        milkManRef.set(mMilkMan!!).addOnSuccessListener {
            Utils.d(TAG, ">>>>>>> fireStoreMilkManCollectionRef.add -> success: ${mMilkMan!!.phoneNo}")
            hideProgressBar()

            // No toast once the user has left this screen.
            context?.let { Utils.showToastShort(it, it.getString(R.string.msg_successfully_updated)) }

            // update person's details locally
            Utils.getInstance()?.saveMilkMan(mMilkMan!!)
        }.addOnFailureListener {
            Utils.d(TAG, ">>>>>>> fireStoreMilkManCollectionRef.add -> failure : ${it.message}")
            it.printStackTrace()
            hideProgressBar()

            context?.let { Utils.showToastShort(it, it.getString(R.string.msg_error_while_saving)) }

            // update person's details locally
            Utils.getInstance()?.saveMilkMan(mMilkMan!!)
        }
    }

    fun presentValues(){
        // The phone number is shown but never read back, so the document key stays the same across
        // updates.
        requireView().findViewById<EditText>(R.id.et_phone_no).setText(mMilkMan!!.phoneNo!!)
        requireView().findViewById<EditText>(R.id.et_name).setText(mMilkMan!!.name)
        requireView().findViewById<EditText>(R.id.et_city_or_village).setText(mMilkMan!!.cityOrVillage)
    }

    /**
     * Only the name is required. The null check keeps the first empty field in check order as the
     * one that gets the error and focus.
     */
    fun validateInputs(): Boolean {
        val requiredFieldsMsg = getString(R.string.msg_please_fill_required_fields)
        val requiredFieldMsg = getString(R.string.msg_required)
        var inputsValid = true
        var firstNoneFilledView : EditText? = null

        // check name value
        if(requireView().findViewById<EditText>(R.id.et_name).text.length == 0
            && firstNoneFilledView == null)
            firstNoneFilledView = requireView().findViewById<EditText>(R.id.et_name)

        // check if any invalid is found
        inputsValid = (firstNoneFilledView == null)

        if(firstNoneFilledView != null){
            firstNoneFilledView!!.setError(requiredFieldMsg)
            firstNoneFilledView!!.requestFocus()

            // show Toast
            Utils.showToastShort(requireContext(), requiredFieldsMsg)
        }

        // if there are any invalid inputs
        return inputsValid
    }

    /**
     * Uses the nullable view, so a call after the view is destroyed does nothing instead of
     * throwing.
     */
    fun showProgressBar(){
        view?.findViewById<ProgressBar>(R.id.pb_loading)?.let { it.visibility = View.VISIBLE }
    }

    fun hideProgressBar(){
        view?.findViewById<ProgressBar>(R.id.pb_loading)?.let { it.visibility = View.GONE }
    }

    fun initDataMembers(){

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ProfileFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ProfileFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
