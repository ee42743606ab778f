/*
 * Edits the customer and supplier labels. initViews loads the stored labels from the Utils
 * instance into the fields and edit texts. The update button checks that neither field is blank,
 * then writes the trimmed text to the Utils instance and to the host activity's mCustomerLabel and
 * mSupplierLabel. MainFragment formats those into its button texts.
 */
package com.meltarel.milkmanapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.util.Utils
import com.meltarel.milkmanapp.util.Utils.Companion.d
import com.meltarel.milkmanapp.util.Utils.Companion.getInstance
import com.meltarel.milkmanapp.util.Utils.Companion.showToastLong
import com.meltarel.milkmanapp.util.Utils.Companion.showToastShort

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class LabelSettingsFragment : Fragment() {

    private var param1: String? = null
    private var param2: String? = null
    private var baseActivity: BaseActivity? = null
    /**
     * Hold the last loaded or saved labels; both start empty until initViews reads the stored
     * ones.
     */
    private var mCustomerLabel = ""
    private var mSupplierLabel = ""
    private val TAG: String = "LabelSettingsFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }

        baseActivity = activity as BaseActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_label_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initDatamembers()
        setClickListeners()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            LabelSettingsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    override fun onResume() {
        super.onResume()
        // Sets the toolbar title on every resume, after the previous screen may have changed it.
        baseActivity?.updateTitle("Label Settings")
    }

    fun initViews(){
        // The !! requires the Utils instance and both stored labels to exist before this view is
        // created.
        mCustomerLabel = getInstance()?.customerLabel!!
        mSupplierLabel = getInstance()?.supplierLabel!!

        requireView().findViewById<EditText>(R.id.et_customer_label).setText(mCustomerLabel)
        requireView().findViewById<EditText>(R.id.et_supplier_label).setText(mSupplierLabel)
    }

    fun initDatamembers(){}

    fun setClickListeners(){
        requireView().findViewById<Button>(R.id.btn_update).setOnClickListener {
            d(TAG, ">>>>>> btn_update")
            // An invalid form returns here, so nothing stored changes.
            if(!validateInputs()){
                return@setOnClickListener
            }

            // validateInputs checked the trimmed text, so no empty label is saved.
            mCustomerLabel = requireView().findViewById<EditText>(R.id.et_customer_label).text.toString().trim()
            mSupplierLabel = requireView().findViewById<EditText>(R.id.et_supplier_label).text.toString().trim()

            // With a null Utils instance the ?. calls skip storing, while the activity fields
            // below still change.
            getInstance()?.customerLabel = mCustomerLabel
            getInstance()?.supplierLabel = mSupplierLabel
            baseActivity?.mCustomerLabel = mCustomerLabel
            baseActivity?.mSupplierLabel = mSupplierLabel

            Utils.hideSoftKeyboard(requireContext(), it)
            showToastLong(requireContext(), getString(R.string.msg_successfully_updated))
        }
    }

    /**
     * Checks the customer field first and the supplier field only if the first passed, so at most
     * one field is flagged at a time; with both blank, only the customer field gets focus and the
     * error. Text is trimmed first, so whitespace alone counts as empty.
     */
    fun validateInputs():Boolean{
        val msgRequired = getString(R.string.msg_required)
        var isValid = true
        var view:View? = null

        val customerLabel = requireView().findViewById<EditText>(R.id.et_customer_label).text.trim()
        if(customerLabel.isEmpty()){
            isValid = false
            view = requireView().findViewById<EditText>(R.id.et_customer_label)
            view.requestFocus()
            view.setError(msgRequired)
        }else {
            val supplierLabel = requireView().findViewById<EditText>(R.id.et_supplier_label).text.trim()
            if(supplierLabel.isEmpty()){
                isValid = false
                view = requireView().findViewById<EditText>(R.id.et_supplier_label)
                view.requestFocus()
                view.setError(msgRequired)
            }
        }

        // view is non-null whenever isValid is false, so exactly one "required" toast follows each
        // failed check.
        if(!isValid){
            view?.let {
                showToastShort(requireContext(), getString(R.string.msg_required))
            }
        }

        return isValid
    }

}
