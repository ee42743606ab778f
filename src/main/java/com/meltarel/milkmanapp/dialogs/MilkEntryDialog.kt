/*
 * Shows a dialog for recording one manual milk entry for a person: a quantity, a date and a
 * morning or evening session. The entry is saved as a sale when the person's type is 0 and as a
 * purchase otherwise. instance() fills the fields, and then onCreateDialog inflates mView and runs
 * the setup helpers, which all read mView and mPerson. On confirm, the quantity is checked and the
 * entity is built from mCalendar and the views, then passed to DbUtil. Its callbacks switch to the
 * UI thread to update the dialog and notify response.
 */
package com.meltarel.milkmanapp.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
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
import com.meltarel.milkmanapp.fragments.BaseDialogFragment
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.AdsUtil
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils
import java.util.Calendar
import java.util.Date

// Views of dialog_milk_entry, looked up on mView.
private val View.rb_morning: RadioButton get() = findViewById(R.id.rb_morning)
/**
 * Each of these properties runs findViewById every time it is read, so repeated reads such as
 * rb_evening.isChecked look the view up again.
 */
private val View.rb_evening: RadioButton get() = findViewById(R.id.rb_evening)
private val View.img_date: ImageView get() = findViewById(R.id.img_date)
private val View.img_close: ImageView get() = findViewById(R.id.img_close)
private val View.et_date: EditText get() = findViewById(R.id.et_date)
private val View.et_milk_qty: EditText get() = findViewById(R.id.et_milk_qty)
private val View.btn_confirm: Button get() = findViewById(R.id.btn_confirm)
private val View.btn_cancel: Button get() = findViewById(R.id.btn_cancel)
private val View.tv_name: TextView get() = findViewById(R.id.tv_name)
private val View.pb_loading_indicator: ProgressBar get() = findViewById(R.id.pb_loading_indicator)

class MilkEntryDialog : BaseDialogFragment() {

    val TAG: String = "MilkEntryDialog"

    // Must be set by instance() before the dialog is created. milkTime picks the visible session
    // and personType picks sale or purchase.
    lateinit var mPerson: PersonEntity

    // Takes KEY_BILLING_MONTH from the bundle and falls back to 0 when the key is absent.
    var mBillingMonth: Int = 0

    // Starts at the moment of creation. instance() may replace it with KEY_SELECTED_DATE and the
    // date picker may change it. Its time becomes receivedDate on both entity types.
    var mCalendar: Calendar = Calendar.getInstance()
    lateinit var mFbAdListener: com.facebook.ads.AdListener
    lateinit var mAdListener: AdListener

    // Optional. It receives an empty string after each successful save, whether sale or purchase.
    var response: ResponseListener<String>? = null
    // Assigned in onCreateDialog. Every helper below reads it, so none of them may run before
    // inflation.
    lateinit var mView: View
    lateinit var mFbAdView: com.facebook.ads.AdView
    lateinit var mAdView: AdView

