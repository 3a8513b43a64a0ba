// Stand-in for SciChart (a commercial chart library, not served): a group of chart modifiers.
package com.scichart.charting.modifiers

class ModifierGroup(vararg childModifiers: ChartModifierBase) : ChartModifierBase() {
    val childModifiers = mutableListOf(*childModifiers)
    var motionEventsGroup: String? = null
}
