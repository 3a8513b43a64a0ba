package model

import java.io.Serializable

/**
 * Serialization fails at runtime unless ViewParameterDetails in paramList is Serializable too.
 */
data class ViewGroupDetails(
        var groupNo: String,
        var groupName: String,
        var paramList: ArrayList<ViewParameterDetails>
) : Serializable