    // Throws IllegalStateException when the fragment has no activity, because the builder needs
    // it.
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)

            val inflater = LayoutInflater.from(context)
            mView = inflater.inflate(R.layout.dialog_milk_entry, null)
            val lang = App.localeManager.language
            // Switches to right-to-left for "ur". layoutDirection only exists from API 17, so
            // older devices keep the default direction.
            if (lang == "ur" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                mView.layoutDirection = View.LAYOUT_DIRECTION_RTL

            // Order matters: initViews and presentValues read the freshly inflated mView, and
            // setClickListener attaches handlers to its buttons.
            initDataMembers()
            initViews()
            setClickListener()
            presentValues()

            builder.setView(mView)
            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    // Any exception from the ad teardown is logged rather than thrown, so super.onDestroy always
    // runs.
    override fun onDestroy() {
        try {
            if (mFbAdView != null)
                mFbAdView.destroy()
        } catch (e: Exception) {
            Utils.e(TAG, e.message!!, e)
        }

        super.onDestroy()
    }

    fun initViews() {
        // Initialise and Load Ads
        baseActivity?.loadBannerAd(
            AdsUtil.mAdMobAdIds.bannerAd,
            AdsUtil.mAdColonyAdIds.bannerAd,
            mView.findViewById(R.id.banner_ad_container)
        )


        // The person's fixed session decides the choice. For example, milkTime 1 checks evening
        // and hides morning. Any value other than 0 or 1 leaves both buttons visible and
        // unchecked. INVISIBLE keeps the hidden button's space in the layout.
        if (mPerson.milkTime == 0) {
            mView.rb_morning.isChecked = true
            mView.rb_evening.visibility = View.INVISIBLE
        } else if (mPerson.milkTime == 1) {
            mView.rb_evening.isChecked = true
            mView.rb_morning.visibility = View.INVISIBLE
        }
    }

    fun setClickListener() {
        // select date
        mView.img_date.setOnClickListener {
            Utils.d(TAG, ">>>>>>> img_date")

            // Passes the current date so the picker opens on it.
            val bundle = Bundle().apply {
                putSerializable(Constants.KEY_SELECTED_DATE, mCalendar.time)
            }
            baseActivity?.showDatePickerDialog(bundle, object : ResponseListener<Date> {
                override fun onSuccess(res: Date) {
                    Utils.d(TAG, ">>>>>>> img_date -> success")
                    // Updates the shared calendar, which the entity builders read later when
                    // confirm is pressed.
                    mCalendar.time = res
                    mView.et_date.setText(Utils.convertDateToUserViewStr(mCalendar.time))
                }

                // A picker error leaves the date unchanged.
                override fun onError(errorInfo: ErrorInfo) {}
            })
        }

        // confirm
        mView.btn_confirm.setOnClickListener { v ->
            Utils.d(TAG, ">>>>>>>>> btn_confirm")

            // validate milk-qty must be a number (not empty, nor just "." or "-").
            if (mView.et_milk_qty.text.toString().toFloatOrNull() == null) {
                // For example, an empty field or "." gives null. The error is shown and nothing is
                // saved, so the progress bar is never shown.
                mView.et_milk_qty.error = getString(R.string.msg_required)
                mView.et_milk_qty.selectAll()
                mView.et_milk_qty.requestFocus()
                return@setOnClickListener
            }

            // show progress bar
            showProgressBar()
            // Hide soft keyboard
            Utils.hideSoftKeyboard(requireContext(), v)

            // for sale
            if (mPerson.personType == 0) {
                // Save data into DB, update UI
                val saleEntity = getMilkSaleEntityObj()
                Utils.d(TAG, ">>>>>> insertSale")
                DbUtil.dbUtil?.insertSale(saleEntity, object : ResponseListener<Long> {
                    override fun onSuccess(res: Long) {
                        Utils.d(TAG, ">>>>>> insertSale -> success: id = $res")
                        // The callback may not arrive on the main thread, so view updates are
                        // posted to it. If the activity is gone, the progress bar, the toast and
                        // the listener are all skipped.
                        activity?.runOnUiThread {
                            hideProgressBar()
                            Utils.showToastLong(
                                requireContext(),
                                getString(R.string.msg_successfully_save)
                            )
                            // The quantity is reset to "0" while the dialog stays open, so the
                            // next entry keeps the same date and session.
                            mView.et_milk_qty.setText("0")
                            response?.onSuccess("")
                        }
                    }

                    // The progress bar is hidden and the typed quantity is kept, so the user can
                    // press confirm again.
                    override fun onError(data: ErrorInfo) {
                        Utils.d(TAG, ">>>>>> insertSale")
                        activity?.runOnUiThread {
                            hideProgressBar()
                            Utils.showToastLong(requireContext(), getString(R.string.msg_error_while_saving))
                        }
                    }
                })

                // for purchase
            } else {
                // Save data into DB, update UI
                val purchaseEntity = getPurchaseEntityObj()
                Utils.d(TAG, ">>>>>> insertPurchase")
                DbUtil.dbUtil?.insertPurchase(
                    purchaseEntity,
                    object : ResponseListener<Long> {
                        override fun onSuccess(res: Long) {
                            Utils.d(TAG, ">>>>>> insertPurchase -> success: id = $res")
                            activity?.runOnUiThread {
                                hideProgressBar()
                                Utils.showToastLong(
                                    requireContext(),
                                    getString(R.string.msg_successfully_save)
                                )
                                mView.et_milk_qty.setText("0")
                                response?.onSuccess("")
                            }
                        }

                        // The same as the sale error path: a toast is shown and the quantity field
                        // is left as typed.
                        override fun onError(data: ErrorInfo) {
                            Utils.d(TAG, ">>>>>> insertPurchase")
                            activity?.runOnUiThread {
                                hideProgressBar()
                                Utils.showToastLong(requireContext(), getString(R.string.msg_error_while_saving))
                            }
                        }
                    }
                )
            }
        }

        // cancel
        mView.btn_cancel.setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_cancel")
            closeDialog()
        }
        mView.img_close.setOnClickListener {
            Utils.d(TAG, ">>>>>>>> img_close")
            closeDialog()
        }
    }

    // Asks the host activity to tear down its banner before dismissing, and both close buttons use
    // it.
    fun closeDialog() {
        baseActivity?.destroyBannerAd()
        dialog?.dismiss()
    }

    // Copies the person id, the date from mCalendar and the session (1 when evening is checked,
    // else 0), and sets manualEntry to 1.
    fun getMilkSaleEntityObj() = SaleEntity().apply {
        personId = mPerson.id
        receivedDate = mCalendar.time
        milkTime = if (mView.rb_evening.isChecked) 1
        else 0
        // The text parses as a Float, e.g. "12.5" gives 12.5f; btn_confirm checked that it does.
        milkQty = mView.et_milk_qty.text.toString().toFloat()
        manualEntry = 1
    }

    // Fills the same fields as getMilkSaleEntityObj, but into a PurchaseEntity. It relies on the
    // same earlier check that the quantity parses as a Float.
    fun getPurchaseEntityObj() = PurchaseEntity().apply {
        personId = mPerson.id
        receivedDate = mCalendar.time
        milkTime = if (mView.rb_evening.isChecked) 1
        else 0
        milkQty = mView.et_milk_qty.text.toString().toFloat()
        manualEntry = 1
    }

    // Shows the person's name and the date of mCalendar in the user-facing format that the date
    // picker callback also uses.
    fun presentValues() {
        mView.tv_name.text = mPerson.name

        // display date-text
        mView.et_date.setText(Utils.convertDateToUserViewStr(mCalendar.time))
    }

    // Called only after validation passes, so a rejected quantity never shows the indicator.
    fun showProgressBar() {
        mView.pb_loading_indicator.visibility = View.VISIBLE
    }

    // GONE removes the indicator from the layout instead of only hiding it.
    fun hideProgressBar() {
        mView.pb_loading_indicator.visibility = View.GONE
    }

    // Has no body; onCreateDialog calls it before initViews.
    fun initDataMembers() {

    }

    companion object {
        /**
         * Sets the fields directly on the new instance. Without KEY_SELECTED_DATE in the bundle,
         * mCalendar keeps the time the dialog object was created.
         */
        fun instance(
            b: Bundle,
            bActivity: BaseActivity,
            mPerson: PersonEntity,
            listener: ResponseListener<String>? = null
        ): MilkEntryDialog {
            return MilkEntryDialog().also {
                it.mBillingMonth = b.getInt(Constants.KEY_BILLING_MONTH, 0)
                if (b.containsKey(Constants.KEY_SELECTED_DATE))
                    it.mCalendar.time = b.getSerializable(Constants.KEY_SELECTED_DATE) as Date
                it.baseActivity = bActivity
                it.mPerson = mPerson
                it.response = listener
            }
        }
    }
}
