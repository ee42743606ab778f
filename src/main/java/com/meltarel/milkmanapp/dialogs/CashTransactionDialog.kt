/*
 * Shows a dialog that records a cash payment for one person, stored as a PaymentEntity through
 * DbUtil. The constructor reads the billing month and starting date from the Bundle.
 * onCreateDialog then inflates the layout and wires it up: it loads a banner ad, attaches click
 * handlers and fills in the title, name and date. Confirming checks the amount and inserts the
 * record off to the side. The result is reported back on the UI thread, and then the form is
 * cleared so another entry can be made without closing.
 */
package com.meltarel.milkmanapp.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.meltarel.milkmanapp.App
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.db.Entities.PaymentEntity
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.fragments.BaseDialogFragment
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.AdsUtil
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils

import java.util.Calendar
import java.util.Date

class CashTransactionDialog(
    b: Bundle,
    bActivity: BaseActivity?,
    mPerson: PersonEntity,
    listener: ResponseListener<String>? = null
) : BaseDialogFragment() {
    // For the system's re-creation only (see closeIfRecreated).
    constructor() : this(Bundle(), null, PersonEntity())

    /**
     * Log tag passed to every Utils.d and Utils.e call in this class.
     */
    val TAG = "CashTransactionDialog"

    lateinit var mView: View

    /**
     * Starts at the current time and is replaced only by a date from the Bundle or from the date
     * picker; its time becomes the payment's transactionDate.
     */
    var mCalendar: Calendar = Calendar.getInstance()
    /**
     * Defaults to 0 when the Bundle has no KEY_BILLING_MONTH; copied unchanged into each saved
     * payment.
     */
    var mBillingMonth: Int = 0
    lateinit var mPerson: PersonEntity
    lateinit var mFbAdView: com.facebook.ads.AdView
    lateinit var mFbAdListener: com.facebook.ads.AdListener
    lateinit var mAdListener: AdListener
    lateinit var mAdView: AdView
    /**
     * Optional caller callback: it gets an empty string after each successful save and the
     * ErrorInfo after a failed one.
     */
    var response: ResponseListener<String>? = null

    /**
     * The date is only replaced when the key is present, so a Bundle without KEY_SELECTED_DATE
     * leaves the calendar at "now".
     */
    init {
        mBillingMonth = b.getInt(Constants.KEY_BILLING_MONTH, 0)
        if (b.containsKey(Constants.KEY_SELECTED_DATE)) {
            mCalendar.time = b.getSerializable(Constants.KEY_SELECTED_DATE) as Date
        }
        baseActivity = bActivity
        this.mPerson = mPerson
        response = listener
    }

    /**
     * The helper calls below all look views up in mView, so the layout must be inflated and
     * assigned first. Without an activity no dialog is built and an IllegalStateException is
     * thrown instead.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var alertDialog: AlertDialog? = null
        if (activity != null) {
            val builder = AlertDialog.Builder(activity)
            val inflater = LayoutInflater.from(context)
            mView = inflater.inflate(R.layout.dialog_cash_transaction, null)

            var lang: String = App.localeManager.language
            // Only the language code "ur" switches the whole dialog to right-to-left layout; every
            // other language keeps the default direction.
            if (lang == "ur") {
                mView.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
            initDataMembers()
            initViews()
            setClickListener()
            presentValues()

            builder.setView(mView)
            alertDialog = builder.create()
        }
        return alertDialog ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onDestroy() {
        // Any exception raised while destroying the ad is caught and logged, so super.onDestroy
        // still runs.
        try {
            mFbAdView.let {
                it?.destroy()
            }
        } catch (e: Exception) {
            Utils.e(TAG, e.message!!, e)
        }
        super.onDestroy()
    }

    fun initDataMembers() {
    }

    /**
     * The banner goes into banner_ad_container and is loaded through the hosting activity; when
     * baseActivity is null no ad is requested.
     */
    fun initViews() {
        baseActivity?.let {
            it.loadBannerAd(
                AdsUtil.mAdMobAdIds.bannerAd,
                AdsUtil.mAdColonyAdIds.bannerAd,
                mView.findViewById<LinearLayout>(R.id.banner_ad_container)
            )
        }
    }

    fun setClickListener() {

        mView.findViewById<ImageView>(R.id.img_date).setOnClickListener { view ->
            Utils.d(TAG, ">>>>>>> img_date")
            // The picker is opened on the date currently held by mCalendar, so reopening it shows
            // the last chosen date.
            val bundle = Bundle()
            bundle.putSerializable(Constants.KEY_SELECTED_DATE, mCalendar.time)
            baseActivity?.let {
                it.showDatePickerDialog(bundle, object : ResponseListener<Date> {
                    override fun onSuccess(t: Date) {
                        Utils.d(TAG, ">>>>>>> img_date -> success")
                        // Both the calendar and the visible date field are updated together, so
                        // the saved transactionDate matches what the user sees.
                        mCalendar.time = t
                        mView.findViewById<EditText>(R.id.et_date)
                            .setText(Utils.convertDateToUserViewStr(mCalendar.time))
                    }

                    override fun onError(e: ErrorInfo) {
                    }
                })
            }

        }
        mView.findViewById<ImageView>(R.id.img_reverse_entry_info).setOnClickListener { view ->
            Utils.d(TAG, ">>>>>> img_reverse_entry_info")

        }
        // The image simply forwards to the confirm button, so both go through the same amount
        // check and save path.
        mView.findViewById<ImageView>(R.id.img_confirm).setOnClickListener { view ->
            mView.findViewById<Button>(R.id.btn_confirm).performClick()
        }
        mView.findViewById<Button>(R.id.btn_confirm).setOnClickListener { view ->
            Utils.d(TAG, ">>>>>>>>> btn_confirm")
            // The amount must be a whole Int above zero; empty text or a number too large for an
            // Int, such as "2147483648", is rejected.
            if ((mView.findViewById<EditText>(R.id.et_cash_amount).text.toString()
                    .toIntOrNull() ?: 0) > 0
            ) {

                // Runs only once the amount has passed the check above, so getPaymentEntityObj can
                // parse it without failing.
                showProgressBar()
                Utils.hideSoftKeyboard(requireContext(), view)
                var paymentEntityObj = getPaymentEntityObj()
                Utils.d(TAG, ">>>>>> insertPaymentTransaction")
                DbUtil.dbUtil?.insertPaymentTransaction(paymentEntityObj, object :
                    ResponseListener<Long> {
                    override fun onSuccess(id: Long) {
                        Utils.d(TAG, ">>>>>> insertPaymentTransaction -> success: id = $id")
                        // UI work from the insert callback is posted with runOnUiThread; if the
                        // fragment is no longer attached to an activity, nothing is updated and
                        // the caller is not notified.
                        activity?.let {
                            it.runOnUiThread {
                                hideProgressBar()
                                Utils.showToastLong(requireContext(), getString(R.string.msg_successfully_save))
                                // Resetting the amount to "0" keeps the dialog open for another
                                // entry; pressing confirm again right away fails the check because
                                // 0 is not above zero.
                                mView.findViewById<EditText>(R.id.et_cash_amount).setText("0")
                                mView.findViewById<EditText>(R.id.et_note).setText("")
                                response?.onSuccess("")
                            }
                        }
                    }

                    override fun onError(e: ErrorInfo) {
                        Utils.d(TAG, ">>>>>> insertPaymentTransaction")
                        activity?.runOnUiThread {
                            hideProgressBar()
                            Utils.showToastLong(requireContext(), getString(R.string.msg_error_while_saving))
                            response?.onError(e)
                        }
                    }

                })
            } else {
                // The error message, the selected text and the focus together point the user back
                // at the amount field for correction.
                mView.findViewById<EditText>(R.id.et_cash_amount).error =
                    getString(R.string.msg_required)
                mView.findViewById<EditText>(R.id.et_cash_amount).selectAll()
                mView.findViewById<EditText>(R.id.et_cash_amount).requestFocus()
            }
        }

        // Setting a listener again replaces the one set earlier on the same view, so this handler
        // is the one that runs; it asks the activity to explain cash reverse entries.
        mView.findViewById<ImageView>(R.id.img_reverse_entry_info).setOnClickListener { view ->
            Utils.d(TAG, ">>>>>> img_reverse_entry_info")
            val bundle = Bundle()
            bundle.putInt(
                Constants.KEY_REVERSE_ENTRY_INFO_OF,
                Constants.SHOW_CASH_REVERSE_ENTRY_INFO
            )
            baseActivity?.let {
                it.showReverseEntryInfoDialog(
                    bundle,
                    baseActivity!!,
                    null
                )
            }

        }
        // Cancel and the close icon behave the same way: each tears down the banner ad through the
        // activity and then dismisses the dialog.
        mView.findViewById<Button>(R.id.btn_cancel).setOnClickListener { view ->
            Utils.d(TAG, ">>>>>>>>> btn_cancel")
            baseActivity?.let {
                it.destroyBannerAd()
            }
            dialog?.let {
                it.dismiss()
            }
        }
        mView.findViewById<ImageView>(R.id.img_close).setOnClickListener { view ->
            Utils.d(TAG, ">>>>>>>> img_close")
            baseActivity?.let {
                it.destroyBannerAd()
            }
            dialog?.let {
                it.dismiss()
            }
        }
    }

    /**
     * Builds the record from the person, the chosen date, the billing month and the form fields.
     * toInt() is only safe because the confirm handler has already checked the text, so "250"
     * becomes cash = 250 here.
     */
    fun getPaymentEntityObj(): PaymentEntity {
        return PaymentEntity().apply {
            personId = mPerson.id
            transactionDate = mCalendar.time
            billingMonth = mBillingMonth
            cash = mView.findViewById<EditText>(R.id.et_cash_amount).text.toString().toInt()
            note = mView.findViewById<EditText>(R.id.et_note).text.toString()
        }
    }

    fun presentValues() {
        // A personType of 0 gets the "receive cash" title; any other value gets "give cash".
        if (mPerson.personType == 0) {
            mView.findViewById<TextView>(R.id.tv_title).text =
                getString(R.string.title_receive_cash)
        } else {
            mView.findViewById<TextView>(R.id.tv_title).text = getString(R.string.title_give_cash)
        }
        mView.findViewById<TextView>(R.id.tv_name).text = mPerson.name
        mView.findViewById<EditText>(R.id.et_date)
            .setText(Utils.convertDateToUserViewStr(mCalendar.time))
    }

    fun showProgressBar() {
        mView.findViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        // GONE takes the indicator out of the layout entirely, rather than just hiding it while it
        // still holds its space.
        mView.findViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.GONE
    }
}
