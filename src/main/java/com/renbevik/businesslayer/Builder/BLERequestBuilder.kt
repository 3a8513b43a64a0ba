/*
 * Assembles request frames for a BLE link. Chained setters store the function code, the two
 * address bytes and the data-size bytes. build or qipBuild then copies them after the drive-type
 * byte and appends a two-byte CRC from CRCCalculator. build emits 8 bytes with two size bytes,
 * while qipBuild emits 7 with only the first size byte. The builder keeps its state, so one
 * instance can emit several frames.
 */
package com.renbevik.businesslayer.Builder

internal class BLERequestBuilder() {
    private var functionType: Byte = 0
    /**
     * Defaults to 0xFF; only the private setter inside this class can change it.
     */
    private var driveType: Byte = 0xFF.toByte()
    /**
     * address must hold at least two bytes, and dataSize at least two for build (one for
     * qipBuild), or indexing throws.
     */
    private var address: ByteArray = ByteArray(2)
    private var dataSize: ByteArray = ByteArray(2)

    private fun driveType(value: Byte): BLERequestBuilder {
        this.driveType = value

        return this
    }

    fun functionType(value: Byte): BLERequestBuilder {
        this.functionType = value

        return this
    }

    fun address(value: ByteArray): BLERequestBuilder {
        this.address = value

        return this
    }

    fun dataSize(value: ByteArray): BLERequestBuilder {
        this.dataSize = value

        return this
    }

    fun build(): ByteArray {
        val request = ByteArray(6)
        request[0] = this.driveType
        request[1] = this.functionType
        request[2] = this.address[0]
        request[3] = this.address[1]
        request[4] = this.dataSize[0]
        request[5] = this.dataSize[1]

        // The CRC covers only the six header bytes, so the checksum bytes at 6 and 7 are not part
        // of it.
        val crc = CRCCalculator.calculateCRC(request.size, request)

        val returnByteArray = ByteArray(8)
        returnByteArray[0] = this.driveType
        returnByteArray[1] = this.functionType
        returnByteArray[2] = this.address[0]
        returnByteArray[3] = this.address[1]
        returnByteArray[4] = this.dataSize[0]
        returnByteArray[5] = this.dataSize[1]
        returnByteArray[6] = crc[0]
        returnByteArray[7] = crc[1]

        return returnByteArray
    }

    fun qipBuild(): ByteArray {
        val request = ByteArray(5)
        request[0] = this.driveType
        request[1] = this.functionType
        request[2] = this.address[0]
        request[3] = this.address[1]
        request[4] = this.dataSize[0]

        val crc = CRCCalculator.calculateCRC(request.size, request)

        val returnByteArray = ByteArray(7)
        returnByteArray[0] = this.driveType
        returnByteArray[1] = this.functionType
        returnByteArray[2] = this.address[0]
        returnByteArray[3] = this.address[1]
        returnByteArray[4] = this.dataSize[0]
        returnByteArray[5] = crc[0]
        returnByteArray[6] = crc[1]

        return returnByteArray
    }

}
