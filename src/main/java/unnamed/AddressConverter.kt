/*
 * Turns hex address text such as "0x1A2B" into the two bytes 0x1A and 0x2B.
 */
package unnamed

class AddressConverter {
    companion object {
        fun stringToByteArray(stringAddress: String): ByteArray {
            val byteArray = ByteArray(2)
            // The text after the first 'x' is split after two characters, and a value like "FF"
            // wraps to byte -1.
            val leftByte = stringAddress.substringAfter('x').substring(0, 2)
            val rightByte = stringAddress.substringAfter('x').substring(2)


            byteArray[0]= leftByte.toInt(16).toByte()
            byteArray[1] = rightByte.toInt(16).toByte()

            return byteArray
        }


    }
}
