/*
 * Gives every RecyclerView row except the last a bottom inset. For each child it looks up the
 * row's adapter position and, when a later row exists, sets an 8 dp gap converted to pixels.
 */
package com.renbevik.tddrivetool.utils

import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves a fixed gap of VERTICAL_SPACE_DP below every row except the last, so file rows stand
 * apart without a gap under the list.
 */
class VerticalSpacingItemDecoration : RecyclerView.ItemDecoration() {

    companion object {
        private const val VERTICAL_SPACE_DP = 8f
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val itemCount = parent.adapter?.itemCount ?: 0
        // A row being removed has no adapter position; it keeps no gap.
        if (position != RecyclerView.NO_POSITION && position < itemCount - 1) {
            // applyDimension scales dp by screen density, so 8 dp is 16 px at density 2.0. toInt
            // drops any fraction, so 8 dp at density 1.5 gives 12 px.
            outRect.bottom = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                VERTICAL_SPACE_DP,
                view.resources.displayMetrics
            ).toInt()
        }
    }
}
