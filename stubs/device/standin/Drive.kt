// Stand-in (not the product): the TD drive behind the stand-in dongle, answering Modbus-RTU frames from a register map.
package standin

import java.io.File

/**
 * The drive's registers (16-bit values by address, loaded from the files stubs/data/registers/<area>.txt) and its
 * answers: function 3 reads registers, 6 writes one (echo; the value is kept), 43 gives the QIP
 * code; an address it doesn't hold gets an exception reply (function | 0x80, code 2). Frames with a
 * wrong CRC get no answer, as on the bus.
 */
class Drive {
    val registers = HashMap<Int, Int>()
    /** Every frame written to the drive, in order. */
    val frames = ArrayList<ByteArray>()
    var qip = StandIn.QIP
    var firmware = StandIn.FIRMWARE
    private val readers = HashMap<Int, () -> Int>()
    private val writeHooks = HashMap<Int, (Int) -> Unit>()

    /** The value a read of [address] gives: a value provider's, else the register's, else null. */
    operator fun get(address: Int): Int? = readers[address]?.invoke() ?: registers[address]

    operator fun set(address: Int, value: Int) {
        registers[address] = value and 0xFFFF
    }

    /** Reads of [address] give what [provider] returns at that moment (the register needs no entry). */
    fun onRead(address: Int, provider: () -> Int) {
        readers[address] = provider
    }

    /** Runs [hook] with the value after a write of [address] is kept (the register needs no entry). */
    fun onWrite(address: Int, hook: (Int) -> Unit) {
        writeHooks[address] = hook
    }

    /** Loads the register file format: `0xADDR value value ...`, values fill consecutive registers. */
    fun load(text: String) {
        for (line in text.lines()) {
            val tokens = Regex("\"[^\"]*\"|#.*|[^\\s#]+").findAll(line).map { it.value }
                .takeWhile { !it.startsWith("#") }.toList()
            if (tokens.isEmpty()) continue
            var address = number(tokens[0])
            for (token in tokens.drop(1)) {
                if (token.startsWith("\"")) {
                    val chars = token.trim('"').toByteArray(Charsets.US_ASCII)
                    for (i in chars.indices step 2)
                        this[address++] = (chars[i].toInt() and 0xFF shl 8) or (chars.getOrElse(i + 1) { 0 }.toInt() and 0xFF)
                } else this[address++] = number(token)
            }
        }
    }

    private fun number(token: String) =
        if (token.startsWith("0x", ignoreCase = true)) token.substring(2).toInt(16) else token.toInt()

    /** The reply to one request frame, or null when the drive stays silent. */
    fun answer(frame: ByteArray): ByteArray? {
        frames.add(frame)
        if (frame.size < 5 || !crc(frame.copyOf(frame.size - 2)).contentEquals(frame.copyOfRange(frame.size - 2, frame.size))) return null
        // Any unit address is answered and echoed in the reply; a Modbus-RTU slave answers only
        // frames for its own address and stays silent on broadcasts.
        val function = frame[1].toInt() and 0xFF
        val address = word(frame, 2)
        return when (function) {
            3 -> {
                // Any register count is served, 0 and counts above 125 included; for those counts
                // a Modbus device answers with exception 3.
                val values = (address until address + word(frame, 4)).map { this[it] ?: return exception(frame, 2) }
                reply(frame, byteArrayOf((values.size * 2).toByte()) + values.flatMap { listOf((it shr 8).toByte(), it.toByte()) })
            }
            6 -> {
                if (address !in registers && address !in writeHooks && address !in readers) return exception(frame, 2)
                this[address] = word(frame, 4)
                writeHooks[address]?.invoke(word(frame, 4))
                frame.copyOf()
            }
            // The identification text "<name> QIP<code>;<firmware>;" in 45 bytes: a 50-byte reply.
            43 -> reply(frame, byteArrayOf(45) + "TDVFD QIP$qip;$firmware;".toByteArray().copyOf(45))
            else -> exception(frame, 1)
        }
    }

    private fun word(frame: ByteArray, at: Int) = (frame[at].toInt() and 0xFF shl 8) or (frame[at + 1].toInt() and 0xFF)

    private fun reply(request: ByteArray, body: ByteArray): ByteArray {
        val head = byteArrayOf(request[0], request[1]) + body
        return head + crc(head)
    }

    private fun exception(request: ByteArray, code: Int): ByteArray {
        val head = byteArrayOf(request[0], (request[1].toInt() or 0x80).toByte(), code.toByte())
        return head + crc(head)
    }

    companion object {
        /** A drive holding the registers of every file in [dir]. */
        fun load(dir: File) = Drive().apply { dir.listFiles { f -> f.name.endsWith(".txt") }?.sorted()?.forEach { load(it.readText()) } }

        /** CRC-16/Modbus, low byte first, as the app computes it. */
        fun crc(bytes: ByteArray): ByteArray {
            var crc = 0xFFFF
            for (b in bytes) {
                crc = crc xor (b.toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
            }
            return byteArrayOf(crc.toByte(), (crc shr 8).toByte())
        }
    }
}
