// Stand-in for SciChart (a commercial chart library, not served): runs a block with redraws held back.
package com.scichart.core.framework

object UpdateSuspender {
    @JvmStatic
    fun using(suspendable: ISuspendable, runnable: Runnable) {
        suspendable.suspendUpdates()
        try {
            runnable.run()
        } finally {
            suspendable.resumeUpdates()
        }
    }
}
