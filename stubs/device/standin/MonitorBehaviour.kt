// Stand-in (not the product): the stand-in drive's text objects and event-record clearing (Monitor, Events, Device info).
package standin

/**
 * The model (0x907C, 3 words) and the supply voltage (0x907A, 5 words) are texts a drive keeps as
 * objects whose addresses lie inside the serial number (0x907B, 10 words, connect.txt): a read that
 * starts at such an object's address and asks for its words gets its text; other reads get the
 * registers. Writing 1 to 0x903F clears the ten event records (their fault codes become 0).
 */
fun Drive.monitor() {
    val texts = mapOf(0x907C to "TD4711", 0x907A to "380 - 480 ")
        .mapValues { (_, text) -> text.chunked(2).map { (it[0].code shl 8) or it[1].code } }
    for (address in texts.flatMap { (start, words) -> start until start + words.size }.toSet()) onRead(address) {
        val frame = frames.last()
        val from = (frame[2].toInt() and 0xFF shl 8) or (frame[3].toInt() and 0xFF)
        val size = (frame[4].toInt() and 0xFF shl 8) or (frame[5].toInt() and 0xFF)
        texts[from]?.takeIf { it.size == size && address - from in it.indices }?.get(address - from) ?: registers[address] ?: 0
    }
    onWrite(0x903F) { if (it == 1) for (record in (0x0611..0x0616) + (0x9042..0x9045)) this[record] = 0 }
}
