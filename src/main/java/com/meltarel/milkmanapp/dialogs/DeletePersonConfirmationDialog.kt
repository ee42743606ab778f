/*
 * Shows a custom confirmation layout for deleting a person and, on confirm, deletes it through
 * DbUtil before reporting back. A person type read from the bundle chooses customer or supplier
 * wording, using labels from the BaseActivity. onCreateDialog inflates the layout into mView,
 * which every later view method reads, so those methods depend on it having run. The delete result
 * comes back through a callback and is moved onto the UI thread before views are touched. Success
 * notifies "success" and dismisses; an error shows a toast, forwards the ErrorInfo and leaves the
 * dialog open.
 */
package com.meltarel.milkmanapp.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.fragments.closeIfRecreated
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils

class DeletePersonConfirmationDialog(b: Bundle, bActivity: BaseActivity?, personEntity: PersonEntity,
                                     var response: ResponseListener<String>? = null) : DialogFragment() {

    // For the system's re-creation only (see closeIfRecreated).
    constructor() : this(Bundle(), null, PersonEntity())

    val TAG = "DeletePersonConfirmationDialog"

    lateinit var mPersonEntity: PersonEntity
    lateinit var mView: View
    /**
     * 0 selects customer wording in initViews; any other value selects supplier wording.
     */
    var mPersonType: Int = 0

    /**
     * Supplies the customer and supplier labels; when it is null, the label argument passed to
     * getString is null.
     */
    var baseActivity: BaseActivity? = bActivity

    init {
        // getInt yields 0 when the key is absent, so a missing type is treated as customer.
        mPersonType = b.getInt(Constants.KEY_PERSON_TYPE)

        personEntity?.let {
            mPersonEntity = it
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        closeIfRecreated(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = LayoutInflater.from(context)
            // mView is assigned here, and the view methods below read it, so they are called only
            // after this inflate.
            mView = inflater.inflate(R.layout.dialog_delete_person_confirmation, null)
            initDataMembers()
            initViews()
            setClickListener()
            builder.setView(mView)
            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    fun initViews() {
        if(mPersonType == 0){
            // Delete Customer
            mView.findViewById<TextView>(R.id.tv_msg_are_you_sure).text = getString(R.string.msg_are_you_sure_to_delete_with_value, baseActivity?.mCustomerLabel)
            mView.findViewById<TextView>(R.id.tv_msg_delete_note).text = getString(R.string.msg_person_delete_note_with_value, baseActivity?.mCustomerLabel)
        } else {
            // Delete Supplier
            mView.findViewById<TextView>(R.id.tv_msg_are_you_sure).text = getString(R.string.msg_are_you_sure_to_delete_with_value, baseActivity?.mSupplierLabel)
            mView.findViewById<TextView>(R.id.tv_msg_delete_note).text = getString(R.string.msg_person_delete_note_with_value, baseActivity?.mSupplierLabel)
        }
    }

    fun setClickListener() {
        // Shows the progress bar and asks DbUtil to delete the stored person; the outcome arrives
        // through the listener object below.
        mView.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_confirm")
            showProgressBar()
            DbUtil.dbUtil?.deletePerson(mPersonEntity, object : ResponseListener<String>{
                override fun onSuccess(t: String) {
                    // View and listener work is posted to the UI thread. If the fragment has no
                    // activity by then, the block is skipped and nothing is reported.
                    activity?.runOnUiThread {
                        hideProgressBar()
                        response?.onSuccess("success")
                        dialog?.dismiss()
                    }
                }

                // On failure the dialog stays open, so the user can confirm again or cancel, and
                // the ErrorInfo is forwarded unchanged.
                override fun onError(e: ErrorInfo) {
                    activity?.runOnUiThread {
                        hideProgressBar()
                        Utils.showToastLong(requireContext(), getString(R.string.msg_error_while_saving))
                        response?.onError(e)
                    }
                }

            })

        }
        // Cancel and the close icon only dismiss; the listener is not told.
        mView.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_cancel")
            dialog?.dismiss()
        }
        mView.findViewById<ImageView>(R.id.img_close).setOnClickListener {
            Utils.d(TAG, ">>>>>>>> img_close")
            dialog?.dismiss()
        }
    }

    fun initDataMembers() {

    }

    fun showProgressBar() {
        mView.findViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.VISIBLE
    }

    /**
     * GONE rather than INVISIBLE, so the bar takes no space in the layout once loading ends.
     */
    fun hideProgressBar() {
        mView.findViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.GONE
    }
}
