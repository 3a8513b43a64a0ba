/*
 * Decodes fixed-layout response frames, given as byte arrays, into display strings, parameter
 * records and scope rows. Multi-byte numbers are read big-endian: each byte becomes two hex
 * digits, the digits are joined and parsed, and the result is read as signed or unsigned and,
 * where a decimal count is given, divided by a power of ten. All functions sit in a companion
 * object and share only the log tag. Call order matters only where the four type characters from
 * channelDataTypeConverter are passed to channelScopeDataConverter. Most functions catch any
 * exception, log it and return "N/A" or a zeroed result rather than throwing.
 */
package com.renbevik.tddrivetool.utils.converters

import android.util.Log
import com.renbevik.tddrivetool.utils.Constants
import model.ViewParameterDetails
import kotlin.math.floor
import kotlin.math.pow

/**
 * Holds only a companion object, so every converter is called on the class without creating an
 * instance.
 */
class ResponseByteConverter {
    companion object {
        /**
         * Resolves to "ResponseByteConverter" and tags every log line written by the catch blocks
         * below.
         */
        val TAG: String = ResponseByteConverter::class.java.simpleName

        /**
         * Parses the first two characters of hexString as one byte, high digit first. For example,
         * "7F" gives 7 shl 4 + 15 = 127, and "FF" gives 255, which toByte wraps to -1. Characters
         * past the second are ignored, and a string shorter than two characters throws an index
         * exception that is not caught here.
         */
        fun hexToByte(hexString: String): Byte {
            val firstDigit = toDigit(hexString[0])
            val secondDigit = toDigit(hexString[1])
            return (firstDigit.shl(4) + secondDigit).toByte()
        }

        /**
         * Character.digit returns -1 for anything that is not a hex digit in radix 16, and require
         * turns that into an IllegalArgumentException naming the bad character. Upper- and
         * lower-case letters are both accepted.
         */
        private fun toDigit(hexChar: Char): Int {
            val digit = Character.digit(hexChar, 16)
            require(digit != -1) { "Invalid Hexadecimal Character: $hexChar" }
            return digit
        }

        fun digitalStatusByteConverter(byteArray: ByteArray): String {
            try {
                // Builds a 16-bit value from byte 3 (high) and byte 4 (low). toHexString of a
                // negative byte gives eight digits from sign extension, so takeLast(2) keeps the
                // byte's own two digits, while "%2s" plus the space replacement pads a single
                // digit. For example, bytes 0x01 and 0x05 give "0105", parsed as 261. The same
                // idiom recurs throughout this class.
                val digitalStatusData =
                    Integer.parseInt(
                        "${
                            String.format("%2s", Integer.toHexString(byteArray[3].toInt()).takeLast(2).trim())
                        }${
                            String.format(
                                "%2s",
                                Integer.toHexString(byteArray[4].toInt()).takeLast(2).trim()
                            )
                        }".replace(" ", "0"), 16
                    )

                // Keeps the lowest six bits, reverses them so bit 0 comes first, and puts "|"
                // between characters but not after the last. For example, value 5 gives "101",
                // padded to "000101", reversed to "101000", and returned as "1|0|1|0|0|0". Higher
                // bits are dropped by takeLast.
                val digitalStatusAppender = String.format("%6s", Integer.toBinaryString(digitalStatusData))
                    .replace(" ", "0")
                    .takeLast(6)
                    .reversed()
                    .replace(".(?!$)".toRegex(), "$0|")

                return digitalStatusAppender
            } catch (e: Exception) {
                // An array shorter than five bytes throws on indexing and ends here, so the caller
                // sees "N/A" rather than an exception.
                Log.d(TAG, "digitalStatusByteConverter: ${e.message}")
            }
            return "N/A"
        }

        fun stoByteConverter(byteArray: ByteArray): String {
            try {
                // Returns "1" or "0" for the lowest bit of byte 1; sign extension of a negative
                // byte does not change the last binary digit.
                val converter = Integer.toBinaryString(byteArray[1].toInt()).takeLast(1)
                return converter
            } catch (e: Exception) {
                Log.d(TAG, "stoByteConverter: ${e.message}")
            }
            return "N/A"
        }

