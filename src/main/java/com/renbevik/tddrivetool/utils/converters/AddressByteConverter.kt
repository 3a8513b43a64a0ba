/*
 * Converts a two-byte address between hex text like "0x1A2B" and a ByteArray, logging errors
 * instead of throwing.
 */
package com.renbevik.tddrivetool.utils.converters

import android.util.Log

class AddressByteConverter {

    companion object {
        private val TAG = AddressByteConverter::class.java.simpleName

        fun stringToByteArray(stringAddress: String): ByteArray {
            val byteArrayRange = 2
            val byteArray = ByteArray(byteArrayRange)
            try {
                // Everything after the first 'x' is split into its first two characters and the
                // rest, so "0x1A2B" yields bytes 0x1A and 0x2B.
                val firstByte = stringAddress.substringAfter('x').substring(0, 2)
                val secondByte = stringAddress.substringAfter('x').substring(2)
                byteArray[0] = firstByte.toInt(16).toByte()
                byteArray[1] = secondByte.toInt(16).toByte()
            } catch (e: Exception) {
                // Short or non-hex input ends here, and any byte not yet set stays at zero.
                Log.d(TAG, "stringToByteArray: ${e.message}")
            }
            return byteArray
        }

        fun byteArrayToString(byteArray: ByteArray): String {
            var stringAddress = ""
            try {
                val firstByte = String.format("%02X", byteArray[0])
                val secondByte = String.format("%02X", byteArray[1])
                stringAddress = "0x$firstByte$secondByte "
            } catch (e: Exception) {
                // Arrays shorter than two give an empty string.
                Log.d(TAG, "byteArrayToString: ${e.message}")
            }
            return stringAddress
        }
    }
}
