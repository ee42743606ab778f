/*
 * Shows a fixed information dialog that explains reverse entries for either milk or cash, chosen
 * by the KEY_REVERSE_ENTRY_INFO_OF int in the constructor's Bundle. onCreateDialog inflates
 * dialog_reverse_entry_info into mView and then runs initDataMembers, initViews and
 * setClickListener in that order, since the last two look up views inside mView. btn_ok reports
 * "success" to the optional listener and dismisses the dialog; img_close dismisses without
 * reporting.
 */
package com.meltarel.milkmanapp.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.fragments.closeIfRecreated
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils

class ReverseEntryInfoDialog(b: Bundle,
                             bActivity: BaseActivity?,
                             var response: ResponseListener<String>? = null) : DialogFragment() {

    // For the system's re-creation only (see closeIfRecreated).
    constructor() : this(Bundle(), null)

    val TAG = "ReverseEntryInfoDialog"

    lateinit var mView : View
    var baseActivity : BaseActivity? = null
    /**
     * An absent key falls back to the milk texts, and any value other than
     * SHOW_MILK_REVERSE_ENTRY_INFO selects the cash texts.
     */
    var mShowReverseEntryInfoOf = Constants.SHOW_MILK_REVERSE_ENTRY_INFO

    init {
        mShowReverseEntryInfoOf = b.getInt(Constants.KEY_REVERSE_ENTRY_INFO_OF, Constants.SHOW_MILK_REVERSE_ENTRY_INFO)
        this.baseActivity = bActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An instance the system re-creates comes from the no-argument constructor, so it holds
        // the default milk choice, a null baseActivity and no listener.
        closeIfRecreated(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            // Get the layout inflater
            mView = LayoutInflater.from(context).
                inflate(R.layout.dialog_reverse_entry_info, null)
            initDataMembers()
            initViews()
            setClickListener()
            builder.setView(mView)

            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }


    fun initDataMembers() {

    }

    fun initViews() {

        if (mShowReverseEntryInfoOf == Constants.SHOW_MILK_REVERSE_ENTRY_INFO) {
            mView.findViewById<TextView>(R.id.tv_title).
                setText(getString(R.string.msg_milk_reverse_entry_info))

            mView.findViewById<TextView>(R.id.tv_msg_detail).
                setText(getString(R.string.msg_milk_reverse_entry_detail_message))
        }
        else {
            mView.findViewById<TextView>(R.id.tv_title).
                setText(getString(R.string.msg_cash_reverse_entry_info))

            mView.findViewById<TextView>(R.id.tv_msg_detail).
                setText(getString(R.string.msg_cash_reverse_entry_detail_message))
        }
    }

    fun setClickListener() {

        mView.findViewById<Button>(R.id.btn_ok).setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_confirm")
            // A fixed string, so the listener learns only that the user acknowledged the message,
            // not whether milk or cash info was shown.
            response?.onSuccess("success")
            dialog?.dismiss()
        }


        // Closing here skips the listener, so callers can tell a dismissal from an acknowledgement
        // only by whether onSuccess arrives.
        mView.findViewById<ImageView>(R.id.img_close).setOnClickListener {
            Utils.d(TAG, ">>>>>>>> img_close")
            dialog?.dismiss()
        }
    }


    /**
     * Both progress methods are empty, so calling them has no visible effect.
     */
    fun showProgressBar() {
    }

    fun hideProgressBar() {
    }
}