        /**
         * Decodes one parameter description frame of at least 33 bytes into a
         * ViewParameterDetails. Value fields are 16-bit big-endian pairs: bytes 3-4 current value,
         * 5-6 default, 7-8 maximum and 11-12 minimum. Flags are in bytes 9-10, name text in bytes
         * 13-28 and unit text in bytes 29-32. Any failure returns a record with empty strings and
         * zero values instead of throwing.
         */
        fun parameterDetailConverter(byteArray: ByteArray, group: Int, parameter: Int): ViewParameterDetails {
            try {
                // Zero-pads group and parameter to two digits and joins them with a dash, so group
                // 3 and parameter 7 give "03-07". Numbers with three or more digits are kept
                // whole, not cut.
                val canOpenIndex =
                    "${String.format("%2s", "$group").replace(" ", "0")}-${
                        String.format(
                            "%2s",
                            "$parameter"
                        ).replace(" ", "0")
                    }"
                // copyOfRange takes end-exclusive bounds, so this reads 16 bytes and the unit
                // below reads 4. A frame shorter than 33 bytes throws here and falls through to
                // the fallback record.
                val description = byteArray.copyOfRange(13, 29).toString(charset = Charsets.UTF_8).trim()
                val unit = byteArray.copyOfRange(29, 33).toString(charset = Charsets.UTF_8).trim()

                val flagData = Integer.parseInt(
                    "${String.format("%2s", Integer.toHexString(byteArray[9].toInt()).takeLast(2).trim())}${
                        String.format(
                            "%2s",
                            Integer.toHexString(byteArray[10].toInt()).takeLast(2).trim()
                        )
                    }".replace(" ", "0"), 16
                )

                // Bits 8 and 9 of the flags give a decimal count from 0 to 3, and the factor is
                // one over ten to that power. For example, flags 0x0280 give 2 decimals and factor
                // 0.01, and also set bit 7 read below.
                val digitAfterDecimals = flagData.and(0x300).shr(8).toByte()
                val factor = 1 / 10.0.pow(digitAfterDecimals.toDouble())

                // Bit 7 of the flags selects how the four 16-bit values are read: 0 as unsigned, 1
                // as signed two's complement.
                val digitalStatusData = flagData.and(0x80).shr(7).toByte()

