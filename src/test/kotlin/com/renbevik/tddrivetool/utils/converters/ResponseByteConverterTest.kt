/*
 * Checks ResponseByteConverter against hand-built Modbus replies: a parameter descriptor must
 * yield its number, name, unit, scaled value and limits, decimal point and attribute, and a
 * one-register reply must become text by data type, signed or not.
 */
package com.renbevik.tddrivetool.utils.converters

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResponseByteConverterTest {
    /**
     * A parameter descriptor reply: FF 03 len, value, default, max, flags, min (16-bit big-endian
     * each), 16 bytes of name, 4 bytes of unit.
     */
    private fun descriptor(value: Int, def: Int, max: Int, flags: Int, min: Int, name: String, unit: String): ByteArray {
        fun word(v: Int) = listOf((v shr 8).toByte(), v.toByte())
        // The length byte 30 counts five words (10 bytes), 16 name bytes and 4 unit bytes, so name
        // and unit must fit those widths.
        return (listOf<Byte>(0xFF.toByte(), 0x03, 30) + word(value) + word(def) + word(max) + word(flags) + word(min) +
            name.padEnd(16).toByteArray().toList() + unit.padEnd(4).toByteArray().toList()).toByteArray()
    }

    @Test
    fun unsignedDescriptorWithTwoDecimals() {
        // Flags 0x0200 give 2 decimals here, so 5050 reads 50.5 and 40000 reads 400.0.
        val p = ResponseByteConverter.parameterDetailConverter(descriptor(5050, 5000, 40000, 0x0200, 0, "Max frequency", "Hz"), 0, 1)
        assertEquals(listOf("00-01", "Max frequency", "Hz"), listOf(p.paramNo, p.paramName, p.paramUnit))
        assertEquals(listOf(50.5, 50.0, 0.0, 400.0), listOf(p.paramValue, p.paramDefVal, p.paramMinVal, p.paramMaxVal).map { Math.round(it * 100) / 100.0 })
        assertEquals(2.toByte(), p.decimalPoint)
        assertEquals(0x0200, p.attribute)
    }

    @Test
    fun flagBit7DecodesTheSameWordsAsSigned() {
        // With flags 0x0180 (bit 7 set), 0xFFF1 is -15 and 0xFF9C is -100, so 1 decimal gives -1.5
        // and -10.0; with 0x0100 they stay 65521 and 65436, giving 6552.1 and 6543.6.
        val words = intArrayOf(0xFFF1, 0x0000, 0x0064, 0xFF9C) // value, default, max, min
        val signed = ResponseByteConverter.parameterDetailConverter(descriptor(words[0], words[1], words[2], 0x0180, words[3], "Speed offset", "rpm"), 1, 12)
        val unsigned = ResponseByteConverter.parameterDetailConverter(descriptor(words[0], words[1], words[2], 0x0100, words[3], "Speed offset", "rpm"), 1, 12)
        assertEquals("01-12", signed.paramNo)
        assertEquals(listOf(-1.5, -10.0, 10.0), listOf(signed.paramValue, signed.paramMinVal, signed.paramMaxVal).map { Math.round(it * 10) / 10.0 })
        assertEquals(listOf(6552.1, 6543.6, 10.0), listOf(unsigned.paramValue, unsigned.paramMinVal, unsigned.paramMaxVal).map { Math.round(it * 10) / 10.0 })
    }

    @Test
    fun numericReplyByDataType() {
        // A read reply of one register, FF F6, then its CRC.
        val reply = byteArrayOf(0xFF.toByte(), 0x03, 0x02, 0xFF.toByte(), 0xF6.toByte(), 0x00, 0x00)
        // 0xFFF6 is 65526 unsigned or -10 signed, so 1 decimal gives 6552.6 or -1.0.
        assertEquals("6552.6", ResponseByteConverter.numericByteConverter(reply, 1, "UINT"))
        assertEquals("-1.0", ResponseByteConverter.numericByteConverter(reply, 1, "INT"))
        assertEquals("-10", ResponseByteConverter.numericByteConverter(reply, 0, "SHORT"))
    }
}
