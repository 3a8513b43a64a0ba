// Stand-in (not the product): the stand-in drive's group and parameter descriptors (Parameters).
package standin

import java.io.File

/**
 * A drive answers a read of a group descriptor (0x31GG, 10 words) or a parameter descriptor
 * (0xGGPP, 15 words) with that descriptor, though the next group's or parameter's address lies
 * inside it. Each line of params.txt with more than one value is such a descriptor: a read that
 * starts where the line starts and asks for as many words as it holds gets the line's words (word
 * 0, a parameter's value, from its register, so a written value is read back); other reads of
 * those addresses get the registers.
 */
fun Drive.params() {
    val blocks = File("stubs/data/registers/params.txt").readLines().map { Drive().apply { load(it) }.registers }
        .filter { it.size > 1 }.associate { regs -> regs.keys.minOf { it } to regs.keys.sorted().map { regs[it]!! } }
    for (address in blocks.flatMap { (start, words) -> start until start + words.size }.toSet()) onRead(address) {
        val frame = frames.last()
        val from = (frame[2].toInt() and 0xFF shl 8) or (frame[3].toInt() and 0xFF)
        val size = (frame[4].toInt() and 0xFF shl 8) or (frame[5].toInt() and 0xFF)
        blocks[from]?.takeIf { it.size == size && address > from }?.get(address - from) ?: registers[address] ?: 0
    }
}
