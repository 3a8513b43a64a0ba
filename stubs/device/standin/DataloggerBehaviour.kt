// Stand-in (not the product): the stand-in drive's datalogger texts, scope buffer and user role key.
package standin

import kotlin.math.sin

/**
 * The two trigger sources' names (0x907D, 0x907E) and the four channels' names (0x907F to 0x9082)
 * are 8-word texts at consecutive addresses: a read that starts at such a text's address and asks
 * for 8 words gets that text; other reads get the registers. The scope buffer (2000 words from
 * 0x9083 to 0x90FF, then 0xNN00 to 0xNN7C for NN 0x91 to 0x9F) holds 500 samples of the four
 * channels, interleaved: a start to 50.00 Hz, its current, the DC bus dipping, the motor voltage.
 * Writing a user role key to 0x9040 sets the role the drive reports at 0x9038 (unknown key: 0).
 */
fun Drive.datalogger() {
    val texts = listOf("Output Frequency", "Motor Current", "Output Frequency", "Motor Current", "DC Voltage", "Motor Voltage")
        .mapIndexed { i, text -> 0x907D + i to text.padEnd(16).chunked(2).map { (it[0].code shl 8) or it[1].code } }.toMap()
    val scope = (0 until 2000).map { if (it < 125) 0x9083 + it else 0x9100 + (it - 125) / 125 * 0x100 + (it - 125) % 125 }
    val samples = HashMap<Int, Int>()
    for (row in 0 until 500) {
        val ripple = sin(row / 5.0)
        listOf(minOf(row * 25, 5000), (if (row < 200) 1200 else 800) + (50 * ripple).toInt(),
            (if (row < 200) 5300 else 5400) + (20 * ripple).toInt(), minOf(row * 19, 3800))
            .forEachIndexed { channel, value -> samples[scope[row * 4 + channel]] = value }
    }
    // The texts' words and the buffer's first ones lie inside the serial number (0x907B, 10 words):
    // a read that starts at the serial gets the registers there.
    samples.filterKeys { it > 0x9089 }.forEach { (address, value) -> this[address] = value }
    for (address in 0x907D until 0x9082 + 8) onRead(address) {
        val frame = frames.last()
        val from = (frame[2].toInt() and 0xFF shl 8) or (frame[3].toInt() and 0xFF)
        val size = (frame[4].toInt() and 0xFF shl 8) or (frame[5].toInt() and 0xFF)
        texts[from]?.takeIf { size == 8 }?.get(address - from) ?: samples[address]?.takeIf { from >= 0x9083 } ?: registers[address] ?: 0
    }
    onWrite(0x9040) { key -> this[0x9038] = mapOf(88 to 2, 597 to 3, 7497 to 4, 7 to 1, 61913 to 99)[key] ?: 0 }
}
