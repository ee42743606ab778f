/*
 * Binds a list of CustomMilkDetailEntity records to rows that show the received date and the milk
 * quantity with its time label, and passes taps on a row's edit icon to the listener. The adapter
 * holds the mutable list the caller passes in. addValues replaces its contents and reports whether
 * it is empty through updateUI, appendValues extends it, and clearValues empties it. Each of these
 * ends with notifyDataSetChanged so the RecyclerView redraws every row.
 */
package com.meltarel.milkmanapp.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.db.POJOs.CustomMilkDetailEntity
import com.meltarel.milkmanapp.listeners.OnListFragmentInteractionListener
import com.meltarel.milkmanapp.util.Utils

class MilkDetailRecyclerViewAdapter(
    private var listener : OnListFragmentInteractionListener<CustomMilkDetailEntity>,
    private val values: ArrayList<CustomMilkDetailEntity>
) : RecyclerView.Adapter<MilkDetailRecyclerViewAdapter.ViewHolder>() {




    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_milk_detail_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values.get(position)
        holder.tvDateView.text = Utils.convertDateToUserViewStr(item.receivedDate)
        // Example: a quantity that prints as 2.5 with the label Morning shows as "2.5  (Morning)",
        // with two spaces before the bracket.
        holder.tvTotalMilkQtyView.text = item.milkQty.toString() + "  (" + item.milkTimeLabel + ")"
        holder.imgEditView.setOnClickListener {
            listener.onListFragmentInteraction(item)
        }

    }

    fun addValues(milkDetailArrayList: ArrayList<CustomMilkDetailEntity>) {
        this.values.clear()
        this.values.addAll(milkDetailArrayList)

        // updateUI receives 0 for an empty result and 1 otherwise. appendValues and clearValues
        // never call it.
        if(this.values.isEmpty()) {
            listener.updateUI(0)
        }else{
            listener.updateUI(1)
        }
        notifyDataSetChanged()
    }

    fun appendValues(milkDetailArrayList: ArrayList<CustomMilkDetailEntity>) {

        this.values.addAll(milkDetailArrayList)

        notifyDataSetChanged()
    }

    fun clearValues() {
        this.values.clear()
        notifyDataSetChanged()
    }


    override fun getItemCount(): Int = values.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDateView : TextView = view.findViewById(R.id.tv_date)
        val tvTotalMilkQtyView : TextView = view.findViewById(R.id.tv_total_milk_qty)
        val imgEditView: ImageView = view.findViewById(R.id.img_edit)
    }
}
