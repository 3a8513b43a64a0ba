// Stand-in (not the product): the stand-in drive's motor autotuning, a command that moves a status register.
package standin

/**
 * A command written to 0x9039 moves the status 0x903A: 1 (static) or 10 (dynamic) from status 0
 * starts a run (status 1 or 10; any other status: 16, cannot execute); after [polls] reads of the
 * status it is 2 (tuning), after as many more [outcome] (3 success, 4 failure). 5 stops a running
 * run (5, interrupted by user); 0 enables it again (0). A test may set the status itself.
 */
fun Drive.autotune(outcome: Int = 3, polls: Int = 3) {
    var reads = 0
    onWrite(0x9039) { command ->
        val status = registers[0x903A] ?: 0
        reads = 0
        when (command) {
            1, 10 -> this[0x903A] = if (status == 0) command else 16
            5 -> if (status in listOf(1, 10, 2)) this[0x903A] = 5
            0 -> this[0x903A] = 0
        }
    }
    onRead(0x903A) {
        val status = registers[0x903A] ?: 0
        if (status in listOf(1, 10, 2) && ++reads > polls) {
            reads = 0
            this[0x903A] = if (status == 2) outcome else 2
        }
        registers[0x903A] ?: 0
    }
}
