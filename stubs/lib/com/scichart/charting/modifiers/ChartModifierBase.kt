// Stand-in for SciChart (a commercial chart library, not served): the base of the chart modifiers the surface keeps.
package com.scichart.charting.modifiers

abstract class ChartModifierBase {
    var receiveHandledEvents = false
}