                // Each of the four value pairs below uses the same hex idiom described for
                // digitalStatusByteConverter.
                val primaryValue = "${
                    String.format("%2s", Integer.toHexString(byteArray[3].toInt()).takeLast(2).trim())
                }${
                    String.format(
                        "%2s",
                        Integer.toHexString(byteArray[4].toInt()).takeLast(2).trim()
                    )
                }".replace(" ", "0")

                val secondaryValue = "${
                    String.format("%2s", Integer.toHexString(byteArray[5].toInt()).takeLast(2).trim())
                }${
                    String.format(
                        "%2s",
                        Integer.toHexString(byteArray[6].toInt()).takeLast(2).trim()
                    )
                }".replace(" ", "0")

                val upperValue = "${
                    String.format("%2s", Integer.toHexString(byteArray[7].toInt()).takeLast(2).trim())
                }${
                    String.format(
                        "%2s",
                        Integer.toHexString(byteArray[8].toInt()).takeLast(2).trim()
                    )
                }".replace(" ", "0")

                val lowerValue = "${
                    String.format("%2s", Integer.toHexString(byteArray[11].toInt()).takeLast(2).trim())
                }${
                    String.format(
                        "%2s",
                        Integer.toHexString(byteArray[12].toInt()).takeLast(2).trim()
                    )
                }".replace(" ", "0")

                // The same raw pair reads differently per branch. "ff38" is 65336, so with factor
                // 0.1 branch 0 gives 6533.6, while branch 1 applies toShort() to get -200 and then
                // -20.0.
                return when (digitalStatusData.toInt()) {
                    0 -> {
                        ViewParameterDetails(
                            paramNo = canOpenIndex,
                            paramName = description,
                            paramMinVal = lowerValue.toInt(16).toDouble().times(factor),
                            paramMaxVal = upperValue.toInt(16).toDouble().times(factor),
                            paramDefVal = secondaryValue.toInt(16).toDouble().times(factor),
                            paramValue = primaryValue.toInt(16).toDouble().times(factor),
                            paramUnit = unit,
                            readOnly = false,
                            runSet = false,
                            decimalPoint = digitAfterDecimals,
                            attribute = flagData,
                            modified = false
                        )
                    }
                    1 -> {
                        ViewParameterDetails(
                            paramNo = canOpenIndex,
                            paramName = description,
                            paramMinVal = lowerValue.toInt(16).toShort() * factor,
                            paramMaxVal = upperValue.toInt(16).toShort() * factor,
                            paramDefVal = secondaryValue.toInt(16).toShort() * factor,
                            paramValue = primaryValue.toInt(16).toShort() * factor,
                            paramUnit = unit,
                            readOnly = false,
                            runSet = false,
                            decimalPoint = digitAfterDecimals,
                            attribute = flagData,
                            modified = false
                        )
                    }
                    else -> {
                        ViewParameterDetails(
                            paramNo = canOpenIndex,
                            paramName = description,
                            paramMinVal = 0.0,
                            paramMaxVal = 0.0,
                            paramDefVal = 0.0,
                            paramValue = 0.0,
                            paramUnit = unit,
                            readOnly = false,
                            runSet = false,
                            decimalPoint = digitAfterDecimals,
                            attribute = flagData,
                            modified = false
                        )
                    }
                }
            } catch (e: Exception) {
                // Logs the group-parameter pair so a failing frame can be matched to its request;
                // execution then continues to the fallback record below.
                Log.d(TAG, "parameterDetailConverter: For Parameter: $group-$parameter ${e.message}")
            }
            // Fallback with an empty paramNo and zero attribute, reached only when decoding threw.
            return ViewParameterDetails(
                paramNo = "",
                paramName = "",
                paramMinVal = 0.0,
                paramMaxVal = 0.0,
                paramDefVal = 0.0,
                paramValue = 0.0,
                paramUnit = "",
                readOnly = false,
                runSet = false,
                decimalPoint = 0x00,
                attribute = 0,
                modified = false
            )
        }

        /**
         * Turns the 16-bit big-endian value in bytes 3-4 into a decimal string, reinterpreted by
         * dataType. "BYTE", "WORD" and "UDINT" all yield the pair as an unsigned number. A
         * dataType not listed skips every branch and returns "N/A".
         */
        fun trendDataConverter(byteArray: ByteArray, dataType: String): String {
            try {
                val trendData =
                    "${
                        String.format("%2s", Integer.toHexString(byteArray[3].toInt()).takeLast(2).trim())
                    }${
                        String.format(
                            "%2s",
                            Integer.toHexString(byteArray[4].toInt()).takeLast(2).trim()
                        )
                    }".replace(" ", "0")
                // "SHORT" keeps only the low eight bits, i.e. byte 4 read as signed: "00fe" is
                // 254, which toByte makes -2. "INT" turns "fffe" into -2 through toShort.
                when (dataType) {
                    "BYTE", "WORD", "UDINT" -> {
                        // 8-bit unsigned, 16-bit unsigned, 32-bit unsigned
                        return "${trendData.toLong(16)}"
                    }
                    "INT" -> {
                        // 16-bit signed
                        return "${trendData.toInt(16).toShort()}"
                    }
                    "SHORT" -> {
                        // 8-bit signed
                        return "${trendData.toInt(16).toByte()}"
                    }
                    "UINT" -> {
                        // 16-bit unsigned int
                        return "${trendData.toInt(16)}"
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "numericByteConverter: ${e.message}")
            }
            return "N/A"
        }

        /**
         * Uses the same 16-bit read and type cases as trendDataConverter, but divides by ten to
         * the power digitAfterDecimal and prints that many decimals. For example, "04d2" (1234)
         * with 2 decimals gives "12.34". String.format uses the default locale, so the decimal
         * separator can be a comma.
         */
        fun numericByteConverter(byteArray: ByteArray, digitAfterDecimal: Byte, dataType: String): String {
            try {
                val primaryValue =
                    "${
                        String.format("%2s", Integer.toHexString(byteArray[3].toInt()).takeLast(2).trim())
                    }${
                        String.format(
                            "%2s",
                            Integer.toHexString(byteArray[4].toInt()).takeLast(2).trim()
                        )
                    }".replace(" ", "0")
                // Builds a pattern such as "%.2f" for 2 decimals; 0 gives "%.0f", which prints no
                // decimal point.
                val floatString = "%.${digitAfterDecimal.toInt()}f"
                when (dataType) {
                    "BYTE", "WORD", "UDINT" -> {
                        // 8-bit unsigned, 16-bit unsigned, 32-bit unsigned
                        return floatString.format(primaryValue.toLong(16).toDouble() / 10.0.pow(digitAfterDecimal.toDouble()))
                    }
                    "INT" -> {
                        // 16-bit signed
                        return floatString.format(primaryValue.toInt(16).toShort() / 10.0.pow(digitAfterDecimal.toDouble()))
                    }
                    "SHORT" -> {
                        // 8-bit signed
                        return floatString.format(primaryValue.toInt(16).toByte() / 10.0.pow(digitAfterDecimal.toDouble()))
                    }
                    "UINT" -> {
                        // 16-bit unsigned int
                        return floatString.format(primaryValue.toInt(16).toDouble() / 10.0.pow(digitAfterDecimal.toDouble()))
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "numericByteConverter: ${e.message}")
            }
            return "N/A"
        }

        /**
         * Reads bytes 3 to 6 as one unsigned 32-bit big-endian value, parsed as Long so it ranges
         * from 0 to 4294967295 and never goes negative. It is then scaled like
         * numericByteConverter; for example, 00 01 86 a0 is 100000, printed as "10000.0" with one
         * decimal.
         */
        fun longByteConverter(byteArray: ByteArray, digitAfterDecimal: Byte): String {
            try {
                val primaryValue =
                    "${
                        String.format("%2s", Integer.toHexString(byteArray[3].toInt()).takeLast(2).trim())
                    }${
                        String.format(
                            "%2s",
                            Integer.toHexString(byteArray[4].toInt()).takeLast(2).trim()
                        )
                    }${
                        String.format(
                            "%2s",
                            Integer.toHexString(byteArray[5].toInt()).takeLast(2).trim()
                        )
                    }${
                        String.format(
                            "%2s",
                            Integer.toHexString(byteArray[6].toInt()).takeLast(2).trim()
                        )
                    }".replace(" ", "0")
                val floatString = "%.${digitAfterDecimal.toInt()}f"
                // A Long divided by a Double gives a Double, so the value is never truncated to an
                // integer before formatting.
                return floatString.format(primaryValue.toLong(16) / 10.0.pow(digitAfterDecimal.toDouble()))
            } catch (e: Exception) {
                Log.d(TAG, "longByteConverter: ${e.message}")
            }
            return "N/A"
        }

        /**
         * Returns byte 4 as an unsigned decimal from 0 to 255; and(0xff) undoes the sign
         * extension, so byte -1 prints "255".
         */
        fun activeFaultByteConverter(byteArray: ByteArray): String {
            try {
                val primaryValue = byteArray[4].toInt().and(0xff).toString()
                return primaryValue
            } catch (e: Exception) {
                Log.d(TAG, "activeFaultByteConverter: ${e.message}")
            }
            return "N/A"
        }

        /**
         * Works like activeFaultByteConverter but reads byte 3.
         */
        fun activeWarningByteConverter(byteArray: ByteArray): String {
            try {
                val primaryValue = byteArray[3].toInt().and(0xff).toString()
                return primaryValue
            } catch (e: Exception) {
                Log.d(TAG, "activeWarningByteConverter: ${e.message}")
            }
            return "N/A"
        }

        /**
         * Expands bytes 0 and 1 into eight binary digits each and returns the four 4-bit groups
         * separated by spaces. Byte 0's high nibble is event and its low nibble errorState; byte
         * 1's high nibble is nodeState and its low nibble nodeId. For example, 0x12 and 0x34 give
         * "0001 0010 0011 0100".
         */
        fun canOpenByteConverter(byteArray: ByteArray): String {
            try {
                val canOpenData =
                    "${String.format("%8s", Integer.toBinaryString(byteArray[0].toInt().and(0xff))).replace(" ", "0")}${
                        String.format("%8s", Integer.toBinaryString(byteArray[1].toInt().and(0xff))).replace(" ", "0")
                    }"
                val event = canOpenData.substring(0, 4)
                val errorState = canOpenData.substring(4, 8)
                val nodeState = canOpenData.substring(8, 12)
                val nodeId = canOpenData.substring(12, 16)
                return "$event $errorState $nodeState $nodeId"
            } catch (e: Exception) {
                Log.d(TAG, "canOpenByteConverter: ${e.message}")
            }
            return "N/A"
        }

        fun labelModelByteConverter(byteArray: ByteArray): String {
            try {
                // Byte 2 is a signed length, so values above 127 come out negative and copyOfRange
                // throws, returning "N/A". A length reaching past the array end also throws, and a
                // length of 0 gives an empty string.
                val value = byteArray.copyOfRange(3, 3 + byteArray[2])
                return value.toString(Charsets.UTF_8).trim()
            } catch (e: Exception) {
                Log.d(TAG, "labelModelByteConverter: ${e.message}")
            }
            return "N/A"
        }

        /**
         * Byte 2 is the text length, as in labelModelByteConverter; the text starts at offset.
         */
        fun stringByteConverter(byteArray: ByteArray, offset: Int): String {
            try {
                // Follows the same length rules as labelModelByteConverter: a length above 127 or
                // one reaching past the array end leads to "N/A".
                return byteArray.copyOfRange(offset, offset + byteArray[2]).toString(Charsets.UTF_8).trim()
            } catch (e: Exception) {
                Log.d(TAG, "stringByteConverter: ${e.message}")
            }
            return "N/A"
        }

        /**
         * Reads two 16-bit pairs: bytes 3-4 are multiplied by 24 hours, and bytes 5-6 are minutes,
         * with whole hours carried over. For example, 2 and 150 give 48 + 2 = 50 hours and 150 %
         * 60 = 30 minutes, returned as "50 Hours 30 Minutes".
         */
        fun faultTimeByteConverter(byteArray: ByteArray): String {
            try {
                val year =
                    "${
                        String.format("%2s", Integer.toHexString(byteArray[3].toInt()).takeLast(2).trim())
                    }${
                        String.format(
                            "%2s",
                            Integer.toHexString(byteArray[4].toInt()).takeLast(2).trim()
                        )
                    }".replace(" ", "0")
                val time =
                    "${
                        String.format("%2s", Integer.toHexString(byteArray[5].toInt()).takeLast(2).trim())
                    }${
                        String.format(
                            "%2s",
                            Integer.toHexString(byteArray[6].toInt()).takeLast(2).trim()
                        )
                    }".replace(" ", "0")
                val hour = year.toLong(16) * 24 + time.toLong(16) / 60
                val minute = time.toLong(16) % 60
                return "$hour Hours $minute Minutes"
            } catch (e: Exception) {
                Log.d(TAG, "faultTimeByteConverter: ${e.message}")
            }
            return "N/A"
        }

        /**
         * Joins bytes 3 to 6 into one unsigned 32-bit big-endian count and divides it by 10 to get
         * seconds. It then splits the seconds into whole hours and leftover minutes; remaining
         * seconds are dropped by floor.
         */
        fun runningTimeConverter(byteArray: ByteArray): String {
            try {
                val fiftyThousandHourRunningString =
                    "${
                        String.format("%2s", Integer.toHexString(byteArray[3].toInt()).takeLast(2).trim())
                    }".replace(" ", "0")
                val tenThousandHourRunningString =
                    "${
                        String.format(
                            "%2s",
                            Integer.toHexString(byteArray[4].toInt()).takeLast(2).trim()
                        )
                    }".replace(" ", "0")
                val thousandHourRunningString =
                    "${
                        String.format("%2s", Integer.toHexString(byteArray[5].toInt()).takeLast(2).trim())
                    }".replace(" ", "0")
                val hundredHourRunningString =
                    "${
                        String.format(
                            "%2s",
                            Integer.toHexString(byteArray[6].toInt()).takeLast(2).trim()
                        )
                    }".replace(" ", "0")
                // For example, raw 37800 gives 3780.0 s, so hour = floor(1.05) = 1 and minutes =
                // floor(63.0) - 60 = 3, returned as "1 Hours 3 Minutes".
                val totalTime =
                    (fiftyThousandHourRunningString + tenThousandHourRunningString + thousandHourRunningString + hundredHourRunningString).toLong(
                        16
                    ).toDouble() / 10.0
                // The largest 32-bit count gives about 119304 hours, well inside Int range.
                val hour = floor(totalTime / 3600).toInt()
                val minutes = (floor(totalTime / 60) - hour * 60).toInt()
                return "$hour Hours $minutes Minutes"
            } catch (e: Exception) {
                Log.d(TAG, "runningTimeConverter: ${e.message}")
            }
            return "N/A"
        }

        /**
         * Slices three fixed text fields and returns them in reverse order as serial|model|vendor:
         * bytes 3-8 are vendor, 10-14 model and 16-22 serial, skipping bytes 9 and 15. There is no
         * try here, so a frame under 23 bytes throws out to the caller. The text is not trimmed.
         */
        fun deviceDataConverter(data: ByteArray): String {
            val vendorData = data.copyOfRange(3, 9).toString(Charsets.UTF_8)
            val modelData = data.copyOfRange(10, 15).toString(Charsets.UTF_8)
            val serialData = data.copyOfRange(16, 23).toString(Charsets.UTF_8)
            return "$serialData|$modelData|$vendorData"
        }

        /**
         * Splits bytes 3 and 4 into their four hex digit characters, one per scope channel, in the
         * order channelScopeDataConverter reads them. For example, 0x12 and 0x30 give
         * '1','2','3','0'. Digits above 9 appear as lower-case letters, since toHexString prints
         * lower case.
         */
        fun channelDataTypeConverter(byteArray: ByteArray): ArrayList<Char> {
            val dataTypeList: ArrayList<Char> = ArrayList(4)

            try {
                // A single-digit hex string is padded by "%2s" and the space replacement, so "5"
                // becomes "05".
                val buffer = String.format("%2s", Integer.toHexString(byteArray[3].toInt()).takeLast(2)).replace(" ", "0")
                val buffer1 = String.format("%2s", Integer.toHexString(byteArray[4].toInt()).takeLast(2)).replace(" ", "0")
                dataTypeList.add(buffer[0])
                dataTypeList.add(buffer[1])
                dataTypeList.add(buffer1[0])
                dataTypeList.add(buffer1[1])
            } catch (e: Exception) {
                Log.d(TAG, "channelDataTypeConverter: ${e.message}")
                // Clears any characters already added before the failure, so on error the list
                // holds exactly four entries, all '0'.
                dataTypeList.clear()
                dataTypeList.add('0')
                dataTypeList.add('0')
                dataTypeList.add('0')
                dataTypeList.add('0')
            }
            return dataTypeList
        }

        /**
         * Splits a scope buffer into fixed-size samples and decodes each into one text row of four
         * channel values followed by " -Inf". channelDescCount needs at least four characters,
         * each '1' marking a present channel. dataTypes needs a type character at each present
         * channel's position.
         */
        fun channelScopeDataConverter(
            byteArray: ByteArray,
            channelDescCount: String,
            channelCount: Int,
            dataTypes: ArrayList<Char>
        ): ArrayList<String> {
            val scopeData: ArrayList<String> = ArrayList()
            // Each present channel takes two bytes, so a sample is channelCount * 2 bytes, and
            // integer division drops any trailing partial sample. This runs outside the try, so a
            // channelCount of 0 throws ArithmeticException to the caller.
            val dataLength = channelCount * 2
            val totalData = byteArray.size / dataLength

            try {
                // Present channels are packed back to back in each sample in the order drive 1,
                // drive 2, control 1, control 2, and firstPosition advances only past a present
                // channel. For example, "1011" with channelCount 3 reads drive 1 from bytes 0-1,
                // control 1 from 2-3 and control 2 from 4-5. If more channels are marked than
                // channelCount covers, copyOfRange throws and the rows decoded so far are
                // returned.
                for (i in 0 until totalData) {
                    val selectedDataArray = byteArray.copyOfRange(i * dataLength, (i + 1) * dataLength)
                    // Offset of the next present channel inside the selected sample
                    var firstPosition = 0
                    val driveCh1Data = if (channelDescCount[0] == '1') {
                        val tempArray = selectedDataArray.copyOfRange(0, 2)
                        firstPosition = 2
                        scopeDataModifier(tempArray, dataTypes[0])
                    } else {
                        val tempArray = ByteArray(2) { index ->
                            when (index) {
                                0 -> 0.toByte()
                                1 -> 0.toByte()
                                else -> 0.toByte()
                            }
                        }
                        // An absent channel decodes a zero pair with type character '3', so its
                        // column is still filled and every row has four values.
                        scopeDataModifier(tempArray, '3')
                    }
                    val secondPosition = firstPosition + 2
                    val driveCh2Data = if (channelDescCount[1] == '1') {
                        val tempArray = selectedDataArray.copyOfRange(firstPosition, secondPosition)
                        firstPosition = secondPosition
                        scopeDataModifier(tempArray, dataTypes[1])
                    } else {
                        val tempArray = ByteArray(2) { index ->
                            when (index) {
                                0 -> 0.toByte()
                                1 -> 0.toByte()
                                else -> 0.toByte()
                            }
                        }
                        scopeDataModifier(tempArray, '3')
                    }
                    val thirdPosition = firstPosition + 2
                    val ctrlCh1Data = if (channelDescCount[2] == '1') {
                        val tempArray = selectedDataArray.copyOfRange(firstPosition, thirdPosition)
                        firstPosition = thirdPosition
                        scopeDataModifier(tempArray, dataTypes[2])
                    } else {
                        val tempArray = ByteArray(2) { index ->
                            when (index) {
                                0 -> 0.toByte()
                                1 -> 0.toByte()
                                else -> 0.toByte()
                            }
                        }
                        scopeDataModifier(tempArray, '3')
                    }
                    val fourthPosition = firstPosition + 2
                    val ctrlCh2Data = if (channelDescCount[3] == '1') {
                        val tempArray = selectedDataArray.copyOfRange(firstPosition, fourthPosition)
                        scopeDataModifier(tempArray, dataTypes[3])
                    } else {
                        val tempArray = ByteArray(2) { index ->
                            when (index) {
                                0 -> 0.toByte()
                                1 -> 0.toByte()
                                else -> 0.toByte()
                            }
                        }
                        scopeDataModifier(tempArray, '3')
                    }
                    // Values are separated by single spaces, and every row ends with the literal
                    // "-Inf" column.
                    scopeData.add("$driveCh1Data $driveCh2Data $ctrlCh1Data $ctrlCh2Data -Inf")
                }

            } catch (e: Exception) {
                Log.d(TAG, "channelScopeDataConverter: ${e.message}")
            }
            return scopeData
        }

        /**
         * Reads the two bytes as a 16-bit big-endian pair and formats it by the type name that
         * Constants.dataLoggerDataType gives for the type character's numeric value, so '3' gives
         * index 3. "INT" is signed 16-bit, "SHORT" the low byte signed, and "UDINT" and "UINT"
         * unsigned from 0 to 65535. Any other name, or a thrown exception, returns "N/A".
         */
        private fun scopeDataModifier(byteArray: ByteArray, dataType: Char): String {
            try {
                val data =
                    "${
                        String.format("%2s", Integer.toHexString(byteArray[0].toInt()).takeLast(2).trim())
                    }${
                        String.format(
                            "%2s",
                            Integer.toHexString(byteArray[1].toInt()).takeLast(2).trim()
                        )
                    }".replace(" ", "0")

                // Character.getNumericValue maps '0' to '9' to 0 to 9 and hex letters 'a' to 'f'
                // to 10 to 15, covering every digit channelDataTypeConverter produces.
                val dataTypeValue = Character.getNumericValue(dataType)

                when (Constants.dataLoggerDataType[dataTypeValue]) {
                    "INT" -> {
                        return "${data.toInt(16).toShort()}"
                    }
                    "SHORT" -> {
                        return "${data.toInt(16).toByte()}"
                    }
                    "UDINT" -> {
                        return "${data.toLong(16)}"
                    }
                    "UINT" -> {
                        return "${data.toInt(16)}"
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "scopeDataModifier: ${e.message}")
            }
            return "N/A"
        }

    }
}
