package com.renbevik.ddfparserlibrary.dataModel

/**
 * The group data class.
 */
class GroupData {
    /** The name of the group */
    var Name = ""

    /** The count of the parameter of the group */
    var ParamNo = ""

    /** The id of the group */
    var groupID = ""
}
