package com.renbevik.ddfparserlibrary.dataModel

/**
 * The parameter data class.
 */
class ParamData {
    /** The name of the parameter */
    var name = ""

    /** The id of the parameter */
    var id = ""

    /** The minimum value of the parameter */
    var minVal = ""

    /** The maximum value of the parameter */
    var maxVal = ""

    /** The default value of the parameter */
    var defaulVal = ""

    /** The type of the parameter */
    var type = ""

    /** The size of the parameter */
    var size = ""

    /** The field of the parameter */
    var field = ""

    /** The unit of the parameter */
    var unit = ""

    /** The parameter attribute of the parameter */
    var paramAttr = ""

    /** The command attribute of the parameter */
    var commandAttr = ""

    /** The field attribute of the parameter */
    var fieldAttr = ""

    /** The parameter item list of the parameter */
    var paramItemList: List<ParamItemData> = ArrayList()

    /** The parameter bit item list of the parameter */
    var paramBitParItemList: List<ParamItemData> = ArrayList()

    /** The current value of the parameter */
    var currentVal = ""
}
