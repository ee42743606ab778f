/*
 * Shows a dialog for editing or deleting one recorded cash payment of a person, with the payment,
 * person and an optional date handed in through the constructor. The init block unpacks the bundle
 * into mCalendar and mPaymentEntity. onCreateDialog then inflates the layout, loads a banner ad,
 * wires the click handlers and copies the stored values into the fields with presentValues.
 * Updating checks the amount, writes the fields back into the same mPaymentEntity and passes it to
 * DbUtil, while deleting asks for confirmation first. Both report success through response with an
 * empty string, and the cancel, close and after-delete paths destroy the banner ad before
 * dismissing.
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

/**
 * bActivity may be null, in which case every call made through baseActivity with a safe call is
 * skipped. response, when set, receives an empty string after a successful update or delete.
 */
class EditCashTransactionDialog(
    b: Bundle,
    bActivity: BaseActivity?,
    mPerson: PersonEntity,
    var response: ResponseListener<String>? = null
) : BaseDialogFragment() {

    // For the system's re-creation only (see closeIfRecreated).
    constructor() : this(Bundle().apply { putParcelable(Constants.KEY_PAYMENT_ENTITY, PaymentEntity()) }, null, PersonEntity())

    val TAG = EditCashTransactionDialog::class.java.simpleName

    /**
     * Starts at the moment of construction and is replaced by KEY_SELECTED_DATE when the bundle
     * has it, then by any date picked in the picker. Its time becomes the saved transactionDate.
     */
    var mCalendar: Calendar = Calendar.getInstance()
    /**
     * Replaced in init by the bundle's entity. getPaymentEntityObj changes and returns this same
     * instance, and delete sends it as it stands.
     */
    var mPaymentEntity: PaymentEntity = PaymentEntity()

    lateinit var mView: View
    lateinit var mAdView: AdView
    lateinit var mFbAdView: com.facebook.ads.AdView
    lateinit var mPerson: PersonEntity

    /**
     * Stays 0 when the bundle has no KEY_BILLING_MONTH.
     */
    var mBillingMonth = 0
    lateinit var mFbAdListener: com.facebook.ads.AdListener
    lateinit var mAdListener: AdListener

    init {
        mBillingMonth = b.getInt(Constants.KEY_BILLING_MONTH, 0)

        if (b.containsKey(Constants.KEY_SELECTED_DATE)) {
            // The cast assumes the stored entry is a Date, so any other serializable type fails
            // here.
            mCalendar.time = b.getSerializable(Constants.KEY_SELECTED_DATE) as Date
        }
        // The bundle must carry KEY_PAYMENT_ENTITY, because a missing entry fails this non-null
        // assertion while the dialog is being built.
        mPaymentEntity = b.getParcelable<PaymentEntity>(Constants.KEY_PAYMENT_ENTITY)!!
        baseActivity = bActivity
        this.mPerson = mPerson
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var mDialog : Dialog? = null
        // Nothing is built when the fragment has no activity, which leads to the exception at the
        // end.
        activity?.let {
            val builder = AlertDialog.Builder(it)
            mView = LayoutInflater.from(context).inflate(R.layout.dialog_edit_cash_transaction, null)

            val lang = App.localeManager.getLanguage()
            // Only Urdu switches the view to right-to-left, and any other language keeps the
            // layout's own direction.
            when (lang) {
                "ur" -> mView.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }

            // The views must exist in mView before listeners are attached and values presented.
            // presentValues also relies on mPerson and mPaymentEntity from init.
            initDataMembers()
            initViews()
            setClickListener()

            presentValues()

            builder.setView(mView)
            mDialog = builder.create()
        }

        return mDialog ?: throw IllegalStateException("Activity cannot be null")
    }

    fun initDataMembers() {
    }

    fun initViews() {
        // The ad goes into banner_ad_container inside this dialog's own view.
        baseActivity?.loadBannerAd(
            AdsUtil.mAdMobAdIds.bannerAd, AdsUtil.mAdColonyAdIds.bannerAd,
            mView.findViewById(R.id.banner_ad_container)
        )
    }

    fun setClickListener() {
        mView.findViewById<ImageView>(R.id.img_date).setOnClickListener {
            Utils.d(TAG, ">>>>>>> img_date")
            val bundle = Bundle().apply {
                putSerializable(Constants.KEY_SELECTED_DATE, mCalendar.time)
            }
            // The picker opens on the current mCalendar date, and onError leaves that date and the
            // field unchanged.
            baseActivity?.showDatePickerDialog(bundle, object: ResponseListener<Date> {
                override fun onSuccess(t: Date) {
                    Utils.d(TAG, ">>>>>>> img_date -> success")
                    mCalendar.time = t
                    mView.findViewById<EditText>(R.id.et_date).setText(
                        Utils.convertDateToUserViewStr(
                            mCalendar.time
                        )
                    )
                }

                override fun onError(e: ErrorInfo) {

                }
            })
        }

        // Replaced by the img_reverse_entry_info listener set further below
        mView.findViewById<ImageView>(R.id.img_reverse_entry_info).setOnClickListener {
            Utils.d(TAG, ">>>>>> img_reverse_entry_info")
        }

        mView.findViewById<ImageView>(R.id.img_update).setOnClickListener {
            // The icon reuses the button's handler, so both follow the same validation and update.
            mView.findViewById<Button>(R.id.btn_update).performClick()
        }

        mView.findViewById<Button>(R.id.btn_update).setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_confirm")
            // Rejects an empty amount, one too large for an Int and any amount of zero or below,
            // flags the field and selects its text so it can be retyped; only a positive whole
            // number goes on to the update.
            if ((mView.findViewById<EditText>(R.id.et_cash_amount).text.toString().toIntOrNull() ?: 0) <= 0) {
                mView.findViewById<EditText>(R.id.et_cash_amount)
                    .setError(getString(R.string.msg_required))
                mView.findViewById<EditText>(R.id.et_cash_amount).selectAll()
                mView.findViewById<EditText>(R.id.et_cash_amount).requestFocus()
            } else {
                // Only a positive amount reaches this branch. For example, "abc" counts as 0 and
                // is rejected, while "150" passes and is later parsed to 150. The keyboard is
                // hidden using the clicked view.
                showProgressBar()
                Utils.hideSoftKeyboard(requireContext(), it)
                // Writes the typed cash, note and picked date into mPaymentEntity itself and returns
                // that same object, so the instance passed in is the one that gets updated.
                val paymentEntity = getPaymentEntityObj()

                Utils.d(TAG, ">>>>>> updatePaymentTransaction")
                // When DbUtil.dbUtil is null, no call is made and neither callback runs, so the
                // progress bar stays visible.
                DbUtil.dbUtil?.updatePaymentTransaction(
                    paymentEntity,
                    object : ResponseListener<Int> {
                        override fun onSuccess(t: Int) {
                            Utils.d(
                                TAG,
                                ">>>>>> updatePaymentTransaction -> success: id = $t"
                            )

                            // The result may arrive off the main thread, so the UI work is posted
                            // to it. If the fragment has lost its activity, nothing is shown and
                            // response is not called. The dialog stays open after an update.
                            activity?.runOnUiThread {
                                hideProgressBar()
                                Utils.showToastLong(
                                    requireContext(),
                                    getString(R.string.msg_successfully_updated)
                                )
                                response?.onSuccess("")
                            }

                        }

                        override fun onError(e: ErrorInfo) {
                            Utils.d(TAG, ">>>>>> updatePaymentTransaction")
                            // The error toast reuses the saving message, and the fields keep what
                            // was typed so it can be tried again.
                            activity?.runOnUiThread {
                                hideProgressBar()
                                Utils.showToastLong(requireContext(), getString(R.string.msg_error_while_saving))
                            }
                        }
                    })
            }
        }

        mView.findViewById<Button>(R.id.btn_delete).setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_delete")

            activity?.let {
                val builder = AlertDialog.Builder(it)
                builder.setMessage("Do you really want to delete this CashEntry?")
                builder.setPositiveButton(R.string.label_confirm) { _, _ ->
                    showProgressBar()
                    Utils.hideSoftKeyboard(
                        requireContext(),
                        mView.findViewById<Button>(R.id.btn_delete)
                    )
                    // Deletes the entity as loaded, including any edits already copied in by an
                    // earlier update attempt. Text typed since then is not read.
                    val paymentEntity = mPaymentEntity

                    Utils.d(TAG, ">>>>>> deletePaymentTransaction")
                    DbUtil.dbUtil?.deletePaymentTransaction(
                        paymentEntity,
                        object : ResponseListener<Int> {
                            override fun onSuccess(successCount: Int) {
                                Utils.d(
                                    TAG,
                                    ">>>>>> deletePaymentTransaction -> success: id = $successCount"
                                )

                                activity?.runOnUiThread {
                                    hideProgressBar()

                                    Utils.showToastLong(
                                        requireContext(),
                                        getString(R.string.msg_successfully_deleted)
                                    )
                                    response?.onSuccess("")

                                    // Only a successful delete closes the dialog, and it does so
                                    // after the listener has been told.
                                    closeEditCashTransactionDialog()
                                }
                            }

                            override fun onError(e: ErrorInfo) {
                                Utils.d(TAG, ">>>>>> deletePaymentTransaction")
                                activity?.runOnUiThread {
                                    hideProgressBar()
                                    Utils.showToastLong(requireContext(), getString(R.string.msg_error_while_saving))
                                }
                            }
                        })
                }
                builder.setNegativeButton(R.string.label_cancel) { _, _ -> }
                builder.create()
                builder.show()
            }
        }

        mView.findViewById<ImageView>(R.id.img_reverse_entry_info).setOnClickListener {
            Utils.d(TAG, ">>>>>> img_reverse_entry_info")
            val bundle = Bundle().apply {
                putInt(Constants.KEY_REVERSE_ENTRY_INFO_OF, Constants.SHOW_CASH_REVERSE_ENTRY_INFO)
            }
            // The non-null assertion holds because the safe call has already checked baseActivity.
            baseActivity?.showReverseEntryInfoDialog(bundle, baseActivity!!, null)
        }

        mView.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_cancel")
            // The banner ad is destroyed before dismissing, in the same order
            // closeEditCashTransactionDialog uses.
            baseActivity?.destroyBannerAd()
            dialog?.dismiss()
        }

        mView.findViewById<ImageView>(R.id.img_close).setOnClickListener {
            Utils.d(TAG, ">>>>>>>> img_close")
            baseActivity?.destroyBannerAd()
            dialog?.dismiss()
        }

    }

    /**
     * Shared close step, used after a successful delete.
     */
    fun closeEditCashTransactionDialog() {
        baseActivity?.destroyBannerAd()
        dialog?.dismiss()
    }

    override fun onDestroy() {
        // Wrapped in try so that any failure while releasing the ad view is logged and
        // super.onDestroy still runs.
        try {
            if (mFbAdView != null) mFbAdView.destroy()
        } catch (exception: Exception) {
            Utils.e(TAG, exception.message!!, exception)
        }

        super.onDestroy()
    }

    fun getPaymentEntityObj(): PaymentEntity {
        // parseInt throws on text that is not a whole number, so this runs only after the amount
        // check in the update handler.
        mPaymentEntity.cash = Integer.parseInt(mView.findViewById<EditText>(R.id.et_cash_amount).text.toString())
        mPaymentEntity.note = mView.findViewById<EditText>(R.id.et_note).text.toString()
        mPaymentEntity.transactionDate = mCalendar.time

        return mPaymentEntity
    }

    fun presentValues() {
        // A personType of 0 titles the dialog as receiving cash, and any other value as giving
        // cash.
        if (mPerson.personType == 0) {
            mView.findViewById<TextView>(R.id.tv_title).text = getString(R.string.title_receive_cash)
        } else {
            mView.findViewById<TextView>(R.id.tv_title).text = getString(R.string.title_give_cash)
        }
        mView.findViewById<TextView>(R.id.tv_name).text = mPerson.name
        mView.findViewById<EditText>(R.id.et_date).setText(
            Utils.convertDateToUserViewStr(
                mPaymentEntity.transactionDate
            )
        )
        // The stored cash is shown as plain digits, so 250 becomes "250".
        mView.findViewById<EditText>(R.id.et_cash_amount)
            .setText("" + mPaymentEntity.cash)
        mView.findViewById<EditText>(R.id.et_note).setText(mPaymentEntity.note)
    }

    /**
     * Shown while a DbUtil call is pending, and hidden again in both its success and error
     * callbacks.
     */
    fun showProgressBar() {
        mView.findViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        mView.findViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.GONE
    }
}
