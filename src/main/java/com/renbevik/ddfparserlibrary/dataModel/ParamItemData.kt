package com.renbevik.ddfparserlibrary.dataModel

import java.io.Serializable

/**
 * The parameter item data class: one selectable item (Item-) or bit (Set-) of a parameter.
 */
class ParamItemData : Serializable {
    /** The name of the item. Null when a Set- element has no Name */
    var itemName: String? = null

    /** The index of the item, the value written for it. Null when the element has no Index */
    var itemIndex: String? = null
}
