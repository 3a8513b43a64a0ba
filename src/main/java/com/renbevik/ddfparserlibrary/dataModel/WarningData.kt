package com.renbevik.ddfparserlibrary.dataModel

/**
 * The warning data class.
 */
class WarningData {
    /** The warning id. The warning id is the id of the warning */
    var warningID = ""

    /** The warning code */
    var warningCode = ""

    /** The warning description. The warning description describes the warning */
    var warningDescr = ""

    /** The warning detail. The warning detail gives more description for the warning */
    var warningDetail = ""

    /** The warning sol. The warning sol is the solution to the warning */
    var warningSol = ""
}
