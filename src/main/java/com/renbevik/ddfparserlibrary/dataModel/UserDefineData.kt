package com.renbevik.ddfparserlibrary.dataModel

/**
 * The user define data class.
 */
class UserDefineData {
    /** The item id of the user define data */
    var itemID = ""

    /** The name of the user define data */
    var name = ""

    /** The range of the user define data */
    var range = ""

    /** The address of the user define data */
    var address = ""

    /** The associate parameter of the user define data */
    var assoParam = ""

    /** The scale of the user define data */
    var scale = ""

    /** The unit of the user define data */
    var unit = ""
}
