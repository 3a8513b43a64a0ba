/*
 * Reports an item moved from one position to another, returning a Boolean.
 */
package com.renbevik.tddrivetool.interfaces

interface ItemTouchHelperAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int) : Boolean
}
