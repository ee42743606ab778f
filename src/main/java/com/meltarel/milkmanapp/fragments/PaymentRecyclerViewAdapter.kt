/*
 * Binds PaymentEntity records to rows that show the transaction date and cash amount. Taps on a
 * row's edit icon are reported to the listener with the row position and the entity. The adapter
 * shares the caller's list. addValues replaces its contents and notifies the listener, clearValues
 * empties it, and both refresh the whole view.
 */
package com.meltarel.milkmanapp.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.db.Entities.PaymentEntity
import com.meltarel.milkmanapp.listeners.OnListFragmentInteractionListener
import com.meltarel.milkmanapp.util.Utils

class PaymentRecyclerViewAdapter(
    private val listener: OnListFragmentInteractionListener<PaymentEntity>,
    private val values: ArrayList<PaymentEntity>
) : RecyclerView.Adapter<PaymentRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_payment_detail_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values.get(position)
        holder.tvDateView.text = Utils.convertDateToUserViewStr(item.transactionDate)
        // cash is shown with its default toString, with no currency formatting.
        holder.tvCashView.text = item.cash.toString()
        holder.imgEditView.setOnClickListener {
            listener.onListFragmentInteraction(position, item)
        }
    }

    fun addValues(payments: ArrayList<PaymentEntity>) {
        this.values.clear()
        this.values.addAll(payments)
        // On an empty result the listener's onListFragmentInteraction receives a newly constructed
        // PaymentEntity. A non-empty result calls loadNextPage instead.
        if(this.values.isEmpty()) {
            listener.onListFragmentInteraction(PaymentEntity())
        }else{
            listener.loadNextPage()
        }

        // Runs after the listener callbacks, so the RecyclerView redraws from the new contents.
        notifyDataSetChanged()
    }

    fun clearValues() {
        this.values.clear()
        notifyDataSetChanged()
    }


    override fun getItemCount(): Int = values.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDateView : TextView = view.findViewById(R.id.tv_date)
        val tvCashView : TextView = view.findViewById(R.id.tv_cash)
        val imgEditView: ImageView = view.findViewById(R.id.img_edit)
    }
}
