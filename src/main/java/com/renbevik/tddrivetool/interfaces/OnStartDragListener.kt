/*
 * Callbacks for starting a drag on a view holder and for a long press at a position.
 */
package com.renbevik.tddrivetool.interfaces

import android.view.View
import androidx.recyclerview.widget.RecyclerView

interface OnStartDragListener {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
    fun onItemLongPress(childView: View, position: Int)
}
