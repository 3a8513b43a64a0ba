package model

import java.io.Serializable

/**
 * Serialization fails at runtime unless ViewParameterDetails in ParamList is Serializable too.
 */
data class ViewGroupDetails(
        var groupNo: String,
        var groupName: String,
        var ParamList: ArrayList<ViewParameterDetails>
) : Serializable
