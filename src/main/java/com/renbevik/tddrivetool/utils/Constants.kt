/*
 * Holds shared lookup tables for drive parameters. These include fixed header strings and maps
 * keyed by parameter display name that give each parameter's data type, scale factor and decimal
 * digits. There are also maps between type names and integer codes, and a per-source description
 * table for the data logger. Everything sits in a companion object, so it is read as
 * Constants.name without an instance. The maps are var and mutable, so any caller can change them
 * for the whole process.
 */
package com.renbevik.tddrivetool.utils

class Constants {
    companion object {
        /**
         * Each const val string is inlined by the compiler at every reference.
         */
        const val dataTypeHeader =
            "Data type##40**16464**4**6**16390**305**6**16390**306**6**16390**307**6**16390**308**2372**24948**24864**29817**28773"
        const val gainHeader = "##@@Gain##36**16464**4**6**16394**305**6**16394**306**6**16394**307**6**16394**308**1095**24937**28160"
        const val offsetHeader = "##@@Offset##38**16464**4**6**16394**305**6**16394**306**6**16394**307**6**16394**308**1615**26214**29541**29696"
        const val scaleHeader = "##@@Scale##36**16464**4**6**16394**305**6**16394**306**6**16394**307**6**16394**308**1363**25441**27749"

        /**
         * Keys must match parameter names exactly, including case and spaces, and get returns null
         * for an unknown name. The same 24 names key the scale and decimal-digit maps below, so a
         * new parameter must be added to all three. For example, Output Frequency is INT with
         * scale 0.01 and 2 digits, so a raw 5000 becomes 50.0, shown as 50.00.
         */
        var dataTypeHashmap = hashMapOf(
            "No Selection" to "No DataType",
            "Output Frequency" to "INT",
            "Motor Current" to "UINT",
            "RO Status" to "WORD",
            "DI Status" to "WORD",
            "CANopen SW" to "WORD",
            "CANopen CW" to "WORD",
            "Estimated Speed" to "INT",
            "Motor Torque" to "INT",
            "Phase Current U" to "INT",
            "Phase Current V" to "INT",
            "Phase Current W" to "INT",
            "Iq Reference" to "INT",
            "Motor Voltage" to "UINT",
            "Id Reference" to "INT",
            "CANopen State" to "BYTE",
            "Rs estimate" to "UINT",
            "IGBT Temperature" to "INT",
            "DC Voltage" to "UINT",
            "Active Warning" to "UINT",
            "Active Fault" to "UINT",
            "Freq Reference" to "INT",
            "Freq Command" to "INT",
            "STO Status" to "WORD"
        )

        // Scale factor applied to each parameter's raw value
        var scaleHashmap = hashMapOf(
            "No Selection" to 1.0,
            "Output Frequency" to 0.01,
            "Motor Current" to 0.01,
            "RO Status" to 1.0,
            "DI Status" to 1.0,
            "CANopen SW" to 1.0,
            "CANopen CW" to 1.0,
            "Estimated Speed" to 0.01,
            "Motor Torque" to 0.1,
            "Phase Current U" to 1.0,
            "Phase Current V" to 1.0,
            "Phase Current W" to 1.0,
            "Iq Reference" to 1.0,
            "Motor Voltage" to 0.1,
            "Id Reference" to 1.0,
            "CANopen State" to 1.0,
            "Rs estimate" to 1.0,
            "IGBT Temperature" to 0.1,
            "DC Voltage" to 0.1,
            "Active Warning" to 1.0,
            "Active Fault" to 1.0,
            "Freq Reference" to 0.01,
            "Freq Command" to 0.01,
            "STO Status" to 1.0
        )

        // Decimal digits per parameter, matching the scale factors above
        var trendScaleHashmap = hashMapOf(
            "No Selection" to 0,
            "Output Frequency" to 2,
            "Motor Current" to 2,
            "RO Status" to 0,
            "DI Status" to 0,
            "CANopen SW" to 0,
            "CANopen CW" to 0,
            "Estimated Speed" to 2,
            "Motor Torque" to 1,
            "Phase Current U" to 0,
            "Phase Current V" to 0,
            "Phase Current W" to 0,
            "Iq Reference" to 0,
            "Motor Voltage" to 1,
            "Id Reference" to 0,
            "CANopen State" to 0,
            "Rs estimate" to 0,
            "IGBT Temperature" to 1,
            "DC Voltage" to 1,
            "Active Warning" to 0,
            "Active Fault" to 0,
            "Freq Reference" to 2,
            "Freq Command" to 2,
            "STO Status" to 0
        )

        /**
         * Maps a data type name to an integer code. dataLoggerDataType below maps integer codes
         * back to type names, but it is a separate table and is not built from this one.
         */
        var trendDataTypeMap = hashMapOf(
            "No DataType" to 0,
            "UINT" to 1,
            "SHORT" to 2,
            "BYTE" to 3,
            "INT" to 4,
            "WORD" to 5,
            "INT" to 6,
            "UDINT" to 7,
        )

        /**
         * Keys are lowercase hex strings with a "0x" prefix, so lookups must use the same form.
         * The values use the same type-name vocabulary as the other maps.
         */
        var deviceInfoDataTypeMap = hashMapOf(
            "0x901d" to "UINT",
            "0x9024" to "UINT",
            "0x9073" to "UDINT",
            "0x9025" to "UDINT",
            "0x9067" to "UDINT",
            "0x9069" to "UINT",
            "0x906a" to "UDINT",
            "0x906c" to "UDINT"
        )
        /**
         * Keyed by integer code, not by name. In dataLoggerSourceMap below, keyed by source index
         * 0 to 23, every field is a string that callers must parse. Min and max are the 16-bit
         * bounds, -32768 to 32767 for INT and 0 to 65535 for UINT. Indexes 10, 22 and 23 are the
         * exceptions and are limited to 0 to 255.
         */
        var dataLoggerDataType = hashMapOf(
            1 to "UINT",
            2 to "SHORT",
            3 to "UINT",
            4 to "INT",
            5 to "UINT",
            6 to "INT",
            7 to "UDINT"
        )

        // Source index -> [data type, precision, min, max, unit]
        var dataLoggerSourceMap = hashMapOf(
            0 to arrayOf("UINT", "1", "0", "65535", ""),
            1 to arrayOf("INT", "2", "-32768", "32767", "Hz"),
            2 to arrayOf("UINT", "2", "0", "65535", "A"),
            3 to arrayOf("UINT", "1", "0", "65535", "V"),
            4 to arrayOf("INT", "1", "-32768", "32767", "ºC"),
            5 to arrayOf("UINT", "1", "0", "65535", "V"),
            6 to arrayOf("UINT", "0", "0", "65535", ""),
            7 to arrayOf("UINT", "0", "0", "65535", ""),
            8 to arrayOf("INT", "2", "-32768", "32767", "Hz"),
            9 to arrayOf("INT", "2", "-32768", "32767", "Hz"),
            10 to arrayOf("UINT", "0", "0", "255", ""),
            11 to arrayOf("UINT", "0", "0", "65535", ""),
            12 to arrayOf("UINT", "0", "0", "65535", ""),
            13 to arrayOf("UINT", "0", "0", "65535", ""),
            14 to arrayOf("UINT", "0", "0", "65535", ""),
            15 to arrayOf("INT", "2", "-32768", "32767", "Hz"),
            16 to arrayOf("INT", "1", "-32768", "32767", "%"),
            17 to arrayOf("INT", "0", "-32768", "32767", ""),
            18 to arrayOf("INT", "0", "-32768", "32767", ""),
            19 to arrayOf("INT", "0", "-32768", "32767", ""),
            20 to arrayOf("INT", "0", "-32768", "32767", ""),
            21 to arrayOf("INT", "0", "-32768", "32767", ""),
            22 to arrayOf("UINT", "0", "0", "255", ""),
            23 to arrayOf("UINT", "0", "0", "255", "%")
        )
    }
}
