/*
 * Holds a warning's five nullable text fields, warningID through warningSol, each starting empty.
 */
package unnamed

class WarningData {

    var warningID: String? = ""
    var warningCode: String? = ""
    var warningDescr: String? = ""
    var warningDetail: String? = ""
    var warningSol: String? = ""
}
