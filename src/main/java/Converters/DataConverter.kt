/*
 * Returns the four bytes after byte 2 as a big-endian decimal int when byte 2 is 4, otherwise "0".
 */
package Converters

import java.nio.ByteBuffer

fun ByteArrayToValues(value: ByteArray): String {
    // Input shorter than five bytes throws here.
    val publicHigh = Integer.toHexString(value[3].toInt())
    val publicLow = Integer.toHexString(value[4].toInt())

    var number = 0

    if (value[2] == 4.toByte()){
        val bb = ByteBuffer.wrap(value.copyOfRange(3, 3 + value[2]))
        number = bb.getInt()
    }

    return "$number"
}
