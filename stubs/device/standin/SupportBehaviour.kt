// Stand-in (not the product): the stand-in drive's device data where the datalogger's scope buffer lies too (Support).
package standin

import java.io.File

/**
 * The device data (0x9090, 10 words, files.txt) lies inside the scope buffer that [datalogger]
 * puts there (0x9083 to 0x90FF): a read that starts at 0x9090 and asks for 10 words gets the
 * device data; other reads get the registers. Call it after [datalogger].
 */
fun Drive.support() {
    val files = Drive.load(File("stubs/data/registers"))
    for (address in 0x9090 until 0x909A) onRead(address) {
        val frame = frames.last()
        val from = (frame[2].toInt() and 0xFF shl 8) or (frame[3].toInt() and 0xFF)
        val size = (frame[4].toInt() and 0xFF shl 8) or (frame[5].toInt() and 0xFF)
        (if (from == 0x9090 && size == 10) files[address] else registers[address]) ?: 0
    }
}
