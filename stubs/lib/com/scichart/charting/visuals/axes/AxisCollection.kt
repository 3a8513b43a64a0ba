// Stand-in for SciChart (a commercial chart library, not served): the surface's list of x or y axes.
package com.scichart.charting.visuals.axes

class AxisCollection : ArrayList<IAxis?>() {
    /** The axis with this id; throws when there is none. */
    fun getAxisById(axisId: String): IAxis = first { it?.axisId == axisId }!!
}
