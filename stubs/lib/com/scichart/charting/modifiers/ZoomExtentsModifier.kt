// Stand-in for SciChart (a commercial chart library, not served): the zoom-extents modifier (kept, does nothing).
package com.scichart.charting.modifiers

class ZoomExtentsModifier : ChartModifierBase()
