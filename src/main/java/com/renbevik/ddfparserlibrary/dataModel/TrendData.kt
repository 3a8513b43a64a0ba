package com.renbevik.ddfparserlibrary.dataModel

/**
 * The trend data class.
 */
class TrendData {
    /** The item id of the trend data */
    var itemID = ""

    /** The name of the trend data */
    var name = ""

    /** The address of the trend data */
    var address = ""

    /** The scale of the trend data */
    var scale = ""

    /** The unit of the trend data */
    var unit = ""
}
