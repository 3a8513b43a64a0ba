// Stand-in for SciChart (a commercial chart library, not served): x/y points a line series draws.
package com.scichart.charting.model.dataSeries

/** Appends may come from another thread than the one drawing, so access is synchronized. */
class XyDataSeries<X : Comparable<X>, Y : Comparable<Y>> {
    var acceptsUnsortedData = false
    private val xValues = ArrayList<X>()
    private val yValues = ArrayList<Y>()

    @Synchronized
    fun append(x: X, y: Y) {
        xValues.add(x)
        yValues.add(y)
    }

    @Synchronized
    fun clear() {
        xValues.clear()
        yValues.clear()
    }

    /** A copy of the points as doubles, in the order appended, for the surface to draw. */
    @Synchronized
    fun points(): List<Pair<Double, Double>> =
        xValues.indices.map { (xValues[it] as Number).toDouble() to (yValues[it] as Number).toDouble() }
}
