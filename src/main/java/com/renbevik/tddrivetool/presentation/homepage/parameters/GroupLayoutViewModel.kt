/*
 * Holds the list of groups for the group layout, kept in a ViewModel so it survives configuration
 * changes. Callers fill and empty it through these methods.
 */
package com.renbevik.tddrivetool.presentation.homepage.parameters

import androidx.lifecycle.ViewModel

import com.renbevik.tddrivetool.database.entity.GroupTB

import java.util.ArrayList

class GroupLayoutViewModel : ViewModel() {
    private var groupList: ArrayList<GroupTB> = arrayListOf<GroupTB>()
    /**
     * Returns the live list rather than a copy, so callers' changes show up here.
     */
    fun getGroupList(): ArrayList<GroupTB> {
        return this.groupList
    }
    fun addGroup(item: GroupTB) {
        this.groupList.add(item)
    }
    fun clearGroupList() {
        this.groupList.clear()
    }
}
