/*
 * Callback that hands the chosen GroupTB entity to its listener.
 */
package com.renbevik.tddrivetool.interfaces

import com.renbevik.tddrivetool.database.entity.GroupTB

interface SelectedGroupListener {
    fun onGroupSelected(selectedGroup: GroupTB)
}
