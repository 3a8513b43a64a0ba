// Stand-in for SciChart (a commercial chart library, not served): the clip mode the app passes to an axis drag modifier.
package com.scichart.charting

enum class ClipMode { None }
