// Stand-in for SciChart (a commercial chart library, not served): an x or y axis drag modifier (kept, does nothing).
package com.scichart.charting.modifiers

import com.scichart.charting.ClipMode

class AxisDragModifierBase : ChartModifierBase() {
    var dragMode = AxisDragMode.Scale
    var clipModeX = ClipMode.None

    enum class AxisDragMode { Scale, Pan }
}
