/*
 * A dialog that edits or deletes one recorded milk entry for one person, working as a sale when
 * the person's type is 0 and as a purchase otherwise. The constructor keeps the entry, the person,
 * the host activity and a result listener, and sets the shared mCalendar to the entry's received
 * date. onCreateDialog inflates the layout into mView, then fills and wires it through initViews,
 * setClickListener and presentValues. Update validates the quantity, builds a fresh entity from
 * the view state and mCalendar, and hands it to DbUtil. Delete asks for confirmation and removes
 * the entry by id. Both post their results back to the UI thread and notify the listener.
 */
package com.meltarel.milkmanapp.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.meltarel.milkmanapp.App
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.db.Entities.PurchaseEntity
import com.meltarel.milkmanapp.db.Entities.SaleEntity
import com.meltarel.milkmanapp.db.POJOs.CustomMilkDetailEntity
import com.meltarel.milkmanapp.fragments.BaseDialogFragment
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.AdsUtil
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils

import java.util.Calendar
import java.util.Date

/**
 * Constructor arguments are consumed once in init; only the billing month is read from the bundle,
 * and the listener is optional.
 */
class EditMilkEntryDialog(b: Bundle,
                          bActivity: BaseActivity?,
                          personEntity: PersonEntity,
                          customMilkDetailEntity: CustomMilkDetailEntity,
                          listener: ResponseListener<String>? = null)
    : BaseDialogFragment() {
    // For the system's re-creation only (see closeIfRecreated).
    constructor() : this(Bundle(), null, PersonEntity(), CustomMilkDetailEntity())

    /**
     * Assigned only in onCreateDialog; every view-touching method reads through it, so calling any
     * of them before the dialog is created throws UninitializedPropertyAccessException.
     */
    lateinit var mView: View
    val TAG = EditMilkEntryDialog::class.java.simpleName
    /**
     * Holds the date that will be saved: it starts as the entry's received date and is replaced
     * only when the date picker succeeds.
     */
    var mCalendar: Calendar = Calendar.getInstance()
    lateinit var mCustomMilkDetailEntity: CustomMilkDetailEntity
    lateinit var mPersonEntity: PersonEntity
    var mBillingMonth: Int = 0

    // called when any update is done
    var response: ResponseListener<String>? = null

    lateinit var mAdView: AdView
    lateinit var mFbAdView: com.facebook.ads.AdView
    lateinit var mAdListener: AdListener
    lateinit var mFbAdListener: com.facebook.ads.AdListener

    /**
     * Runs for both constructors; the no-argument one yields billing month 0, a null baseActivity,
     * a blank person and entry, and no listener.
     */
    init {
        mBillingMonth = b.getInt(Constants.KEY_BILLING_MONTH, 0)
        baseActivity = bActivity
        mCustomMilkDetailEntity = customMilkDetailEntity
        mPersonEntity = personEntity
        // Seeding the calendar from the stored date means an update with an untouched date field
        // writes the same received date back.
        mCalendar.time = mCustomMilkDetailEntity.receivedDate
        response = listener
    }

    fun initDataMembers() {
    }

    /**
     * Throws when the fragment has no activity. The four init calls must follow the inflate
     * because each one dereferences mView.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = LayoutInflater.from(context)
            mView = inflater.inflate(R.layout.dialog_edit_milk_entry, null)

            // Right-to-left layout is forced only for the "ur" language, and only on API 17 or
            // later, where View.layoutDirection exists.
            if(App.localeManager.getLanguage().equals("ur")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    mView.layoutDirection = View.LAYOUT_DIRECTION_RTL
                }
            }

            initDataMembers()
            initViews()
            setClickListener()
            presentValues()

            builder.setView(mView)

            // Create the AlertDialog object and return it
            return builder.create()
        }
        throw IllegalStateException("Activity cannot be null")
    }

    fun initViews() {
        // milkTime 0 checks morning and 1 checks evening; any other value leaves both unchecked,
        // and a later update then saves 0, because only a checked evening button yields 1.
        if (mCustomMilkDetailEntity.milkTime == 0) {
            mView.findViewById<RadioButton>(R.id.rb_morning).isChecked = true
        } else if (mCustomMilkDetailEntity.milkTime == 1) {
            mView.findViewById<RadioButton>(R.id.rb_evening).isChecked = true
        }

        // The banner is loaded only when a host BaseActivity was supplied; with a null activity
        // the container stays empty.
        baseActivity?.also { activity ->
            activity.loadBannerAd(AdsUtil.mAdMobAdIds.bannerAd, AdsUtil.mAdColonyAdIds.bannerAd, mView.findViewById<LinearLayout>(R.id.banner_ad_container))
        }
    }

    fun setClickListener() {
        mView.findViewById<ImageView>(R.id.img_date).setOnClickListener {
            Utils.d(TAG, ">>>>>>> img_date")

            // Nothing happens without a host activity. A picked date overwrites mCalendar and the
            // shown text together, so what is displayed is what gets saved; a picker error leaves
            // both unchanged.
            baseActivity?.also { activity ->
                activity.showDatePickerDialog(null, object: ResponseListener<Date> {
                    override fun onSuccess(obj: Date) {
                        Utils.d(TAG, ">>>>>>> img_date -> success")
                        mCalendar.time = obj
                        mView.findViewById<EditText>(R.id.et_date)
                                .setText(
                                        Utils.convertDateToUserViewStr(
                                                mCalendar.time
                                        )
                                )
                    }

                    override fun onError(errorInfo: ErrorInfo) {
                    }
                })
            }
        }

        mView.findViewById<Button>(R.id.btn_update).setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_update")
            // Text that is not a number (empty, or just ".") is rejected. Zero and negative
            // quantities are rejected too, which makes a negative purchase quantity possible only
            // through the reverse-entry checkbox.
            if ((mView.findViewById<EditText>(R.id.et_milk_qty).text.toString().toFloatOrNull() ?: 0f) <= 0) {
                mView.findViewById<EditText>(R.id.et_milk_qty).error = getString(R.string.msg_required)
                mView.findViewById<EditText>(R.id.et_milk_qty).selectAll()
                mView.findViewById<EditText>(R.id.et_milk_qty).requestFocus()
            } else {
                // The progress bar is shown before the asynchronous database call and hidden
                // inside whichever callback arrives.
                showProgressBar()
                Utils.hideSoftKeyboard(requireContext(), it)
                // The same personType test picks sale versus purchase here, in delete and in
                // presentValues; any non-zero type is treated as a purchase.
                if (mPersonEntity.personType == 0) {
                    val saleEntity = getMilkSaleEntityObj()
                    Utils.d(TAG, ">>>>>> insertSale")
                    DbUtil.dbUtil?.let { dbUtil ->
                        dbUtil.updateSale(saleEntity, object : ResponseListener<Int> {
                            override fun onSuccess(id: Int) {
                                Utils.d(TAG, ">>>>>> insertSale -> success: id = $id")
                                // View and toast work is posted to the UI thread whatever thread
                                // the callback arrives on. If the activity is gone,
                                // activity is null and nothing is shown or reported.
                                activity?.runOnUiThread {
                                    hideProgressBar()
                                    Utils.showToastLong(
                                            requireContext(),
                                            getString(R.string.msg_successfully_updated)
                                    )
                                    // After an update the listener receives an empty string and
                                    // the dialog stays open; only delete, cancel and close dismiss
                                    // it.
                                    response?.onSuccess("")
                                }
                            }

                            override fun onError(errorInfo: ErrorInfo) {
                                Utils.d(TAG, ">>>>>> insertSale")
                                activity?.runOnUiThread {
                                    hideProgressBar()
                                    Utils.showToastLong(requireContext(), getString(R.string.msg_error_while_saving))
                                }
                            }
                        })
                    }
                } else {
                    // Unlike the sale path, the entity built here may carry a negated quantity
                    // when the reverse-entry box is checked.
                    val purchaseEntity = getPurchaseEntityObj()
                    Utils.d(TAG, ">>>>>> insertPurchase")
                    DbUtil.dbUtil?.let { dbUtil ->
                        dbUtil.updatePurchase(purchaseEntity, object : ResponseListener<Int> {
                            override fun onSuccess(id: Int) {
                                Utils.d(TAG, ">>>>>> insertPurchase -> success: id = $id")
                                activity?.runOnUiThread {
                                    hideProgressBar()
                                    Utils.showToastLong(
                                            requireContext(),
                                            getString(R.string.msg_successfully_updated)
                                    )
                                    response?.onSuccess("")
                                }
                            }

                            override fun onError(errorInfo: ErrorInfo) {
                                Utils.d(TAG, ">>>>>> insertPurchase")
                                activity?.runOnUiThread {
                                    hideProgressBar()
                                    Utils.showToastLong(requireContext(), getString(R.string.msg_error_while_saving))
                                }
                            }
                        })
                    }
                }
            }
        }

        // Cancel and the close icon share closeDialog, so both also tear down the banner ad.
        mView.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_cancel")
            closeDialog()
        }

        mView.findViewById<ImageView>(R.id.img_close).setOnClickListener {
            Utils.d(TAG, ">>>>>>>> img_close")
            closeDialog()
        }

        // Deletion needs a second confirmation; the negative button has an empty handler and
        // simply lets the alert dismiss itself.
        mView.findViewById<Button>(R.id.btn_delete).setOnClickListener {
            Utils.d(TAG, ">>>>>>>> btn_delete")
            // build alert dialog
            activity?.let {
                val dialogBuilder = AlertDialog.Builder(it)

                // set message of alert dialog
                dialogBuilder.setMessage("Do you really want to delete this MilkEntry?")
                        // on confirm, delete the entry
                        .setPositiveButton(R.string.label_confirm, DialogInterface.OnClickListener { dialog, id ->
                            if (mPersonEntity.personType == 0) {
                                // Deletes by the original entry id. On success it toasts, passes
                                // "success" to the listener and closes the dialog; on error it
                                // only toasts and leaves the dialog open.
                                DbUtil.dbUtil?.let {
                                    it.deleteSaleEntry(mCustomMilkDetailEntity.id, object : ResponseListener<Int> {
                                        override fun onSuccess(obj: Int) {
                                            Utils.d(TAG, ">>>>>>>> deleteMilkEntry -> onSuccess : id = $obj")
                                            activity?.runOnUiThread {
                                                Utils.showToastLong(requireContext(), getString(R.string.msg_successfully_deleted))
                                                response?.onSuccess("success")
                                                closeDialog()
                                            }
                                        }

                                        override fun onError(errorInfo: ErrorInfo) {
                                            Utils.d(TAG, ">>>>>>>> deleteMilkEntry -> onError")
                                            activity?.runOnUiThread {
                                                Utils.showToastLong(requireContext(), getString(R.string.msg_error_while_saving))
                                            }
                                        }
                                    })
                                }
                            } else {
                                // Mirrors the sale branch but goes through deletePurchaseEntry;
                                // the two branches differ only in which DbUtil method is called.
                                DbUtil.dbUtil?.let {
                                    it.deletePurchaseEntry(mCustomMilkDetailEntity.id, object : ResponseListener<Int> {
                                        override fun onSuccess(obj: Int) {
                                            Utils.d(TAG, ">>>>>>>> deleteMilkEntry -> onSuccess : id = $obj")
                                            activity?.runOnUiThread {
                                                Utils.showToastLong(requireContext(), getString(R.string.msg_successfully_deleted))
                                                response?.onSuccess("success")
                                                closeDialog()
                                            }
                                        }

                                        override fun onError(errorInfo: ErrorInfo) {
                                            Utils.d(TAG, ">>>>>>>> deleteMilkEntry -> onError")
                                            activity?.runOnUiThread {
                                                Utils.showToastLong(requireContext(), getString(R.string.msg_error_while_saving))
                                            }
                                        }
                                    })
                                }
                            }

                        })
                        .setNegativeButton(R.string.label_cancel, DialogInterface.OnClickListener { dialog, id ->
                        })

                // create alert dialog
                dialogBuilder.create()

                // show alert dialog
                dialogBuilder.show()
            }
        }

    }

    /**
     * The banner is destroyed before the dismiss. The safe call on dialog makes this a no-op when
     * no dialog exists.
     */
    fun closeDialog() {
        baseActivity?.also { activity ->
            activity.destroyBannerAd()
        }
        dialog?.dismiss()
    }

    /**
     * Builds a new SaleEntity rather than mutating the loaded one. Copying the original id makes
     * updateSale target the existing row, and copying createdAt keeps the creation time through
     * the rewrite.
     */
    fun getMilkSaleEntityObj(): SaleEntity {
        val saleEntity = SaleEntity()
        // update entity
        saleEntity.id = mCustomMilkDetailEntity.id

        saleEntity.personId = mPersonEntity.id

        saleEntity.receivedDate = mCalendar.time
        saleEntity.createdAt = mCustomMilkDetailEntity.createdAt

        // set milk timings
        saleEntity.milkTime = if (mView.findViewById<RadioButton>(R.id.rb_evening).isChecked) {
            1
        } else {
            0
        }

        // toFloat throws on non-numeric text, so this builder may only run after the update
        // handler's toFloatOrNull check has passed.
        saleEntity.milkQty = mView.findViewById<EditText>(R.id.et_milk_qty).text.toString().toFloat()

        // always manual entry
        saleEntity.manualEntry = 1
        return saleEntity
    }

    /**
     * Same field mapping as getMilkSaleEntityObj, plus the reverse-entry sign. Example: a field
     * value of 2.5 with the box checked saves -2.5, and with the box unchecked saves 2.5.
     */
    fun getPurchaseEntityObj(): PurchaseEntity {
        val purchaseEntity = PurchaseEntity()
        purchaseEntity.id = mCustomMilkDetailEntity.id

        purchaseEntity.personId = mPersonEntity.id

        purchaseEntity.receivedDate = mCalendar.time
        purchaseEntity.createdAt = mCustomMilkDetailEntity.createdAt

        // set milk timings
        purchaseEntity.milkTime = if (mView.findViewById<RadioButton>(R.id.rb_evening).isChecked) {
            1
        } else {
            0
        }

        purchaseEntity.milkQty = mView.findViewById<EditText>(R.id.et_milk_qty).text.toString().toFloat()

        purchaseEntity.manualEntry = 1

        // The checkbox is read only on this purchase path; the sale builder ignores it, so a sale
        // can never be saved negative here.
        if (mView.findViewById<CheckBox>(R.id.chk_reverse_entry).isChecked) {
            // reverse entry: store the quantity as negative
            purchaseEntity.milkQty = -purchaseEntity.milkQty
        }
        return purchaseEntity
    }


    /**
     * Must run after initViews. Example: a purchase stored as -3.0 shows "3.0" with the box
     * checked, so saving it unchanged writes -3.0 again. A sale stored as -3.0 shows "-3.0" with
     * the box unchecked, and the update check rejects it until it is made positive.
     */
    fun presentValues() {
        mView.findViewById<TextView>(R.id.tv_name).text = mPersonEntity.name
        mView.findViewById<EditText>(R.id.et_date)
                .setText(
                        Utils.convertDateToUserViewStr(
                                mCalendar.time
                        )
                )
        // A reverse purchase entry is stored negative: it shows its quantity with the box checked.
        val reverseEntry = mPersonEntity.personType != 0 && mCustomMilkDetailEntity.milkQty < 0
        mView.findViewById<CheckBox>(R.id.chk_reverse_entry).isChecked = reverseEntry
        mView.findViewById<EditText>(R.id.et_milk_qty).setText((if (reverseEntry) -mCustomMilkDetailEntity.milkQty else mCustomMilkDetailEntity.milkQty).toString())
    }

    /**
     * Only visibility changes; the buttons stay clickable while a save is in flight.
     */
    fun showProgressBar() {
        // show progress
        mView.findViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        mView.findViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.GONE
    }

    /**
     * Any exception from destroying the second ad view, including access to a never-assigned
     * lateinit field, is caught and logged so that super.onDestroy still runs.
     */
    override fun onDestroy() {
        try {
            mFbAdView.destroy()
        } catch (e: Exception) {
            Utils.e(TAG, e.message!!, e)
        }
        super.onDestroy()
    }
}
