/*
 * Binds a list of AppInfo entries to list_item_more_apps rows in a RecyclerView, showing each
 * app's icon, name and description. A tapped row's AppInfo is forwarded to the fragment's
 * interaction listener. onCreateViewHolder inflates a row and stores the parent's context in
 * mContext. onBindViewHolder then uses that context to load the icon, so a row has to be created
 * before any row is bound, which is the order RecyclerView uses.
 */
package com.meltarel.milkmanapp.adapters

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.fragments.MoreAppsFragment
import com.meltarel.milkmanapp.models.AppInfo

/**
 * [RecyclerView.Adapter] that can display a [AppInfo]
 */
class MoreAppsRecyclerViewAdapter(
        private val values: ArrayList<AppInfo>,
        private val listFragmentInteractionListener: MoreAppsFragment.OnListFragmentInteractionListener)
    : RecyclerView.Adapter<MoreAppsRecyclerViewAdapter.ViewHolder>() {

    /**
     * Assigned on every onCreateViewHolder call. Reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mContext: Context;
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_more_apps, parent, false)
        mContext = parent.context;
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position]
        // Context.getDrawable(int) exists only from API 21, so on older devices this method sets
        // no icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.imgAppIconView.setImageDrawable(mContext.getDrawable(item.appIconResId))
        }
        holder.tvAppNameView.setText(item.appName)
        holder.tvAppDescriptionView.setText(item.appDescription)

        with(holder.itemView) {
            // The listener captures the item for this position, and rebinding a recycled row
            // replaces the listener, so a tap reports the AppInfo the row currently shows.
            setOnClickListener {
                listFragmentInteractionListener.onListFragmentInteraction(item)
            }
        }
    }

    override fun getItemCount(): Int = values.size

    /**
     * Finds the three child views once per inflated row, so binding does not search the view
     * hierarchy again.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgAppIconView: ImageView = view.findViewById(R.id.img_app_icon)
        val tvAppNameView: TextView = view.findViewById(R.id.tv_app_name)
        val tvAppDescriptionView: TextView = view.findViewById(R.id.tv_app_description)

    }
}
