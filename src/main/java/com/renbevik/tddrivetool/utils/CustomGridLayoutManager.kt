/*
 * Lets a caller freeze a grid's scrolling by changing one flag instead of replacing the layout
 * manager.
 */
package com.renbevik.tddrivetool.utils

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * A vertical grid whose scrolling can be switched off, for example while a card overlay is open.
 */
class CustomGridLayoutManager(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount) {

    /**
     * While false the list does not scroll; drags by ItemTouchHelper still move rows.
     */
    var isScrollEnabled = true

    override fun canScrollVertically(): Boolean {
        // Both must hold: the flag, and the grid's own vertical orientation from
        // GridLayoutManager.
        return isScrollEnabled && super.canScrollVertically()
    }
}
