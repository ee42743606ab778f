/*
 * Contact screen whose icons act through the host BaseActivity. The email icon composes a message
 * to the company address from resources, together with the app name, and the phone icons dial one
 * of two company numbers from Constants.
 */
package com.meltarel.milkmanapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.util.Constants

/**
 * Keys shared by newInstance and onCreate for the two optional string arguments.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ContactUsFragment : Fragment() {

    private var param1: String? = null
    private var param2: String? = null
    /**
     * Set in onViewCreated, since this class extends Fragment rather than BaseFragment; the cast
     * there throws if the host is not a BaseActivity.
     */
    private var baseActivity: BaseActivity? = null
    private val TAG: String = "ContactUsFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        baseActivity = activity as BaseActivity

        initViews()
        initDataMembers()
        setClickListeners()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ContactUsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    fun initViews() {

    }

    fun initDataMembers() {

    }

    fun setClickListeners(){

        requireView().findViewById<ImageView>(R.id.img_email).setOnClickListener {
            // composeEmail takes an array of addresses; here it holds the single company address.
            val emailIds = mutableListOf<String>()
            emailIds.add(getString(R.string.info_company_email))
            baseActivity?.composeEmail(emailIds.toTypedArray(), getString(R.string.app_name))
        }

        requireView().findViewById<ImageView>(R.id.img_call_ufone_number).setOnClickListener {
            baseActivity?.dialPhoneNumber(Constants.COMPANY_UFONE_NUMBER)
        }

        requireView().findViewById<ImageView>(R.id.img_call_jazz_number).setOnClickListener {
            baseActivity?.dialPhoneNumber(Constants.COMPANY_JAZZ_NUMBER)
        }

        requireView().findViewById<ImageView>(R.id.img_call_ufone_number).setOnClickListener {
            baseActivity?.dialPhoneNumber(Constants.COMPANY_UFONE_NUMBER)
        }

    }
}
