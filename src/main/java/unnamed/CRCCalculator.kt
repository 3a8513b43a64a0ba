/*
 * Computes a 16-bit checksum over the first uLength bytes of uData, starting from 0xFFFF.
 */
package unnamed

class CRCCalculator {

    companion object {
        fun calculateCRC(uLength: Int, uData: ByteArray): ByteArray {
            var uDataLen = uLength
            var crc = 0xFFFF

            var i = 0

            // Iterate through each byte
            while (uDataLen-- != 0) {

                // The byte is masked to 0..255 first, so a negative byte cannot set crc's upper
                // bits.
                crc = crc xor (uData[i++].toInt() and 0xFF)
                for (j in 0..7) {
                    crc = if (crc and 1 != 0)
                        crc shr 1 xor 0xA001
                    else
                        crc shr 1
                }
            }

            // Splits crc low byte first, so 0x1234 gives [0x34, 0x12].
            val crcArray = crc / 256
            val crcByteArray = ByteArray(2)
                crcByteArray[0] = (crc - (256 * crcArray)).toByte()
                crcByteArray[1] = crcArray.toByte()

            return crcByteArray
        }
    }
}
