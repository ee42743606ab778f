/*
 * Shows sale records as rows of a RecyclerView, with the sort number, name, milk quantity and
 * place. The adapter keeps a reference to the caller's list and changes it in place. addValues
 * replaces its contents, appendValues adds to the end and clearValues empties it. After each
 * change the whole list is rebound, and the first two also report the new size through
 * listener.updateUI. A tap on a row passes its position and record to the listener.
 */
package com.meltarel.milkmanapp.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.db.POJOs.SaleDetail
import com.meltarel.milkmanapp.listeners.OnListFragmentInteractionListener

class SalesRecyclerViewAdapter(
    private val values: ArrayList<SaleDetail>,
    private val listener: OnListFragmentInteractionListener<SaleDetail>)
    : RecyclerView.Adapter<SalesRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_sale_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val saleDetail = values[position]
        holder.tvPersonSortOrderNo.text = saleDetail.personSortOrderNo.toString()
        holder.tvNameView.text = saleDetail.personName
        // Float.toString always writes a decimal part, so a quantity of 2 is shown as "2.0".
        holder.tvMilkQtyView.text = saleDetail.milkQty.toString()
        holder.tvCityOrVillageView.text = saleDetail.cityOrVillage

        // The position is fixed when the row is bound. It stays correct because every list change
        // here calls notifyDataSetChanged, which rebinds all rows.
        holder.itemView.setOnClickListener {
            listener.onListFragmentInteraction(position, saleDetail)
        }
    }

    fun addValues(saleDetails: ArrayList<SaleDetail>) {
        // If saleDetails is the same list object as values, clear empties it first, so the adapter
        // ends up with no rows.
        values.clear()
        values.addAll(saleDetails)
        notifyDataSetChanged()
        listener.updateUI(values.size)
    }

    fun clearValues() {
        values.clear()
        // Unlike the other two methods, this one does not call updateUI, so the listener is not
        // told the count has dropped to 0.
        notifyDataSetChanged()
    }

    fun appendValues(saleDetails: ArrayList<SaleDetail>) {
        values.addAll(saleDetails)
        notifyDataSetChanged()
        listener.updateUI(values.size)
    }

    override fun getItemCount(): Int = values.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvPersonSortOrderNo: TextView = view.findViewById(R.id.tv_person_sort_order_no)
        val tvNameView: TextView = view.findViewById(R.id.tv_name)
        val tvMilkQtyView: TextView = view.findViewById(R.id.tv_milk_qty)
        val tvCityOrVillageView: TextView = view.findViewById(R.id.tv_city_or_village)
    }
}
