// Stand-in for SciChart (a commercial chart library, not served): the rollover modifier, kept with its settings; it draws nothing.
package com.scichart.charting.modifiers

import android.graphics.Paint
import android.graphics.PointF
import com.scichart.core.utility.touch.ModifierTouchEventArgs

open class RolloverModifier : ChartModifierBase() {
    var showTooltip = true
    var showAxisLabels = true
    var drawVerticalLine = true
    val verticalLinePaint = Paint()

    /** Leaves the point where the touch put it. */
    protected open fun updateCurrentPoint(currentPoint: PointF, args: ModifierTouchEventArgs) {}

    open fun onTouchDown(args: ModifierTouchEventArgs): Boolean = false

    open fun onTouchMove(args: ModifierTouchEventArgs): Boolean = false

    open fun onTouchUp(args: ModifierTouchEventArgs): Boolean = false
}
