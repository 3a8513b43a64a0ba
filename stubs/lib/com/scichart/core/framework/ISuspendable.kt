// Stand-in for SciChart (a commercial chart library, not served): something whose redraws can be held back.
package com.scichart.core.framework

interface ISuspendable {
    fun suspendUpdates()

    fun resumeUpdates()
}
