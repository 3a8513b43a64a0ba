/*
 * Callback reporting a switch change for a group position and whether to expand.
 */
package com.renbevik.tddrivetool.interfaces

interface SwitchCheckedListener {
    fun onSwitchChecked(groupPosition: Int, toExpand: Boolean)
}
