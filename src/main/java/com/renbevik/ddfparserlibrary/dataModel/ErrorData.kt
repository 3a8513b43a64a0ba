package com.renbevik.ddfparserlibrary.dataModel

/**
 * The error data class.
 */
class ErrorData {
    /** The error id. The error id is the id of the error */
    var errorID = ""

    /** The error code */
    var errorCode = ""

    /** The error description. The error description describes the error */
    var errorDescr = ""

    /** The error content. The error content is the content of the error */
    var errorContent = ""

    /** The error detail. The error detail gives more description for the error */
    var errorDetail = ""

    /** The error sol. The error sol is the solution to the error */
    var errorSol = ""
}
