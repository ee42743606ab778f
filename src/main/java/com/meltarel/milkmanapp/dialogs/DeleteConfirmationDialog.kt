/*
 * Asks the user to confirm with a plain AlertDialog that shows the given message, and passes the
 * answer to the listener as the string "confirm" or "cancel". Closing the dialog any other way
 * reports nothing.
 */
package com.meltarel.milkmanapp.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.fragments.closeIfRecreated
import com.meltarel.milkmanapp.listeners.ResponseListener

class DeleteConfirmationDialog(b: Bundle, msg: String, var response: ResponseListener<String>?) : DialogFragment() {

    // For the system's re-creation only (see closeIfRecreated).
    constructor() : this(Bundle(), "", null)

    lateinit var mMessage: String

    init {
        msg?.let {
            mMessage = it
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        closeIfRecreated(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The builder needs an attached activity; without one an IllegalStateException is thrown.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            // Either button also dismisses the dialog, and a null listener drops the answer.
            builder.setMessage(mMessage)
                    .setPositiveButton(R.string.label_confirm) { dialog, which ->
                        response?.onSuccess("confirm")
                    }
                    .setNegativeButton(R.string.label_cancel) { dialog, which ->
                        response?.onSuccess("cancel")
                    }
            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
