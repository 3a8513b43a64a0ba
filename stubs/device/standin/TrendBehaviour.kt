// Stand-in (not the product): the stand-in drive's trend values, which move while they are polled (Trend).
package standin

/**
 * Each read of a trend item gives its register's value (trend.txt) plus the next point of a
 * triangle wave over 20 reads: 0x3000 output frequency ±2.00 Hz (±200), 0x3001 motor current
 * ±1.00 A (±100), in steps of a fifth of that. A plot of either shows movement.
 */
fun Drive.trend() {
    for ((address, amplitude) in mapOf(0x3000 to 200, 0x3001 to 100)) {
        var reads = 0
        onRead(address) {
            val phase = reads++ % 20
            (registers[address] ?: 0) + amplitude * ((if (phase < 10) phase else 20 - phase) - 5) / 5
        }
    }
}
