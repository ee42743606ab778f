package com.meltarel.milkmanapp.listeners

/**
 * Callbacks from the list adapters to the fragment that hosts the list.
 */
interface OnListFragmentInteractionListener<T> {

    fun onListFragmentInteraction(item: T)

    fun onListFragmentInteraction(listItemIndex: Int, item: T)

    fun updateUI(totalItems: Int)

    fun loadNextPage()
}
