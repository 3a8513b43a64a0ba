/*
 * Only the height spec is replaced before measuring, and the width spec passes through unchanged.
 * Int.MAX_VALUE shr 2 is 536870911, which fits below the two mode bits a MeasureSpec keeps at the
 * top, so the AT_MOST bound survives packing.
 */
package com.renbevik.tddrivetool.adapters

import android.content.Context
import android.widget.ExpandableListView

/**
 * An ExpandableListView used as the child row of another expandable list. A list inside a list
 * would get only one row's height and scroll by itself; measuring it with an unbounded height
 * makes it as tall as all its rows, so the outer list scrolls the whole content.
 */
class SecondLevelExpandableListView(context: Context) : ExpandableListView(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The largest size a MeasureSpec can carry, as an upper bound: the list takes the height
        // of all its visible rows.
        val fullHeightSpec = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, fullHeightSpec)
    }
}
