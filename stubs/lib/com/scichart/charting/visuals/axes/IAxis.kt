// Stand-in for SciChart (a commercial chart library, not served): an axis as the surface keeps it.
package com.scichart.charting.visuals.axes

import com.scichart.data.model.DoubleRange

interface IAxis {
    var axisId: String?
    var axisTitle: String?
    var autoRange: AutoRange
    val visibleRange: DoubleRange
    var visibleRangeLimit: DoubleRange?
    var textColor: Int
    var axisAlignment: AxisAlignment
}
