/*
 * Shows one day's milk record in a dialog, with its date and its morning and evening quantities
 * taken from a CustomMilkDetail, and lets the user delete that day's entries. The constructor
 * reads the billing month and person type from the bundle and keeps the activity and the detail.
 * onCreateDialog then inflates the layout and runs initDataMembers, initViews, setClickListener
 * and presentValues in that order. Deleting goes through the activity's confirmation dialog, then
 * the DbUtil sale or purchase delete, and posts the outcome back on the UI thread. The OK button,
 * the close icon and a successful delete all leave through closeDialog, which also destroys the
 * banner ad.
 */
package com.meltarel.milkmanapp.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.fragments.closeIfRecreated
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.db.Entities.PurchaseEntity
import com.meltarel.milkmanapp.db.Entities.SaleEntity
import com.meltarel.milkmanapp.db.POJOs.CustomMilkDetail
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.AdsUtil
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils
import java.util.Calendar

/**
 * Only this primary constructor carries real data. If a listener is given, it is told "success"
 * after a delete completes.
 */
class MilkDetailDialog(
    b: Bundle, bActivity: BaseActivity?, customerMilkDetail: CustomMilkDetail,
    listener: ResponseListener<String>? = null,
) : DialogFragment() {
    // For the system's re-creation only (see closeIfRecreated).
    constructor() : this(Bundle(), null, CustomMilkDetail())

    val TAG = "MilkDetailDialog"
    lateinit var mView: View
    var baseActivity: BaseActivity? = null
    /**
     * Called only from the delete success callbacks, after the toast and before the dialog closes.
     */
    var response: ResponseListener<String>? = listener
    lateinit var mCustomMilkDetail: CustomMilkDetail
    lateinit var mAdListener: AdListener
    lateinit var mAdView: AdView
    var mCalendar: Calendar = Calendar.getInstance()
    /**
     * Falls back to 0 when the bundle has no billing month key.
     */
    var mBillingMonth: Int
    /**
     * 0 makes the delete target sale entries, and any other value targets purchase entries. A
     * bundle without the key gives 0, so it deletes sales.
     */
    var mPersonType: Int

    init {
        mBillingMonth = b.getInt(Constants.KEY_BILLING_MONTH, 0)
        mPersonType = b.getInt(Constants.KEY_PERSON_TYPE, 0)
        baseActivity = bActivity
        mCustomMilkDetail = customerMilkDetail
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        closeIfRecreated(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity
        // The AlertDialog.Builder needs the hosting activity, so building without one throws
        // IllegalStateException.
        if (activity != null) {
            val builder = AlertDialog.Builder(activity)
            // Get the layout inflater
            val inflater = LayoutInflater.from(context)
            // The layout is inflated with no parent because the AlertDialog hosts it. mView must
            // be set before the following calls, since each of them reads it.
            mView = inflater.inflate(R.layout.dialog_milk_detail, null)
            initDataMembers()
            initViews()
            setClickListener()
            presentValues()
            builder.setView(mView)
            return builder.create()
        } else {
            throw IllegalStateException("Activity cannot be null")
        }
    }

    fun initDataMembers() {}
    fun initViews() {
        // The banner loads only when baseActivity is non-null. A dialog made through the
        // no-argument constructor has none, so no ad is shown.
        baseActivity?.loadBannerAd(
            AdsUtil.mAdMobAdIds.bannerAd, AdsUtil.mAdColonyAdIds.bannerAd,
            mView.findViewById<LinearLayout>(R.id.banner_ad_container),
        )
    }

    fun setClickListener() {
        val btnDelete = mView.findViewById<Button>(R.id.btn_delete)
        btnDelete.setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_delete")
            baseActivity?.showDeleteConfirmationDialog(
                Bundle(), baseActivity!!, getString(R.string.msg_are_you_sure_to_delete_this),
                object : ResponseListener<String> {
                    override fun onSuccess(str: String) {
                        Utils.d(TAG, ">>>>>>> showDeleteConfirmationDialog -> onSuccess : str = $str")
                        // Only the exact string "confirm" goes on to delete. Any other reply
                        // leaves everything unchanged.
                        if (str == "confirm") {
                            // milk time 0 is the morning entry, any other value the evening entry
                            var morningEntryId: Int? = null
                            var eveningEntryId: Int? = null
                            if (mCustomMilkDetail.p1MilkTime != null) {
                                if (mCustomMilkDetail.p1MilkTime == 0) {
                                    morningEntryId = mCustomMilkDetail.p1Id
                                } else {
                                    eveningEntryId = mCustomMilkDetail.p1Id
                                }
                            }

                            // p2 is checked after p1, so when both slots share a milk time, p2's
                            // id wins. Example: p1MilkTime=0 with p1Id=5 and p2MilkTime=1 with
                            // p2Id=7 give morning 5 and evening 7. An empty slot leaves its id
                            // null.
                            if (mCustomMilkDetail.p2MilkTime != null) {
                                if (mCustomMilkDetail.p2MilkTime == 0) {
                                    morningEntryId = mCustomMilkDetail.p2Id
                                } else {
                                    eveningEntryId = mCustomMilkDetail.p2Id
                                }
                            }

                            // person type 0 deletes sale entries, any other type purchase entries
                            if (mPersonType == 0) {
                                // If DbUtil.dbUtil is null, nothing runs and no toast appears. The
                                // callbacks may arrive off the main thread, which is why they hop
                                // back onto it with runOnUiThread.
                                DbUtil.dbUtil?.deleteSaleEntry(morningEntryId, eveningEntryId,
                                    object : ResponseListener<String> {
                                        override fun onSuccess(t: String) {
                                            activity?.runOnUiThread(Runnable {
                                                // The steps run in order: toast, then notify the
                                                // caller, then close. The caller hears of the delete
                                                // before the ad is destroyed and the dialog
                                                // dismissed.
                                                Utils.showToastShort(requireContext(), getString(R.string.msg_successfully_deleted))
                                                response?.onSuccess("success")
                                                closeDialog()
                                            })
                                        }

                                        // On failure only a long toast is shown. The dialog stays
                                        // open, so the user can try again.
                                        override fun onError(e: ErrorInfo) {
                                            activity?.runOnUiThread {
                                                Utils.showToastLong(requireContext(), getString(R.string.msg_error_while_saving))
                                            }
                                        }
                                    })
                            } else {
                                // Same flow as the sale branch, but against purchase entries,
                                // using the same morning and evening ids.
                                DbUtil.dbUtil?.deletePurchaseEntry(morningEntryId, eveningEntryId,
                                    object : ResponseListener<String> {
                                        override fun onSuccess(t: String) {
                                            activity?.runOnUiThread(Runnable {
                                                Utils.showToastShort(requireContext(), getString(R.string.msg_successfully_deleted))
                                                response?.onSuccess("success")
                                                closeDialog()
                                            })
                                        }

                                        override fun onError(e: ErrorInfo) {
                                            activity?.runOnUiThread {
                                                Utils.showToastLong(requireContext(), getString(R.string.msg_error_while_saving))
                                            }
                                        }
                                    })
                            }
                        }
                    }

                    override fun onError(e: ErrorInfo) {
                        TODO("Not yet implemented")
                    }
                },
            )
        }

        val btnOk = mView.findViewById<Button>(R.id.btn_ok)
        btnOk.setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_cancel")
            closeDialog()
        }

        val imgClose = mView.findViewById<ImageView>(R.id.img_close)
        imgClose.setOnClickListener {
            Utils.d(TAG, ">>>>>>>> img_close")
            closeDialog()
        }
    }

    /**
     * The banner is destroyed before dismissing. dialog is null-safe, so this does nothing extra
     * if no dialog is showing.
     */
    fun closeDialog() {
        baseActivity?.destroyBannerAd()
        this.dialog?.dismiss()
    }

    fun getMilkSaleEntityObj(): SaleEntity {
        val saleEntity = SaleEntity()
        return saleEntity
    }

    fun getPurchaseEntityObj(): PurchaseEntity {
        val purchaseEntity = PurchaseEntity()
        return purchaseEntity
    }

    /**
     * The date comes from p1 when p1 has one, otherwise from p2. If neither has a date, the
     * layout's own text stays. Quantities follow the same slot rule as delete: milk time 0 writes
     * the morning field and any other value the evening field. p2 is written last, so it
     * overwrites p1 when both use the same slot. Example: p1 (time 1, qty 2.5) and p2 (time 1, qty
     * 3.0) show 3.0 in the evening field.
     */
    fun presentValues() {
        if (mCustomMilkDetail.p1ReceivedDate != null) {
            mView.findViewById<TextView>(R.id.tv_date).text = Utils.convertDateToUserViewStr(mCustomMilkDetail.p1ReceivedDate)
        } else if (mCustomMilkDetail.p2ReceivedDate != null) {
            mView.findViewById<TextView>(R.id.tv_date).text = Utils.convertDateToUserViewStr(mCustomMilkDetail.p2ReceivedDate)
        }
        if (mCustomMilkDetail.p1MilkTime != null) {
            if (mCustomMilkDetail.p1MilkTime == 0) {
                mView.findViewById<TextView>(R.id.tv_morning_milk_qty).text = mCustomMilkDetail.p1MilkQty.toString()
            } else {
                mView.findViewById<TextView>(R.id.tv_evening_milk_qty).text = mCustomMilkDetail.p1MilkQty.toString()
            }
        }
        if (mCustomMilkDetail.p2MilkTime != null) {
            if (mCustomMilkDetail.p2MilkTime == 0) {
                mView.findViewById<TextView>(R.id.tv_morning_milk_qty).text = mCustomMilkDetail.p2MilkQty.toString()
            } else {
                mView.findViewById<TextView>(R.id.tv_evening_milk_qty).text = mCustomMilkDetail.p2MilkQty.toString()
            }
        }
    }

    /**
     * VISIBLE shows the loading indicator. hideProgressBar uses GONE instead of INVISIBLE, so the
     * hidden bar takes up no layout space.
     */
    fun showProgressBar() {
        mView.findViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        mView.findViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.GONE
    }
}
