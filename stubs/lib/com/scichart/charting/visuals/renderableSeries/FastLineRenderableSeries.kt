// Stand-in for SciChart (a commercial chart library, not served): a line series the surface draws.
package com.scichart.charting.visuals.renderableSeries

import android.graphics.Color
import com.scichart.charting.model.dataSeries.XyDataSeries

class FastLineRenderableSeries {
    var dataSeries: XyDataSeries<*, *>? = null
    var yAxisId: String? = null
    var strokeColor = Color.BLACK
    /** In dp, as SciChart takes it. */
    var strokeThickness = 1f
    var antiAliasing = true
}
