/*
 * Binds PurchaseDetail records to rows that show the sort order number, name, milk quantity and
 * city or village. Row clicks are reported to the PurchaseFragment listener with the record and
 * its position. The values list passed in is changed in place by addValues, appendValues and
 * clearValues, so the caller's list changes with it. addValues and appendValues also refresh the
 * whole view and report the new count through updateUI.
 */
package com.meltarel.milkmanapp.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.db.POJOs.PurchaseDetail

/**
 * [RecyclerView.Adapter] that can display a [PurchaseDetail].
 */
class PurchaseRecyclerViewAdapter(
        private val values: ArrayList<PurchaseDetail>,
        private val listener: PurchaseFragment.OnListFragmentInteractionListener,
        private val milkTime: Int
        ) : RecyclerView.Adapter<PurchaseRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_purchase_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val purchaseDetail = values[position]
        holder.tvPersonSortOrderView.text = purchaseDetail.personSortOrderNo.toString()
        holder.tvNameView.text = purchaseDetail.personName
        holder.tvMilkQtyView.text = purchaseDetail.milkQty.toString()
        holder.tvCityOrVillageView.text = purchaseDetail.cityOrVillage

        // position is fixed when the row is bound, and the listener receives that index together
        // with the record.
        holder.itemView.setOnClickListener {
            listener.onListFragmentInteraction(purchaseDetail, position)
        }
    }

    /**
     * Replaces the contents, so the count reported is the size of the new batch.
     */
    fun addValues(purchaseDetails: ArrayList<PurchaseDetail>){
        values.clear()
        values.addAll(purchaseDetails)
        notifyDataSetChanged()
        listener.updateUI(values.size)
    }

    /**
     * Clears without notifying the RecyclerView or calling updateUI; a later addValues or
     * appendValues call does both.
     */
    fun clearValues(){
        values.clear()
    }

    fun appendValues(purchaseDetails: ArrayList<PurchaseDetail>){
        values.addAll(purchaseDetails)
        notifyDataSetChanged()
        listener.updateUI(values.size)
    }

    override fun getItemCount(): Int = values.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvPersonSortOrderView: TextView = view.findViewById(R.id.tv_person_sort_order_no)
        val tvNameView: TextView = view.findViewById(R.id.tv_name)
        val tvMilkQtyView: TextView = view.findViewById(R.id.tv_milk_qty)
        val tvCityOrVillageView: TextView = view.findViewById(R.id.tv_city_or_village)
    }
}
