// Stand-in for SciChart (a commercial chart library, not served): the fluent builders of axes, modifiers, data and line series.
package com.scichart.extensions.builders

import android.content.Context
import com.scichart.charting.ClipMode
import com.scichart.charting.model.dataSeries.XyDataSeries
import com.scichart.charting.modifiers.AxisDragModifierBase
import com.scichart.charting.modifiers.ChartModifierBase
import com.scichart.charting.modifiers.ModifierGroup
import com.scichart.charting.modifiers.PinchZoomModifier
import com.scichart.charting.modifiers.ZoomExtentsModifier
import com.scichart.charting.modifiers.ZoomPanModifier
import com.scichart.charting.visuals.axes.AutoRange
import com.scichart.charting.visuals.axes.AxisAlignment
import com.scichart.charting.visuals.axes.IAxis
import com.scichart.charting.visuals.axes.NumericAxis
import com.scichart.charting.visuals.renderableSeries.FastLineRenderableSeries
import com.scichart.data.model.DoubleRange

class SciChartBuilder private constructor() {

    fun newNumericAxis() = NumericAxisBuilder()

    fun newModifierGroup() = ModifierGroupBuilder()

    /**
     * The xType and yType arguments are ignored in this stub, while SciChart passes them on to
     * type the data series it creates.
     */
    @Suppress("UNUSED_PARAMETER")
    fun <X : Comparable<X>, Y : Comparable<Y>> newXyDataSeries(xType: Class<X>, yType: Class<Y>) =
        XyDataSeriesBuilder<X, Y>()

    fun newLineSeries() = FastLineRenderableSeriesBuilder()

    companion object {
        private var shared: SciChartBuilder? = null

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun init(context: Context?) {
            shared = SciChartBuilder()
        }

        @JvmStatic
        fun instance(): SciChartBuilder = shared ?: throw IllegalStateException("SciChartBuilder.init was not called")
    }
}

class NumericAxisBuilder internal constructor() {
    private val axis = NumericAxis()

    fun withAxisTitle(axisTitle: String) = apply { axis.axisTitle = axisTitle }
    fun withAutoRangeMode(autoRange: AutoRange) = apply { axis.autoRange = autoRange }
    fun withVisibleRange(min: Double, max: Double) = apply { axis.visibleRange.setMinMaxDouble(min, max) }
    fun withVisibleRangeLimit(min: Double, max: Double) = apply { axis.visibleRangeLimit = DoubleRange(min, max) }
    fun withAxisId(axisId: String) = apply { axis.axisId = axisId }
    fun withTextColor(textColor: Int) = apply { axis.textColor = textColor }
    fun withAxisAlignment(axisAlignment: AxisAlignment) = apply { axis.axisAlignment = axisAlignment }
    fun build(): IAxis = axis
}

class ModifierGroupBuilder internal constructor() {
    private val group = ModifierGroup()

    fun withMotionEventsGroup(motionEventsGroup: String) = apply { group.motionEventsGroup = motionEventsGroup }
    fun withReceiveHandledEvents(receiveHandledEvents: Boolean) = apply { group.receiveHandledEvents = receiveHandledEvents }
    fun withPinchZoomModifier() = ChildModifierBuilder(this, PinchZoomModifier())
    fun withZoomPanModifier() = ChildModifierBuilder(this, ZoomPanModifier())
    fun withZoomExtentsModifier() = ChildModifierBuilder(this, ZoomExtentsModifier())
    /**
     * This stub adds a plain AxisDragModifierBase here and in withYAxisDragModifier alike, whereas
     * SciChart adds an XAxisDragModifier here and a YAxisDragModifier there.
     */
    fun withXAxisDragModifier() = AxisDragModifierBuilder(this)
    fun withYAxisDragModifier() = AxisDragModifierBuilder(this)
    fun build(): ModifierGroup = group

    internal fun add(modifier: ChartModifierBase) = apply { group.childModifiers.add(modifier) }
}

/** Builds one modifier of a group; build() adds it and returns to the group. */
class ChildModifierBuilder internal constructor(
    private val group: ModifierGroupBuilder,
    private val modifier: ChartModifierBase
) {
    fun withReceiveHandledEvents(receiveHandledEvents: Boolean) = apply { modifier.receiveHandledEvents = receiveHandledEvents }
    fun build(): ModifierGroupBuilder = group.add(modifier)
}

class AxisDragModifierBuilder internal constructor(private val group: ModifierGroupBuilder) {
    private val modifier = AxisDragModifierBase()

    fun withReceiveHandledEvents(receiveHandledEvents: Boolean) = apply { modifier.receiveHandledEvents = receiveHandledEvents }
    fun withDragMode(dragMode: AxisDragModifierBase.AxisDragMode) = apply { modifier.dragMode = dragMode }
    fun withClipModeX(clipModeX: ClipMode) = apply { modifier.clipModeX = clipModeX }
    fun build(): ModifierGroupBuilder = group.add(modifier)
}

class XyDataSeriesBuilder<X : Comparable<X>, Y : Comparable<Y>> internal constructor() {
    private val series = XyDataSeries<X, Y>()

    fun withAcceptsUnsortedData() = apply { series.acceptsUnsortedData = true }
    fun build(): XyDataSeries<X, Y> = series
}

class FastLineRenderableSeriesBuilder internal constructor() {
    private val series = FastLineRenderableSeries()

    fun withDataSeries(dataSeries: XyDataSeries<*, *>) = apply { series.dataSeries = dataSeries }
    fun withYAxisId(yAxisId: String) = apply { series.yAxisId = yAxisId }
    fun withStrokeStyle(color: Int, thickness: Float, antiAliasing: Boolean) = apply {
        series.strokeColor = color
        series.strokeThickness = thickness
        series.antiAliasing = antiAliasing
    }
    fun build(): FastLineRenderableSeries = series
}
