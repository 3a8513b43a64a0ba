/*
 * Computes the two-byte checksum that BLERequestBuilder appends to its frames, taken over the
 * first uLength bytes of the given array.
 */
package com.renbevik.businesslayer.Builder

import android.os.Build

internal class CRCCalculator {
    companion object {
        // CRC-16 with reflected polynomial 0xA001; result is returned low byte first
        fun calculateCRC(uLength: Int, uData: ByteArray): ByteArray {
            var length = uLength
            var index = 0
            var crc = 0x0000FFFF

            // A uLength above the array size throws; zero leaves the initial 0xFFFF as the result.
            while (length -- != 0) {
                // Both branches yield the byte as 0–255; the API-level check only picks the
                // helper.
                crc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    crc xor java.lang.Byte.toUnsignedInt(uData[index++])
                } else {
                    crc xor (uData[index++].toInt() and 0x000000FF)
                }
                for (i in 0..7) {
                    crc = if (crc and 0x00000001 != 0) {
                        (crc ushr 1) xor 0xA001
                    } else {
                        crc ushr 1
                    }
                }
            }

            // crc stays within 16 bits. For 0x8001, hi becomes -128 (0x80), and lo is 0x8001 +
            // 32768 = 65537, which truncates to 0x01.
            val hi = (crc / 256).toByte()
            val lo = (crc - (hi * 256)).toByte()

            return byteArrayOf(lo, hi)
        }
    }
}
