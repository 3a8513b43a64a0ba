/*
 * DiffUtil matches Parameters by paramId, then compares them with equals, and for changed items
 * passes a Bundle holding only the new setValue.
 */
package com.renbevik.tddrivetool.utils.diffUtils

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil
import com.renbevik.tddrivetool.models.Parameter

/**
 * Used as a utility for calculating changes between parameter lists.
 */
class ParamDiffUtil(
    private var oldParamList: List<Parameter>,
    private var newParamList: List<Parameter>
) : DiffUtil.Callback() {
    override fun getOldListSize() = oldParamList.size
    override fun getNewListSize() = newParamList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Same paramId means the row is the same item, even when its values differ.
        return oldParamList[oldItemPosition].paramId == newParamList[newItemPosition].paramId
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldParamList[oldItemPosition] == newParamList[newItemPosition]
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val oldItem = oldParamList[oldItemPosition]
        val newItem = newParamList[newItemPosition]
        val bundle = Bundle()
        if (oldItem.setValue != newItem.setValue) {
            bundle.putString("newValue", newItem.setValue)
        }
        // When setValue is unchanged, as when only other fields differ, the null payload makes
        // RecyclerView rebind the whole row.
        if (bundle.size() == 0)
            return null
        return bundle
    }
}
