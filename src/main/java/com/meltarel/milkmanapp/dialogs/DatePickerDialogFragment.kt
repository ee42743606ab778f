/*
 * Shows the platform date picker preset to a date from an optional bundle, and reports the user's
 * pick as a Date through a ResponseListener. The start date is fixed once at construction.
 * onCreateDialog splits it into year, month and day for DatePickerDialog. The picker then calls
 * onDateSet on this fragment, which turns those fields back into a Date for the listener.
 */
package com.meltarel.milkmanapp.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker

import androidx.fragment.app.DialogFragment

import com.meltarel.milkmanapp.fragments.closeIfRecreated
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils

import java.util.Calendar
import java.util.Date

class DatePickerDialogFragment(b: Bundle?, var response: ResponseListener<Date>?) : DialogFragment(), DatePickerDialog.OnDateSetListener {

    // For the system's re-creation only (see closeIfRecreated).
    constructor() : this(null, null)

    private val TAG = "DatePickerDialogFragment"

    private lateinit var mSelectedDate: Date

    /**
     * Every path assigns the lateinit date. A bundle holding KEY_SELECTED_DATE supplies that
     * value; a bundle without the key, or a null bundle, gives the current time.
     */
    init {
         b?.let {
            if (it.containsKey(Constants.KEY_SELECTED_DATE)){
                mSelectedDate = it.getSerializable(Constants.KEY_SELECTED_DATE) as Date
            } else {
                mSelectedDate = Date()
            }
        }
        b?:let {
            mSelectedDate = Date()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        closeIfRecreated(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the selected date as the default date in the picker
        val c: Calendar = Calendar.getInstance()
        c.time = mSelectedDate
        val year = c[Calendar.YEAR]
        // Calendar months are zero-based, so March is 2, which is the form DatePickerDialog takes.
        val month = c[Calendar.MONTH]
        val day = c[Calendar.DAY_OF_MONTH]

        // Create a new instance of DatePickerDialog and return it
        return DatePickerDialog(requireContext(), this, year, month, day)
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        Utils.d(TAG, ">>>>>>> day-month-year: $day-$month-$year")
        // This starts from now, so the current time of day is kept and only the date fields
        // change. The picker's month is zero-based too, so it is set as is.
        val cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_MONTH, day)
        cal.set(Calendar.MONTH, month)
        cal.set(Calendar.YEAR, year)
        val date = cal.time
        response?.onSuccess(date)
    }
}
