/*
 * Binds Summary rows to fragment_summary_item views and passes the item of a tapped row to the
 * listener. The list given to the constructor is kept and changed in place, so the caller sees
 * addValues and clear too. Only addValues reports the new count through updateUI.
 */
package com.meltarel.milkmanapp.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.db.POJOs.Summary
import com.meltarel.milkmanapp.listeners.OnListFragmentInteractionListener

class SummaryRecyclerViewAdapter(
    private val values: ArrayList<Summary>,
    private val listener: OnListFragmentInteractionListener<Summary>)
    : RecyclerView.Adapter<SummaryRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // With attachToRoot false, the RecyclerView adds the row itself; parent is passed only so
        // the layout's params apply.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_summary_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position]
        holder.tvNameView.text = item.personName
        holder.tvPersonTypeView.text = item.getPersonTypeLabel(holder.itemView.context)
        holder.tvMilkQtyView.text = item.totalMilkQty.toString()

        // The listener captures the bound item, so a tap reports that Summary rather than a
        // position.
        holder.itemView.setOnClickListener {
            listener.onListFragmentInteraction(item)
        }
    }

    fun addValues(summaries: ArrayList<Summary>) {
        values.clear()
        values.addAll(summaries)
        notifyDataSetChanged()
        listener.updateUI(values.size)
    }

    fun clear() {
        values.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = values.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are found once per inflated row, so rebinding only sets texts.
         */
        val tvNameView: TextView = view.findViewById(R.id.tv_name)
        val tvPersonTypeView: TextView = view.findViewById(R.id.tv_person_type)
        val tvMilkQtyView: TextView = view.findViewById(R.id.tv_milk_qty)
    }
}
