package com.meltarel.milkmanapp.fragments

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import com.meltarel.milkmanapp.App
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.util.Utils

open class BaseDialogFragment : DialogFragment() {
    private val TAG:String = "BaseDialogFragment"
    var baseActivity: BaseActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host activity must be a BaseActivity, or this cast throws.
        baseActivity = activity as BaseActivity

        val lang: String = App.localeManager.language
        Utils.d(TAG, ">>> onCreate -> lang = $lang")
        baseActivity?.setLocale(requireContext(), resources, lang, false)

        // layoutDirection exists from API 17; for Urdu the whole window is mirrored right-to-left.
        if (Build.VERSION.SDK_INT >= 17) {
            if (lang == "ur") {
                baseActivity!!.window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        }
        closeIfRecreated(savedInstanceState)
    }

}

/**
 * A shown dialog that the system re-creates (rotation, process restore) comes back through its
 * no-argument constructor, without what it was opened with (person, entry, listener): it closes
 * instead of being built. Called from onCreate.
 */
fun DialogFragment.closeIfRecreated(savedInstanceState: Bundle?) {
    if (savedInstanceState != null) {
        showsDialog = false
        dismissAllowingStateLoss()
    }
}
