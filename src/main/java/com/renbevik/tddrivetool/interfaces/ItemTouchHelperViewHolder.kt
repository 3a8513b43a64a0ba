/*
 * Hooks a view holder implements for when its item is selected and cleared.
 */
package com.renbevik.tddrivetool.interfaces

interface ItemTouchHelperViewHolder {
    fun onItemSelected()
    fun onItemClear()
}
