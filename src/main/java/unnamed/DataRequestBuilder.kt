/*
 * Assembles request frames as byte arrays. A Builder collects a drive type, a function type, a
 * two-byte address and a data size, and build or qipBuild lays them out and appends the
 * CRCCalculator checksum. Each setter returns the Builder, so calls chain, and any field left
 * unset keeps its default.
 */
package unnamed

class DataRequestBuilder {
    class Builder {
        /**
         * The driveType setter is private, so frames built by outside callers start with the
         * default -1, sent as 0xFF.
         */
        private var driveType: Byte = -1;
        private var functionType: Byte = 3;
        private var address: ByteArray = ByteArray(2);
        private var dataSize: ByteArray = ByteArray(2);
        private fun driveType (driveType: Byte) = apply { this.driveType = driveType }
        fun functionType(functionType: Byte) = apply { this.functionType  = functionType }
        /**
         * The array is stored by reference, and build reads its indices 0 and 1, so it needs at
         * least two bytes.
         */
        fun address(address: ByteArray) = apply { this.address  = address }
        fun dataSize(dataSize: ByteArray) = apply { this.dataSize  = dataSize }

        /**
         * Produces eight bytes: six header bytes, then two checksum bytes computed over exactly
         * those six, e.g. address [0x00, 0x10] lands at indices 2 and 3.
         */
        fun build(): ByteArray {
            val request: ByteArray
            val tempRequest: ByteArray = ByteArray(6)

            tempRequest[0] = driveType
            tempRequest[1] = functionType
            tempRequest[2] = address[0]
            tempRequest[3] = address[1]
            tempRequest[4] = dataSize[0]
            tempRequest[5] = dataSize[1]
            val crc = CRCCalculator.calculateCRC(tempRequest.size, tempRequest)

            request = ByteArray(8)

            request[0] = driveType
            request[1] = functionType
            request[2] = address[0]
            request[3] = address[1]
            request[4] = dataSize[0]
            request[5] = dataSize[1]
            request[6] = crc[0]
            request[7] = crc[1]

            return request
        }

        /**
         * Works like build but sends only dataSize[0], so the frame is five header bytes plus the
         * checksum, seven bytes in all.
         */
        fun qipBuild(): ByteArray {
            val request: ByteArray
            val tempRequest: ByteArray = ByteArray(5)

            tempRequest[0] = driveType
            tempRequest[1] = functionType
            tempRequest[2] = address[0]
            tempRequest[3] = address[1]
            tempRequest[4] = dataSize[0]
            val crc = CRCCalculator.calculateCRC(tempRequest.size, tempRequest)

            request = ByteArray(7)

            request[0] = driveType
            request[1] = functionType
            request[2] = address[0]
            request[3] = address[1]
            request[4] = dataSize[0]
            request[5] = crc[0]
            request[6] = crc[1]

            return request
        }
    }
}
