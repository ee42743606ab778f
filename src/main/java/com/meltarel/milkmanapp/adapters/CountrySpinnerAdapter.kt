/*
 * Adapts a list of Country objects for a spinner, showing each one as "(dialCode) name" both in
 * the closed spinner and in its drop-down rows. Both view methods inflate spinner_item only when
 * no recycled view is given. They then cast the view to TextView, so that layout's root must be a
 * TextView or the cast throws. Rows are looked up by position in mCountryCodes, which holds the
 * same list object passed to the constructor.
 */
package com.meltarel.milkmanapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.models.Country

class CountrySpinnerAdapter(
    context: Context,
    resource: Int,
    objects: MutableList<Country>
) :
    ArrayAdapter<Country>(context, resource, objects) {

    lateinit var mContext: Context;
    /**
     * Indexed directly by the spinner's position, so a position outside the list throws.
     */
    lateinit var mCountryCodes: MutableList<Country>;
    init {
        mContext = context;
        mCountryCodes = objects;
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val country = mCountryCodes[position];
        val view: View
        val textView: TextView
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.spinner_item, parent, false)
        } else {
            view = convertView
        }
        textView = view as TextView
        // For example, a dialCode of "+1" and a name of "Canada" give "(+1) Canada".
        textView.text = "(" + country.dialCode + ") " + country.name
        return view
    }

    /**
     * Repeats getView's steps so that the open list's rows show the same text as the selected
     * item.
     */
    override fun getDropDownView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val country = mCountryCodes[position]
        val view: View
        val textView: TextView
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.spinner_item, parent, false)
        } else {
            view = convertView
        }
        textView = view as TextView
        textView.text = "(" + country.dialCode + ") " + country.name
        return view
    }
}
