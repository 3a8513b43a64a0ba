// Stand-in for SciChart (a commercial chart library, not served): an axis' auto-range mode.
package com.scichart.charting.visuals.axes

/** Always: the axis spans the data's min/max. Never: it keeps its visible range. */
enum class AutoRange { Always, Never }
