// Stand-in for SciChart (a commercial chart library, not served): the pinch-zoom modifier (kept, does nothing).
package com.scichart.charting.modifiers

class PinchZoomModifier : ChartModifierBase()
