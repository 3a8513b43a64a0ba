// Stand-in for SciChart (a commercial chart library, not served): the numeric axis that SciChartBuilder.newNumericAxis() builds.
package com.scichart.charting.visuals.axes

import android.graphics.Color
import com.scichart.data.model.DoubleRange

class NumericAxis : IAxis {
    override var axisId: String? = null
    override var axisTitle: String? = null
    override var autoRange = AutoRange.Never
    override val visibleRange = DoubleRange(0.0, 10.0)
    override var visibleRangeLimit: DoubleRange? = null
    override var textColor = Color.GRAY
    override var axisAlignment = AxisAlignment.Left
}
