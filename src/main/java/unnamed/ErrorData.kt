/*
 * Holds an error's five nullable text fields, errorID through errorSol, each starting empty.
 */
package unnamed

class ErrorData {
    var errorID : String? = ""
    var errorCode : String? = ""
    var errorDescr : String? = ""
    var errorDetail : String? = ""
    var errorSol : String? = ""
}
