/*
 * Shows a backup-reminder picker as a platform AlertDialog whose single-choice list comes from
 * backup_reminder_array, with the row at the Utils singleton's backUpReminderValue preselected.
 * Tapping a row stores that index back into the same property, passes it to the optional
 * ResponseListener and dismisses the dialog. The constructor reads a billing month and an optional
 * start date from the Bundle into mCalendar and keeps the activity and person. The remaining
 * helpers read and write views through the lateinit mView, so each one needs mView assigned first
 * or Kotlin throws UninitializedPropertyAccessException.
 */
package com.meltarel.milkmanapp.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.db.Entities.PurchaseEntity
import com.meltarel.milkmanapp.db.Entities.SaleEntity
import com.meltarel.milkmanapp.fragments.BaseDialogFragment
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils

import java.util.Calendar
import java.util.Date

/**
 * The Bundle supplies KEY_BILLING_MONTH and, optionally, KEY_SELECTED_DATE; response receives the
 * index of the chosen list row.
 */
class ReminderDialog(b: Bundle,
                     bActivity: BaseActivity?,
                     mPerson: PersonEntity,
                     var response: ResponseListener<Int>? = null) : BaseDialogFragment() {

    // For the system's re-creation only (see closeIfRecreated).
    constructor() : this(Bundle(), null, PersonEntity())

    val TAG = "ReminderDialog"

    lateinit var mView : View
    /**
     * Starts at the current time, is replaced by the bundle date in init, and is replaced again by
     * each date picked through img_date.
     */
    var mCalendar: Calendar = Calendar.getInstance()
    /**
     * Stays 0 when the bundle has no KEY_BILLING_MONTH.
     */
    var mBillingMonth = 0
    lateinit var mAdView: AdView
    lateinit var mPerson: PersonEntity
    lateinit var mAdListener: AdListener

    /**
     * Property initializers run before this block, so a bundle date overwrites the default
     * calendar time; the cast assumes a Date was stored under that key.
     */
    init {
        mBillingMonth = b.getInt(Constants.KEY_BILLING_MONTH, 0)
        if (b.containsKey(Constants.KEY_SELECTED_DATE))
            mCalendar.time = b.getSerializable(Constants.KEY_SELECTED_DATE) as Date
        baseActivity = bActivity
        this.mPerson = mPerson
    }

    /**
     * A milkTime of 0 locks the form to morning and a milkTime of 1 locks it to evening; any other
     * value leaves both radio buttons as the layout defines them.
     */
    fun initViews() {
        if (mPerson.milkTime == 0) {
            mView.findViewById<RadioButton>(R.id.rb_morning).isChecked = true
            // INVISIBLE rather than GONE keeps the hidden button's space, so the layout does not
            // shift.
            mView.findViewById<RadioButton>(R.id.rb_evening).visibility = View.INVISIBLE
        }
        else if (mPerson.milkTime == 1) {
            mView.findViewById<RadioButton>(R.id.rb_evening).isChecked = true
            mView.findViewById<RadioButton>(R.id.rb_morning).visibility = View.INVISIBLE
        }
    }

    fun setClickListener() {
        mView.findViewById<ImageView>(R.id.img_date).setOnClickListener{
            Utils.d(TAG, ">>>>>>> img_date")
            val bundle = Bundle()
            bundle.putSerializable(Constants.KEY_SELECTED_DATE, mCalendar.time)
            // The picker opens on the current mCalendar date; a chosen date updates both mCalendar
            // and et_date, errors are ignored, and nothing opens while baseActivity is null.
            baseActivity?.showDatePickerDialog(bundle, object : ResponseListener<Date> {
                override fun onSuccess(t: Date) {
                    Utils.d(TAG, ">>>>>>> img_date -> success")
                    mCalendar.time = t
                    mView.findViewById<EditText>(R.id.et_date).
                        setText(Utils.convertDateToUserViewStr(mCalendar.getTime()))
                }
                override fun onError(e: ErrorInfo) {}
            })
        }

        mView.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_confirm")
        }

        mView.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_cancel")
            dialog?.dismiss()
        }

        mView.findViewById<ImageView>(R.id.img_close).setOnClickListener {
            Utils.d(TAG, ">>>>>>>> img_close")
            dialog?.dismiss()
        }
    }

    /**
     * Builds a manual sale (manualEntry 1) for mPerson dated from mCalendar, with milkTime 1 when
     * rb_evening is checked and 0 otherwise. toFloat throws NumberFormatException for an empty or
     * non-numeric quantity: "2.5" gives 2.5f, but "" throws.
     */
    fun getMilkSaleEntityObj(): SaleEntity {
        val saleEntity = SaleEntity()
        saleEntity.personId = mPerson.id
        saleEntity.receivedDate = mCalendar.time
        saleEntity.milkTime = if (mView.findViewById<RadioButton>(R.id.rb_evening).isChecked) 1 else 0
        saleEntity.milkQty = mView.findViewById<EditText>(R.id.et_milk_qty).text.toString().toFloat()
        saleEntity.manualEntry = 1
        return saleEntity
    }


    /**
     * Uses the same fields and the same quantity parsing as getMilkSaleEntityObj, but returns a
     * PurchaseEntity.
     */
    fun getPurchaseEntityObj(): PurchaseEntity {
        val entity = PurchaseEntity()
        entity.personId = mPerson.id
        entity.receivedDate = mCalendar.time
        entity.milkTime = if (mView.findViewById<RadioButton>(R.id.rb_evening).isChecked) 1 else 0
        entity.milkQty = mView.findViewById<EditText>(R.id.et_milk_qty).text.toString().toFloat()
        entity.manualEntry = 1
        return entity
    }


    /**
     * Shows the person's name and mCalendar's date, formatted by Utils.convertDateToUserViewStr.
     */
    fun presentValues() {
        mView.findViewById<TextView>(R.id.tv_name).setText(mPerson.name)
        mView.findViewById<EditText>(R.id.et_date).
            setText(Utils.convertDateToUserViewStr(mCalendar.getTime()))
    }

    fun showProgressBar() {
        mView.findViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.VISIBLE
    }

    /**
     * GONE, unlike INVISIBLE, also frees the indicator's layout space.
     */
    fun hideProgressBar() {
        mView.findViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.GONE
    }

    fun initDataMembers() {

    }

    /**
     * Builds the list purely from resources and does not touch mView; throws IllegalStateException
     * when the fragment has no activity.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val utils = Utils.getInstance()!!
            // The stored value is used directly as the checked position, so it has to be a row
            // index of backup_reminder_array.
            val value = utils.backUpReminderValue
            builder.setTitle(R.string.label_backup_reminder)
                .setSingleChoiceItems(R.array.backup_reminder_array, value,
                    DialogInterface.OnClickListener { dialog, which ->
                        Utils.getInstance()!!.backUpReminderValue = which
                        // The index is saved before the listener is notified, so a listener that
                        // reads backUpReminderValue sees the new value; tapping the third row, for
                        // example, stores and reports 2.
                        response?.onSuccess(which)
                        dialog?.dismiss()
                    })
            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
