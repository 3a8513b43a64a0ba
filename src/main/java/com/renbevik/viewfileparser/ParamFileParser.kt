/*
 * Converts between a pipe-delimited, fixed-width parameter table file and lists of
 * ViewGroupDetails holding ViewParameterDetails, and writes and reads a windows-1252 data logger
 * file. fileWrite produces the table that fileRead parses, so the two depend on each other's
 * layout: two leading lines, group rows marked with '*' starting at column 34, parameter columns
 * in a fixed order, "####" for an empty unit, a trailing 'H' on hex values and a "0x" prefix on
 * the attribute. writeDataLoggerFile appends channel, binary marker, controller and scope
 * sections, and readDataLoggerInfo later reads back only the scope section. All four are stateless
 * companion functions that open and close their own streams and rethrow any exception unchanged.
 */
package com.renbevik.viewfileparser

import android.util.Log
import model.DataLogger
import model.ViewGroupDetails
import model.ViewParameterDetails
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.text.DecimalFormatSymbols
import java.util.Locale

class ParamFileParser {
    companion object {
        private val TAG = ParamFileParser::class.java.simpleName

        /**
         * read a parameter file and store data in ViewGroupDetails class objects
         */
        fun fileRead(filePath: String): ArrayList<ViewGroupDetails> {
            // The first group is filled from the third line before the loop runs, and each later
            // '*' row closes the current group and starts a new one.
            var a_group = ViewGroupDetails("", "", ArrayList()) //store group data
            val groupList = ArrayList<ViewGroupDetails>() //store all group details to be displayed
            var a_para = ArrayList<ViewParameterDetails>() //store all parameters details of a group
            // Starts at 1 because the first group line is read before the loop and numbered "00",
            // so the first '*' row inside the loop becomes group "01".
            var i = 1 //point to group
            var j = 0 //point to parameter
            val fi = FileInputStream(filePath)
            val isr = InputStreamReader(fi)
            val buffer = BufferedReader(isr)
            var line: String? = null
            var field: String
            var startIndex: Int
            var endIndex: Int
            var endIndex1: Int
            try {
                // Skips the summary line and the column header line that fileWrite writes ahead of
                // the first group row.
                for (index in 0..1) {
                    line = buffer.readLine()
                }
                line = buffer.readLine() //first group
                a_group.groupNo = "0${0}"
                // The name is taken from column 34 up to the next '|'. fileWrite puts the
                // description cell at column 30, and for group "01" it writes "1 - Name", so the
                // name starts exactly at 34.
                line = line.take(line.indexOf('|', 34))
                line = line.removeRange(0, 34)
                a_group.groupName = "${a_group.groupNo} - ${line.trim().trim().trim()}"

                line = buffer.readLine()
                // Reading stops at end of file or at the first empty line, and any rows after an
                // empty line are ignored.
                while (line != null && line != "") {
                    if (line.contains('*')) //have something other than parameters
                    {
                        // The collected parameters are attached to the finished group before a
                        // fresh group and list are created, so each parameter belongs to the group
                        // row above it.
                        a_group.paramList.addAll(a_para)
                        groupList.add(a_group) //add previous group Data to the group list
                        a_group = ViewGroupDetails("", "", ArrayList())
                        a_para = ArrayList()

                        // Groups are numbered by their order in the file, not by any number
                        // written in it, and are padded to two digits, for example i = 7 gives
                        // "07" and i = 12 gives "12".
                        if (i < 10) {
                            a_group.groupNo = "0${i}"
                        } else {
                            a_group.groupNo = "${i}"
                        }

                        // For two-digit groups fileWrite writes "12 - Name", which puts a space at
                        // column 34; the trims below remove it.
                        line = line?.take(line.indexOf('|', 34))
                        line = line?.removeRange(0, 34)
                        a_group.groupName = "${a_group.groupNo} - ${line?.trim()?.trim()?.trim()}"
                        i++
                        j = 0

                    } else {
                        // Parameter row layout from fileWrite is Check | number | address | name |
                        // unit | value | default | min | max | writable | address | dot |
                        // attribute, each cell closed by '|'.
                        startIndex = 0
                        endIndex1 = line.indexOf('|', startIndex + 1)

                        // startIndex ends on the third '|', endIndex1 on the fourth
                        for (it1 in 0..2) {
                            startIndex = endIndex1
                            endIndex1 = line.indexOf('|', startIndex + 1)
                        }

                        val para = ViewParameterDetails(
                            "", "", 0.0, 0.0, 0.0, 0.0,
                            "", false, false, 0x00, 0, false
                        )

                        // Parameter numbers are also positional within the group, for example the
                        // fourth row of group "03" becomes "03-03", and fileWrite later derives
                        // the address from the part after '-'.
                        if (j < 10) {
                            para.paramNo = "${a_group.groupNo}-0${j}"
                        } else {
                            para.paramNo = "${a_group.groupNo}-${j}"
                        }

                        j++

                        if (line.take(90).removeRange(0, 58).contains('H')) //hexDecimal Data
                        {
                            // This branch runs when columns 58 to 89 contain an 'H'. With
                            // fileWrite's widths (9-wide cells, a 17-wide name) that span covers
                            // the value, default and min cells, which carry an 'H' suffix only in
                            // hex form.
                            field = line.take(endIndex1)
                            field = field.removeRange(0, startIndex + 1)
                            para.paramName = field.trim().trim()
                            startIndex = endIndex1 + 1
                            endIndex = line.indexOf('|', startIndex)
                            field = line.take(endIndex)
                            field = field.removeRange(0, startIndex)
                            // "####" is what fileWrite writes for an empty unit, so it is turned
                            // back into an empty string.
                            para.paramUnit = field.trim().trim().trim().replace("####", "")
                            startIndex = endIndex + 1
                            endIndex1 = line.indexOf('|', startIndex)
                            field = line.take(endIndex1)
                            field = field.removeRange(0, startIndex)
                            field = field.trim().trim().trim().removeSuffix("H")
                            // The 'H' suffix is dropped and the rest is read as base 16, for
                            // example "00FFH" gives 255.0.
                            para.paramValue = field.toInt(16).toDouble()
                            startIndex = endIndex1 + 1
                            endIndex = line.indexOf('|', startIndex)
                            field = line.take(endIndex)
                            field = field.removeRange(0, startIndex)
                            field = field.trim().trim().trim().removeSuffix("H")
                            para.paramDefVal = field.toInt(16).toDouble()
                            startIndex = endIndex + 1
                            endIndex1 = line.indexOf('|', startIndex)
                            field = line.take(endIndex1)
                            field = field.removeRange(0, startIndex)
                            field = field.trim().trim().trim().removeSuffix("H")
                            para.paramMinVal = field.toInt(16).toDouble()
                            startIndex = endIndex1 + 1
                            endIndex = line.indexOf('|', startIndex)
                            field = line.take(endIndex)
                            field = field.removeRange(0, startIndex)
                            field = field.trim().trim().trim().removeSuffix("H")
                            para.paramMaxVal = field.toInt(16).toDouble()

                        } else //decimal Data
                        {
                            field = line.take(endIndex1)
                            field = field.removeRange(0, startIndex + 1)
                            para.paramName = field.trim().trim()
                            startIndex = endIndex1 + 1
                            endIndex = line.indexOf('|', startIndex)
                            field = line.take(endIndex)
                            field = field.removeRange(0, startIndex)
                            para.paramUnit = field.trim().trim().replace("####", "") //unit (fileWrite writes #### for none)
                            startIndex = endIndex + 1
                            endIndex1 = line.indexOf('|', startIndex)
                            field = line.take(endIndex1)
                            field = field.removeRange(0, startIndex)
                            para.paramValue = field.trim().trim().toDouble() //value
                            startIndex = endIndex1 + 1
                            endIndex = line.indexOf('|', startIndex)
                            field = line.take(endIndex)
                            field = field.removeRange(0, startIndex)
                            para.paramDefVal = field.trim().trim().toDouble() //Default Value
                            startIndex = endIndex + 1
                            endIndex1 = line.indexOf('|', startIndex)
                            field = line.take(endIndex1)
                            field = field.removeRange(0, startIndex)
                            para.paramMinVal = field.trim().trim().toDouble() //Min Value
                            startIndex = endIndex1 + 1
                            endIndex = line.indexOf('|', startIndex)
                            field = line.take(endIndex)
                            field = field.removeRange(0, startIndex)
                            para.paramMaxVal = field.trim().trim().toDouble() //Max Value
                        }

                        // A parameter counts as modified whenever its current value differs from
                        // its default after parsing.
                        para.modified = false
                        if (para.paramDefVal != para.paramValue) {
                            para.modified = true
                        }

                        // Parameters start read-only and become writable only if the writable cell
                        // contains '1'. fileWrite writes 1 when attribute bit 0x08 is clear.
                        para.readOnly = true
                        startIndex = endIndex + 1
                        endIndex1 = line.indexOf('|', startIndex)
                        field = line.take(endIndex1)
                        field = field.removeRange(0, startIndex)
                        field = field.trim().trim()

                        if (field.contains('1')) {
                            para.readOnly = false
                        }

                        // skip the address column; endIndex ends on its closing '|'
                        for (it1 in 0..1) {
                            endIndex = endIndex1
                            endIndex1 = line.indexOf('|', endIndex + 1)
                        }
                        field = line.take(endIndex1)
                        field = field.removeRange(0, endIndex + 1)
                        // The dot cell holds the number of decimal places that fileWrite uses to
                        // format the numeric cells.
                        para.decimalPoint = field.trim().trim().toByte() // Decimal Point

                        para.runSet = false
                        startIndex = endIndex1 + 1
                        endIndex1 = line.indexOf('|', startIndex)
                        field = line.take(endIndex1)
                        field = field.removeRange(0, startIndex)
                        // The first two characters ("0x" as fileWrite writes them) are removed and
                        // the rest is parsed as hex, for example "0x0042" gives 0x42.
                        field = field.trim().trim().removeRange(0, 2)
                        para.attribute = para.attribute or field.toInt(16)

                        // runSet is set only for writable parameters whose attribute has bit 0x02
                        // set.
                        if (!para.readOnly && (para.attribute and 0x02) != 0) {
                            para.runSet = true
                        }

                        a_para.add(para) //add parameter to -> a_para
                    }

                    line = buffer.readLine()
                }

                // The last group is never followed by a '*' row, so its parameters are flushed
                // here after the loop ends.
                a_group.paramList.addAll(a_para)
                groupList.add(a_group) //add group to groupList

                buffer.close()
                isr.close()
                fi.close()
            } catch (e: FileNotFoundException) {
                // Every catch rethrows the same exception, so callers see the original
                // FileNotFoundException, IOException or parse error.
                throw e
            } catch (e: IOException) {
                throw e
            } catch (e: Exception) {
                throw e
            }

            return groupList
        }

        /**
         * this method will store all data of parameters in a file
         */
        fun fileWrite(
            filePath: String,
            fileName: String,
            driveLabel: String,
            firmwareVersion: String,
            ampVolatge: String,
            details: ArrayList<ViewGroupDetails>
        ): Boolean {
            try {
                // Thirteen column titles. "Description" is padded to 16 characters and the others
                // to 9, each followed by '|'.
                val header = arrayListOf(
                    "Check",
                    "",
                    "MODBUS",
                    "Description",
                    "Unit",
                    "Data",
                    "Default",
                    "Min",
                    "Max",
                    "Writable",
                    "Address",
                    "Dot",
                    "Attribute"
                )

                // Missing parent directories are created. A failure to create the file is only
                // logged, and the later write then throws.
                val dir = File(filePath)
                if (!dir.exists()) {
                    dir.mkdirs()
                }

                val file = File("$filePath/$fileName")
                if (!file.exists()) {
                    try {
                        file.createNewFile()
                    } catch (e: Exception) {
                        Log.d(TAG, "fileWrite: ${e.message}")
                    }
                }

                // Builds the first line: drive label, firmware version, the voltage text, a flag
                // (255 for an empty drive label, otherwise 200), the group count, and then one
                // count per group. fileRead skips this line.
                var data: String
                data = "$driveLabel|"
                data += "$firmwareVersion|"
                data += "$ampVolatge|"

                if (driveLabel == "") {
                    data += "255|"
                } else {
                    data += "200|"
                }

                data += "${details.size}|" //total groups
                for (it in details) //parameters in each group
                {
                    // Each group's count is written as paramList.size - 1, so a group with 10
                    // parameters writes 9.
                    data += "${it.paramList.size - 1}|"
                }

                // writeText replaces any earlier content. Everything after this point is appended.
                file.writeText(data)

                // Each later row begins with "\r\n", and the summary line ends without one, so the
                // header becomes the second line.
                var data1 = "\r\n"

                var headerSize: Int
                for (index in 0..12) {
                    if (index == 3) {
                        headerSize = 16
                    } else {
                        headerSize = 9
                    }
                    data1 += header[index].padEnd(headerSize) + "|"
                }

                file.appendText(data1)

                var data2: String

                // Each group row has a blank Check cell, then eleven cells that are "*****" except
                // the description at index 2, then an empty attribute cell. The '*' is what
                // fileRead uses to recognise group rows.
                for (it in details) {
                    data2 = "\r\n"
                    data2 += "".padEnd(9) + "|"                 //Check
                    for (index1 in 0..10) {
                        if (index1 == 2) {
                            // For groups "00" to "09" the leading zero is dropped, so "03 - Motor"
                            // becomes "3 - Motor". That puts the name at column 34, where fileRead
                            // starts reading.
                            if (it.groupNo.toInt() < 10) {
                                data2 += it.groupName.removeRange(0, 1).toString()
                                    .padEnd(16) + "|" //Description
                            } else {
                                data2 += it.groupName.padEnd(16) + "|"
                            }
                        } else {
                            data2 += "*****".padEnd(9) + "|"
                        }
                    }
                    // padStart(10) gives nine spaces and a '|', so the empty attribute cell
                    // matches the 9-wide cells.
                    data2 += "|".padStart(10, ' ')              //Attribute

                    file.appendText(data2)

                    // The parameter rows of a group follow its group row directly, in list order,
                    // which is the order fileRead uses to number them.
                    for (para in it.paramList) {
                        data2 = "\r\n"
                        data2 += "".padEnd(9) + "|"
                        data2 += "${para.paramNo}".padEnd(9) + "|"
                        // The address is the group number times 256 plus the index after '-', for
                        // example group "03" and paramNo "03-12" give 3*256 + 12 = 780 = 0x30C,
                        // written as "030C".
                        val calculatedAddress = (it.groupNo).toInt() * 256 + (para.paramNo.split("-")[1]).toInt()
                        val myHexAddr = Integer.toHexString(calculatedAddress.toString().toInt())


                        // Pads to four upper-case hex digits. A hex string longer than four
                        // characters makes the repeat count negative, and repeat then throws
                        // IllegalArgumentException.
                        data2 += "${"0".repeat(4 - myHexAddr.length) + myHexAddr.uppercase(
                            Locale.ENGLISH

                        ) + ""}".padEnd(9) + "|" //Address

                        // The name cell is 17 wide. Together with the 9-wide cells this places the
                        // value cell at column 58, where fileRead looks for the hex 'H'.
                        data2 += "${para.paramName}".padEnd(17) + "|"
                        // A blank unit is written as "####" so that the cell is never empty, and
                        // fileRead maps it back to "".
                        if (para.paramUnit.trim().isNotEmpty()) {
                            data2 += "${para.paramUnit}".padEnd(9) + "|"
                        } else {
                            data2 += "####".padEnd(9) + "|"
                        }

                        // Three formats: with zero decimal places and attribute bit 0x40 set,
                        // values are written as hex; with zero decimal places otherwise, as whole
                        // integers; and with a nonzero decimal point count, as decimals cut or
                        // padded to that many places.
                        if (para.decimalPoint == 0.toByte()) {
                            if ((para.attribute and 0x40) != 0) {
                                // Hex form truncates each value to Int, pads to four upper-case
                                // digits and adds 'H', for example 255.0 gives "00FFH". fileRead
                                // parses the same form.
                                val myHexValue = Integer.toHexString(para.paramValue.toInt())
                                val myHexDefaultValue = Integer.toHexString(para.paramDefVal.toInt())
                                val myHexMinValue = Integer.toHexString(para.paramMinVal.toInt())
                                val myHexMaxValue = Integer.toHexString(para.paramMaxVal.toInt())

                                data2 += "${
                                    "0".repeat(4 - myHexValue.length) + myHexValue.uppercase(
                                        Locale.ENGLISH

                                    ) + "H"
                                }".padEnd(9) + "|"
                                data2 += "${
                                    "0".repeat(4 - myHexDefaultValue.length) + myHexDefaultValue.uppercase(
                                        Locale.ENGLISH

                                    ) + "H"
                                }".padEnd(9) + "|"
                                data2 += "${
                                    "0".repeat(4 - myHexMinValue.length) + myHexMinValue.uppercase(
                                        Locale.ENGLISH
                                    ) + "H"
                                }".padEnd(9) + "|"
                                data2 += "${
                                    "0".repeat(4 - myHexMaxValue.length) + myHexMaxValue.uppercase(
                                        Locale.ENGLISH

                                    ) + "H"
                                }".padEnd(9) + "|"
                            } else {
                                // Integer form drops any fraction through toInt, for example 12.7
                                // is written as "12".
                                data2 += "${
                                    para.paramValue.toInt().toString().padEnd(9)
                                }|" //value
                                data2 += "${
                                    para.paramDefVal.toInt().toString().padEnd(9)
                                }|" //default
                                data2 += "${
                                    para.paramMinVal.toInt().toString().padEnd(9)
                                }|" //min
                                data2 += "${
                                    para.paramMaxVal.toInt().toString().padEnd(9)
                                }|" //max
                            }
                        } else {
                            // Decimal form starts from Double.toString and then adjusts the number
                            // of digits after the '.' to para.decimalPoint.
                            var value = para.paramValue.toString()
                            var defValue = para.paramDefVal.toString()
                            var minValue = para.paramMinVal.toString()
                            var maxValue = para.paramMaxVal.toString()

                            var startIndex: Int
                            var endIndex: Int
                            var decimalPoint: Byte
                            var decimalPointExtra: Int

                            // The digits after the '.' are counted, for example "1.5" gives
                            // startIndex 2, endIndex 3 and 1 digit. With decimalPoint 2 the
                            // difference is -1.
                            startIndex = value.indexOf('.') + 1
                            endIndex = value.length
                            decimalPoint = endIndex.minus(startIndex).toByte()
                            decimalPointExtra = decimalPoint.minus(para.decimalPoint)

                            // Too few digits are padded with zeros ("1.5" becomes "1.50"). Too
                            // many are cut without rounding ("1.2345" with 2 places becomes
                            // "1.23").
                            if (decimalPointExtra < 0) {
                                value += "0".repeat(-decimalPointExtra)
                            } else if (decimalPointExtra > 0) {
                                value = value.substring(0, endIndex - decimalPointExtra)
                            }

                            startIndex = defValue.indexOf('.') + 1
                            endIndex = defValue.length
                            decimalPoint = endIndex.minus(startIndex).toByte()
                            decimalPointExtra = decimalPoint.minus(para.decimalPoint)

                            if (decimalPointExtra < 0) {
                                defValue += "0".repeat(-decimalPointExtra)
                            } else if (decimalPointExtra > 0) {
                                defValue = defValue.substring(0, endIndex - decimalPointExtra)
                            }

                            startIndex = minValue.indexOf('.') + 1
                            endIndex = minValue.length
                            decimalPoint = endIndex.minus(startIndex).toByte()
                            decimalPointExtra = decimalPoint.minus(para.decimalPoint)

                            if (decimalPointExtra < 0) {
                                minValue += "0".repeat(-decimalPointExtra)
                            } else if (decimalPointExtra > 0) {
                                minValue = minValue.substring(0, endIndex - decimalPointExtra)
                            }

                            startIndex = maxValue.indexOf('.') + 1
                            endIndex = maxValue.length
                            decimalPoint = endIndex.minus(startIndex).toByte()
                            decimalPointExtra = decimalPoint.minus(para.decimalPoint)

                            if (decimalPointExtra < 0) {
                                maxValue += "0".repeat(-decimalPointExtra)
                            } else if (decimalPointExtra > 0) {
                                maxValue = maxValue.substring(0, endIndex - decimalPointExtra)
                            }

                            data2 += "${value.padEnd(9)}|" //value
                            data2 += "${defValue.padEnd(9)}|" //default
                            data2 += "${minValue.padEnd(9)}|" //min
                            data2 += "${maxValue.padEnd(9)}|" //max
                        }

                        // Attribute bit 0x08 set writes 0 and clear writes 1, and fileRead treats
                        // a '1' in this cell as writable.
                        if ((para.attribute and 0x08) != 0)                                 //writable
                        {
                            data2 += "${0}".padEnd(9) + "|"
                        } else {
                            data2 += "${1}".padEnd(9) + "|"
                        }

                        // The same four-digit address is repeated in the second address column,
                        // which fileRead skips.
                        data2 += "${"0".repeat(4 - myHexAddr.length) + myHexAddr.uppercase(
                            Locale.ENGLISH
                        ) + ""}".padEnd(9) + "|" //Address

                        data2 += "${para.decimalPoint}".padEnd(9) + "|"               //Dot

                        // Attribute is written as "0x" plus four upper-case hex digits, for
                        // example 0x42 gives "0x0042". fileRead drops the first two characters
                        // before parsing.
                        val myHexAttribute = Integer.toHexString(para.attribute)
                        data2 += "${"0x" + "0".repeat(4 - myHexAttribute.length)
                        }${myHexAttribute.uppercase(Locale.ENGLISH)}".padEnd(9) + "|" //Attribute
                        file.appendText(data2)
                    }
                }
            } catch (e: IOException) {
                throw e
            } catch (e: Exception) {
                throw e
            }

            // Returns true once every row has been written. Any failure comes out as an exception
            // instead of a false result.
            return true
        }

        /**
         * this method will write all scope data to the data logger file
         */
        fun writeDataLoggerFile(filePath: String, fileName: String, data: DataLogger):Boolean {
            try {
                // As in fileWrite, missing directories are created and a failure to create the
                // file is only logged.
                val dir = File(filePath)
                if(!dir.exists())
                {
                    dir.mkdirs()
                }

                val file = File(filePath+"/"+fileName)

                if(!file.exists())
                {
                    try
                    {
                        file.createNewFile()
                    }
                    catch (e: Exception)
                    {
                        Log.d(TAG, "writeDataLoggerFile: ${e.message}")
                    }
                }

                // windows-1252 encodes each char from U+0000 to U+007F as the byte of the same
                // value, and 0xF0 as 0xF0, so strings decoded from the bytes built below turn back
                // into those same bytes through this writer.
                val charset = Charset.forName("windows-1252")
                // The stream is opened in append mode, so each call adds a complete log after
                // whatever the file already holds.
                val fos = FileOutputStream(file,true)
                val dlOutputStreamWriter = OutputStreamWriter(fos,charset)
                var text:String
                text = ""

                // Writes the first four channels, one per line, as address, a tab, then
                // description. The lists need at least four entries.
                for(index in 0..3)                  /** Channel Data **/
                {
                    text += data.channelAddress[index]
                    text += "\t${data.channelDesc[index]}"
                    text += "\r\n"
                }

                dlOutputStreamWriter.write(text)

                dlOutputStreamWriter.write("= ADDRESS =")

                text = ""
                text += "\r\n"
                dlOutputStreamWriter.write(text)

                text = ""
                var i = 0
                // Each of the four channel types becomes four hex characters "000" plus the type
                // char, with '0' replaced by "0003". For example types '2','0','5','1' give
                // "0002000300050001".
                for(i in 0..3)
                {
                    text += if(data.dataType[i] != '0')
                    {
                        "000${data.dataType[i]}".toString()
                    } else
                    {
                        "0003"
                    }
                }

                // Every two hex characters become one byte, high nibble first, so the 16
                // characters give 8 bytes such as 00 02 00 03 00 05 00 01.
                var len = text.length
                var dataArrayHex = ByteArray(len/2)
                i = 0

                while (i < len)
                {
                    dataArrayHex[i/2] = ((Character.digit(text[i], 16) shl 4) + Character.digit(text[i+1], 16)).toByte()
                    i += 2
                }

                // Decoding with the same charset that the writer uses lets the bytes be written as
                // one string.
                val dataType = String(dataArrayHex,charset)

                // The raw 64-bit pattern of the double 1.0 as hex. Its top nibble is nonzero, so
                // the string always has 16 characters and gives 8 bytes.
                text = java.lang.Long.toHexString(java.lang.Double.doubleToRawLongBits(1.0))

                len = text.length
                dataArrayHex = ByteArray(len/2)
                i = 0

                while (i < len)
                {
                    dataArrayHex[i/2] = ((Character.digit(text[i], 16) shl 4) + Character.digit(text[i+1], 16)).toByte()
                    i += 2
                }


                val d1Value = String(dataArrayHex,charset)

                // Sixteen zero characters give an 8-byte block of zero bytes.
                text = "0000000000000000"

                len = text.length
                dataArrayHex = ByteArray(len/2)
                i = 0

                while (i < len)
                {
                    dataArrayHex[i/2] = ((Character.digit(text[i], 16) shl 4) + Character.digit(text[i+1], 16)).toByte()
                    i += 2
                }

                val d2Value = String(dataArrayHex,charset)

                // Four marker lines follow, each starting with "##": the type bytes, four 1.0
                // blocks, four zero blocks, and four more 1.0 blocks with a closing "##". Every
                // block is 8 bytes.
                text = ""
                text += "\r\n"
                dlOutputStreamWriter.write(text)
                text = ""
                text += "##"
                dlOutputStreamWriter.write(text)
                dlOutputStreamWriter.write(dataType)

                text = ""
                text += ""
                dlOutputStreamWriter.write(text)

                text = ""
                text += "\r\n"
                dlOutputStreamWriter.write(text)
                text = ""
                text += "##"
                dlOutputStreamWriter.write(text)
                dlOutputStreamWriter.write(d1Value)
                dlOutputStreamWriter.write(d1Value)
                dlOutputStreamWriter.write(d1Value)
                dlOutputStreamWriter.write(d1Value)

                text = ""
                text += ""
                dlOutputStreamWriter.write(text)

                text = ""
                text += "\r\n"
                dlOutputStreamWriter.write(text)
                text = ""
                text += "##"
                dlOutputStreamWriter.write(text)
                dlOutputStreamWriter.write(d2Value)
                dlOutputStreamWriter.write(d2Value)
                dlOutputStreamWriter.write(d2Value)
                dlOutputStreamWriter.write(d2Value)

                text = ""
                text += ""
                dlOutputStreamWriter.write(text)

                text = ""
                text += "\r\n"
                dlOutputStreamWriter.write(text)
                text = ""
                text += "##"
                dlOutputStreamWriter.write(text)
                dlOutputStreamWriter.write(d1Value)
                dlOutputStreamWriter.write(d1Value)
                dlOutputStreamWriter.write(d1Value)
                dlOutputStreamWriter.write(d1Value)

                text = ""
                text += "##"
                dlOutputStreamWriter.write(text)

                text = ""
                text += "\r\n"
                text += "= CONTROLLER ="
                dlOutputStreamWriter.write(text)

                var startIndex:Int
                var endIndex:Int
                var localString:String

                // samplingTime is read as milliseconds and turned into seconds, for example "250"
                // gives "0.25".
                localString = (data.samplingTime.toDouble() / 1000.0).toString()
                var accuracy = 0

                // number of decimals in the sampling interval (seconds) when below one second
                if (localString.toDouble() < 1.0)
                {
                    // Below one second the digits after the '.' set the precision, so 0.25 gives
                    // 2. Double.toString always uses '.', which matches the English separator
                    // searched for here.
                    startIndex = localString.indexOf(
                        DecimalFormatSymbols.getInstance(Locale.ENGLISH).decimalSeparator)+1
                    endIndex = localString.length
                    accuracy = endIndex.minus(startIndex)
                }
                else
                {
                    accuracy = 0
                }

                startIndex = 1
                // Builds the format text, for example "%.2f". At one second or more it is "%.0f",
                // so 2.0 s prints as "2".
                val formatter = "%.${accuracy}f"

                // Each controller entry gets its own line, stamped with its sample number times
                // the interval, for example 0.25, 0.50, 0.75 for entries 1, 2 and 3.
                for(str in data.controllerData)
                {
                    text = String.format(formatter, (localString.toDouble() * startIndex))
                    text = "\r\n${text}"
                    dlOutputStreamWriter.write("$text $str")
                    startIndex++
                }

                // The scope section has a fixed line order that readDataLoggerInfo reads by
                // position: Condition1, TriggerOperator, Condition2, SamplingTime, TimeLog and
                // PoweronTime.
                text = "\r\n"
                text += "= SCOPE DATA ="
                dlOutputStreamWriter.write(text)

                text = ""
                text += "\r\n"
                // satisfied needs at least two entries. readDataLoggerInfo reads the fifth field
                // of each condition line and treats only "X" as satisfied.
                text += "Condition1|"+data.description1+"|"+data.operator1+"|"+data.value1+"|"+data.satisfied[0]
                dlOutputStreamWriter.write(text)

                text = ""
                text += "\r\n"
                text += "TriggerOperator|"+data.triggerOperator
                dlOutputStreamWriter.write(text)

                text = ""
                text += "\r\n"
                text += "Condition2|"+data.description2+"|"+data.operator2+"|"+data.value2+"|"+data.satisfied[1]
                dlOutputStreamWriter.write(text)

                text = ""
                text += "\r\n"
                text += "SamplingTime|"+data.samplingTime
                dlOutputStreamWriter.write(text)

                text = ""
                text += "\r\n"
                text += "TimeLog|"+data.timeLog
                dlOutputStreamWriter.write(text)

                text = ""
                text += "\r\n"
                // Writes total hours and the remaining minutes, for example powerOnDay "2" and
                // powerOnMin "135" give 48 + 2 = 50 hours and 15 minutes, that is
                // "PoweronTime|50|15".
                text += "PoweronTime|"+(data.powerOnDay.toInt()*24+data.powerOnMin.toInt()/60)+"|"+(data.powerOnMin.toInt()%60)
                dlOutputStreamWriter.write(text)

                text = ""
                text += "\r\n"
                text += "= DATA LOGGER INFO ="
                text += "\r\n"
                dlOutputStreamWriter.write(text)

                // The writer is closed first so that its buffered text is flushed into the stream
                // before the stream itself is closed.
                dlOutputStreamWriter.close();
                fos.close();
            }
            catch (e: IOException)
            {
                throw e
            } catch (e: Exception)
            {
                throw e
            }

            return true
        }

        /**
         * this method returns an object of dataLogger to the calling method
         */
        fun readDataLoggerInfo(filePath:String?): DataLogger                      /** Select Data Logger **/
        {
            var strLine: String?
            var localFileEditor: BufferedReader? = null
            var conditionSatisfied: ArrayList<String>
            val localAddress: ArrayList<String> = ArrayList()
            val localDataType: ArrayList<Char> = ArrayList()
            val localComments = ArrayList<String>()
            val localController = ArrayList<String>()
            val spinnerSelectedValues = ArrayList<String>()

            // This object holds the defaults, and it is returned unchanged when filePath is null.
            var dlObject = DataLogger(
                localAddress,
                localComments,
                localDataType,
                "",
                "",
                "",
                localController,
                "0",
                "No Selection",
                "No Selection",
                "=",
                "=",
                "0",
                "0",
                spinnerSelectedValues,
                "",
                "",
                "0",
                "0"
            )

            if(filePath != null)
            {
                try
                {
                    val fi = FileInputStream(filePath);
                    val isr = InputStreamReader(fi);
                    localFileEditor = BufferedReader(isr);
                    strLine = localFileEditor.readLine();

                    // Lines are skipped up to the first "= SCOPE DATA =" marker. In a file holding
                    // several appended logs, only the first log's scope data is read.
                    while (strLine != null) {
                        if (strLine == "= SCOPE DATA =")
                            break;
                        strLine = localFileEditor.readLine();
                    }

                    // The six lines after the marker are read by position, in the order
                    // writeDataLoggerFile writes them, and fields are picked by index after
                    // splitting on '|'.
                    strLine = localFileEditor.readLine();
                    val dataStringElements = strLine.split('|').toTypedArray();
                    dlObject.description1 = dataStringElements[1];
                    dlObject.operator1 = dataStringElements[2];
                    dlObject.value1 = dataStringElements[3];

                    conditionSatisfied = ArrayList<String>();
                    // Only "X" in the fifth field counts as satisfied and is stored as "1".
                    // Anything else is stored as "0".
                    if (dataStringElements[4] == "X") {
                        conditionSatisfied.add("1");
                    } else {
                        conditionSatisfied.add("0");
                    }

                    strLine = localFileEditor.readLine();
                    // The trigger operator is the second field of the TriggerOperator line.
                    strLine = strLine.split("|").toTypedArray()[1];
                    dlObject.triggerOperator = strLine;

                    strLine = localFileEditor.readLine();
                    val dataStringElements1 = strLine.split("|").toTypedArray();
                    dlObject.description2 = dataStringElements1[1];
                    dlObject.operator2 = dataStringElements1[2];
                    dlObject.value2 = dataStringElements1[3];

                    if (dataStringElements1[4] == "X") {
                        conditionSatisfied.add("1");
                    } else {
                        conditionSatisfied.add("0");
                    }
                    // satisfied is replaced by a new two-element list, holding condition 1 and
                    // then condition 2.
                    dlObject.satisfied = conditionSatisfied;

                    strLine = localFileEditor.readLine();
                    dlObject.samplingTime = strLine.split('|').toTypedArray()[1];

                    strLine = localFileEditor.readLine();
                    dlObject.timeLog = strLine.split('|').toTypedArray()[1];

                    strLine = localFileEditor.readLine();
                    // The PoweronTime line holds two numbers. The first is stored in powerOnDay
                    // and the second in powerOnMin.
                    val startIndex = strLine.split('|').toTypedArray();
                    dlObject.powerOnDay = startIndex[1];
                    dlObject.powerOnMin = startIndex[2];

                    localFileEditor.close();
                    isr.close();
                    fi.close();
                } catch (e: FileNotFoundException) {
                    throw e;
                } catch (e: IOException) {
                    throw e;
                } catch (e: Exception) {
                    throw e;
                }
            }

            // Returns the defaults with the scope fields read from the file, or the plain defaults
            // when filePath is null.
            return dlObject;
        }
    }
}
