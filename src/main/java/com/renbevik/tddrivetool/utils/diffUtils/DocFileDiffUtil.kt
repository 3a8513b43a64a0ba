/*
 * Feeds DiffUtil two snapshots of ParamFile lists so it can work out inserts, removals and moves
 * between them. areItemsTheSame decides which rows are the same file, and areContentsTheSame
 * decides whether a matched row must be rebound.
 */
package com.renbevik.tddrivetool.utils.diffUtils

import androidx.recyclerview.widget.DiffUtil
import com.renbevik.tddrivetool.models.ParamFile

/**
 * Used as a utility for calculating changes between document lists, for example after a row is
 * dragged to a new place.
 */
class DocFileDiffUtil(
    private var oldFileList: List<ParamFile>,
    private var newFileList: List<ParamFile>
) : DiffUtil.Callback() {
    override fun getOldListSize() = oldFileList.size
    override fun getNewListSize() = newFileList.size

    /**
     * Items are matched by fileName, which is unique inside the document folder (file ids can
     * repeat), so a dragged row is reported as a move.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldFileList[oldItemPosition].fileName == newFileList[newItemPosition].fileName
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Uses ParamFile's equals, so a matched row whose fields differ is reported as changed and
        // rebound in place.
        return oldFileList[oldItemPosition] == newFileList[newItemPosition]
    }
}
