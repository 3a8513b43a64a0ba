/*
 * DiffUtil for string lists where an item is identified only by its position, so edits show as
 * in-place changes with the new string as payload.
 */
package com.renbevik.tddrivetool.utils.diffUtils

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil

class SupportListDiffUtil(
    private var oldList: List<String>,
    private var newList: List<String>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition] == newList[newItemPosition]
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {

        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        val bundle = Bundle()
        // The Bundle is returned even when empty, and a differing string is stored under
        // "newMail".
        if (oldItem != newItem) bundle.putString("newMail", newItem)

        return bundle
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Inserting one string shifts and changes every later row.
        return oldItemPosition == newItemPosition
    }
}
