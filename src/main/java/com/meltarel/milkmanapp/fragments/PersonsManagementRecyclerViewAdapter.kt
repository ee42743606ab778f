/*
 * Shows a list of persons in a RecyclerView, each row with its sort order number, name, combined
 * morning and evening quantity and city or village, plus two buttons that open the milk detail and
 * payment detail screens. All methods read and change the same mValues list in place, and each
 * change is followed by a notify call so the rows match the list. Rows can be reordered by
 * dragging through either the onItemMove callback or simpleItemTouchCallback. After a move, or
 * when a drag ends, the fragment is told to hide its search container and show its options
 * container.
 */
package com.meltarel.milkmanapp.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.adapters.ItemTouchHelperAdapter
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.listeners.OnListFragmentInteractionListener
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils
import java.util.Collections

/**
 * The caller's list object is kept and changed directly, so the caller sees every edit; when
 * baseActivity or personsManagementFragment is null, navigation or container updates are skipped.
 */
class PersonsManagementRecyclerViewAdapter(
    val mValues: ArrayList<PersonEntity>,
    private val listener: OnListFragmentInteractionListener<PersonEntity>,
    private val baseActivity: BaseActivity?,
    private val personsManagementFragment: PersonsManagementFragment?)
    : RecyclerView.Adapter<PersonsManagementRecyclerViewAdapter.ViewHolder>(), ItemTouchHelperAdapter {

    private val TAG = "PersonsManagementRecyclerViewAdapter"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_persons_management_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.tvSortOrderNoView.text = item.sortOrderNo.toString()
        holder.tvNameView.text = item.name
        holder.tvMilkQtyView.text = (item.morningQty + item.eveningQty).toString()
        holder.tvCityOrVillageView.text = item.cityOrVillage

        // The row's position is read at the tap: a reorder moves rows without binding them again.
        holder.itemView.setOnClickListener {
            listener.onListFragmentInteraction(holder.bindingAdapterPosition, item)
        }

        holder.btnMilkDetailView.setOnClickListener {
            Utils.d(TAG,">>>>>> btnMilkDetailView")
            val bundle = Bundle()
            bundle.putParcelable(Constants.KEY_PERSON, item)
            // The whole list and the row's current position go along with the person, so the next
            // screen can find this person within the list.
            bundle.putParcelableArrayList(Constants.KEY_PERSONS_LIST, mValues)
            bundle.putInt(Constants.KEY_ITEM_POSITION, holder.bindingAdapterPosition)
            baseActivity?.mNavController?.navigate(R.id.milkDetailFragment, bundle)
        }

        holder.btnPaymentDetailView.setOnClickListener {
            Utils.d(TAG,">>>>>> btnPaymentDetailView")
            val bundle = Bundle()
            bundle.putParcelable(Constants.KEY_PERSON, item)
            bundle.putParcelableArrayList(Constants.KEY_PERSONS_LIST, mValues)
            bundle.putInt(Constants.KEY_ITEM_POSITION, holder.bindingAdapterPosition)
            baseActivity?.mNavController?.navigate(R.id.paymentDetailFragment, bundle)
        }
    }

    /**
     * Replaces the contents instead of the list object, so other holders of mValues keep seeing
     * the current data; every row is redrawn.
     */
    fun addValues(persons: ArrayList<PersonEntity>) {
        mValues.clear()
        mValues.addAll(persons)
        notifyDataSetChanged()
    }

    /**
     * New persons go after the existing ones, and every row is redrawn.
     */
    fun appendValues(persons: ArrayList<PersonEntity>) {
        mValues.addAll(persons)
        notifyDataSetChanged()
    }

    /**
     * An index outside the list throws, which is caught and sent to Crashlytics with the list
     * size; the list then stays as it was.
     */
    fun updateValue(itemIndex: Int, person: PersonEntity) {
        try{
            mValues[itemIndex] = person

            notifyItemChanged(itemIndex)
        }catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().setCustomKey("totalListItems", mValues.size)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Swaps neighbours one step at a time so the rows in between shift by one. For example, moving
     * 1 to 4 swaps (1,2), (2,3) and (3,4), and moving 4 to 1 swaps (4,3), (3,2) and (2,1). When
     * both positions are equal, no swap happens but notifyItemMoved still runs.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        Log.d(TAG, ">>>>>>> onItemMove ")
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(mValues, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(mValues, i, i - 1)
            }
        }
        notifyItemMoved(fromPosition, toPosition)
        personsManagementFragment?.hideSearchContainer()
        personsManagementFragment?.showOptionsContainer()
    }

    /**
     * The position must be inside the list, or removeAt throws.
     */
    override fun onItemDismiss(position: Int) {
        mValues.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Dragging is allowed up and swiping down, but onSwiped only logs, so a swipe removes nothing
     * from the list.
     */
    val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
        object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP, ItemTouchHelper.DOWN) {
            override fun onMove(
                recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder): Boolean {
                Utils.d(TAG, ">>>>> onMove")

                // This path gets the same result as the swap loop in onItemMove by removing the
                // item and inserting it at the target.
                val draggingItemPosition = viewHolder.adapterPosition

                val adapter = recyclerView.adapter
                val to = target.adapterPosition

                // Moves the item to the target's slot and shifts the rows in between, as
                // notifyItemMoved shows it, however far the target is.
                mValues.add(to, mValues.removeAt(draggingItemPosition))
                adapter?.notifyItemMoved(draggingItemPosition, to)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                Utils.d(TAG, ">>>>> onSwiped")
            }

            // cleaning this view when the user has finished interaction
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                // Runs once the user lets go of the row, after any number of onMove calls, so the
                // containers are switched back at the end of the drag.
                super.clearView(recyclerView, viewHolder)
                Utils.d(TAG, ">>>>> clearView")
                personsManagementFragment?.hideSearchContainer()
                personsManagementFragment?.showOptionsContainer()
            }
        }

    /**
     * Looks up the row's views once, when it is created, so each bind only sets text and
     * listeners.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvSortOrderNoView: TextView = view.findViewById(R.id.tv_sort_order_no)
        val tvNameView: TextView = view.findViewById(R.id.tv_name)
        val tvMilkQtyView: TextView = view.findViewById(R.id.tv_milk_qty)
        val tvCityOrVillageView: TextView = view.findViewById(R.id.tv_city_or_village)
        val btnMilkDetailView: TextView = view.findViewById(R.id.btn_milk_detail)
        val btnPaymentDetailView: TextView = view.findViewById(R.id.btn_payment_detail)
    }
}
