/*
 * Checks the frames BLERequestBuilder produces: byte 0xFF, the function code, two address bytes,
 * two data-size bytes, then two CRC bytes over the first six. It also checks
 * CRCCalculator.calculateCRC against a known frame.
 */
package com.renbevik.businesslayer.Builder

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BLERequestBuilderTest {
    /**
     * Takes Ints so bytes above 0x7F can be written in hex; toByte wraps them, so 0x9B becomes
     * -101.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    // Expected CRC bytes are CRC-16/Modbus (poly 0xA001 reflected, init 0xFFFF, low byte first),
    // worked out apart from the app: the same algorithm gives 0x4B37 for "123456789".

    @Test
    fun readFrameIsFunction3WithModbusCrc() {
        val frame = BLERequestBuilder().functionType(3).address(bytes(0x21, 0x00)).dataSize(bytes(0x00, 0x01)).build()
        assertArrayEquals(bytes(0xFF, 0x03, 0x21, 0x00, 0x00, 0x01, 0x9B, 0xE8), frame)
    }

    @Test
    fun writeFrameIsFunction6WithModbusCrc() {
        val frame = BLERequestBuilder().functionType(6).address(bytes(0x20, 0x05)).dataSize(bytes(0x00, 0x05)).build()
        assertArrayEquals(bytes(0xFF, 0x06, 0x20, 0x05, 0x00, 0x05, 0x47, 0xD6), frame)
    }

    @Test
    fun crcMatchesTheTextbookModbusFrame() {
        // 01 03 00 00 00 01 84 0A is the usual example of a Modbus RTU read request.
        assertArrayEquals(bytes(0x84, 0x0A), CRCCalculator.calculateCRC(6, bytes(0x01, 0x03, 0x00, 0x00, 0x00, 0x01)))
    }
}
