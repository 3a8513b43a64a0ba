// Stand-in for SciChart (a commercial chart library, not served): an axis' visible range.
package com.scichart.data.model

class DoubleRange(private var minValue: Double, private var maxValue: Double) {
    val min: Double get() = minValue
    val max: Double get() = maxValue

    fun setMin(min: Double) {
        minValue = min
    }

    fun setMinMaxDouble(min: Double, max: Double) {
        minValue = min
        maxValue = max
    }
}
