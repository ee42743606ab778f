/*
 * Base for screens hosted in BaseActivity. onCreate stores the host activity and reapplies the
 * saved app language through setLocale. For Urdu on API 17 and later, it also lays the window out
 * right to left and scrolls the toolbar's horizontal scroll view to its left end. Subclasses call
 * super.onCreate first to get baseActivity set.
 */
package com.meltarel.milkmanapp.fragments

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.meltarel.milkmanapp.App
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.util.Utils

open class BaseFragment : Fragment() {
    private val TAG: String = "BaseFragment"
    var baseActivity: BaseActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseActivity = activity as BaseActivity

        val lang: String = App.localeManager.language
        Utils.d(TAG, ">>> onCreate -> lang = $lang")
        baseActivity?.setLocale(requireContext(), resources, lang, false)

        if (Build.VERSION.SDK_INT >= 17) {
            if (lang == "ur") {
                baseActivity?.let {
                    it.window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
                    it.mToolbarHorizontalScrollView?.fullScroll(View.FOCUS_LEFT)
                }
            }
        }
    }

}
