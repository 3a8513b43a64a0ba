// Stand-in for SciChart (a commercial chart library, not served): the zoom-pan modifier (kept, does nothing).
package com.scichart.charting.modifiers

class ZoomPanModifier : ChartModifierBase()
