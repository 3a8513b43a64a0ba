/*
 * Callback that hands the chosen ParamTB entity to its listener.
 */
package com.renbevik.tddrivetool.interfaces

import com.renbevik.tddrivetool.database.entity.ParamTB

interface SelectedParamListener {
    fun onParamSelection(selectedParam: ParamTB)
}
