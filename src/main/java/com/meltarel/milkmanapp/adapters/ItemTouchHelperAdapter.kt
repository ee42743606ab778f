/*
 * Declares callbacks for moving an item from one position to another and for dismissing the item
 * at a position.
 */
package com.meltarel.milkmanapp.adapters

interface ItemTouchHelperAdapter {

    fun onItemMove(fromPosition: Int, toPosition: Int)

    fun onItemDismiss(position: Int)

}
