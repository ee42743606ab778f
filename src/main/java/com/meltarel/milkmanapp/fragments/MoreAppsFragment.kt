/*
 * Shows a list or grid of apps from Utils.getAppsInfoArrayList and opens the store page of the app
 * that is tapped. The column count comes from the arguments set by newInstance. It picks the
 * layout manager in onCreateView, where an anonymous listener is also built and handed to the
 * adapter. onViewCreated then keeps the host activity as a BaseActivity, and onResume uses it to
 * set the title.
 */
package com.meltarel.milkmanapp.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.adapters.MoreAppsRecyclerViewAdapter
import com.meltarel.milkmanapp.models.AppInfo
import com.meltarel.milkmanapp.util.Utils

/**
 * A fragment showing a list of other apps; tapping one opens its store page.
 */
class MoreAppsFragment : Fragment() {
    /**
     * Assigned in onCreateView before the adapter is built. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listFragmentInteractionListener : OnListFragmentInteractionListener

    var mBaseActivity: BaseActivity? = null
    private val TAG = "MoreAppsFragment"

    private var columnCount = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // getInt returns 0 when the key is absent, and onCreateView treats 0 the same as 1.
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_more_apps_list, container, false)

        listFragmentInteractionListener = object :
            OnListFragmentInteractionListener {
            override fun onListFragmentInteraction(appInfo: AppInfo) {
                Utils.d(TAG, ">>>>>>>>>> onListFragmentInteraction: appName: "+appInfo.appName)
                try {
                    // Tries the store app's market scheme first. If no activity handles it, the
                    // ActivityNotFoundException branch sends the same package id to the web store
                    // page instead.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appInfo.packageName)))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appInfo.packageName)))
                }
            }
        }

        // Set the adapter
        if (view.findViewById<RecyclerView>(R.id.rv_more_apps) != null) {
            with(view.findViewById<RecyclerView>(R.id.rv_more_apps)) {
                layoutManager = when {
                    // A count of 0 or 1 gives a vertical list, while newInstance(3) gives a grid
                    // of three columns.
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                adapter = MoreAppsRecyclerViewAdapter(Utils.getAppsInfoArrayList(), listFragmentInteractionListener)
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initDataMembers()
        setClickListeners()
    }

    fun initViews() {
        // The cast requires the host activity to be a BaseActivity; any other activity makes it
        // throw ClassCastException.
        mBaseActivity = activity as BaseActivity
    }

    fun initDataMembers() {

    }

    fun setClickListeners() {

    }
    override fun onResume() {
        super.onResume()

        // onResume runs after onViewCreated, so initViews has already set mBaseActivity by this
        // point.
        mBaseActivity?.updateTitle(getString(R.string.title_more_apps))
    }

    override fun onPause() {
        super.onPause()

    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int) =
            MoreAppsFragment().apply {
                // Stores the column count in the arguments bundle, which onCreate reads back.
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }

    /**
     * Receives taps on an app in the list.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(appInfo: AppInfo)
    }
}
