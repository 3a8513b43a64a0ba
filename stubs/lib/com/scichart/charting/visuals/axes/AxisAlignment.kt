// Stand-in for SciChart (a commercial chart library, not served): the side a y axis sits on.
package com.scichart.charting.visuals.axes

enum class AxisAlignment { Left, Right }
