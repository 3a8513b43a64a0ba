/*
 * Holds a group's Name, ParamNo and groupID as nullable strings, starting empty.
 */
package unnamed

class GroupData {
    var Name: String? = ""
    var ParamNo : String? = ""
    var groupID : String? = ""
}
