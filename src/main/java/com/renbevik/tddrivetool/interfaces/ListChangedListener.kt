/*
 * Callback that passes a changed list of Parameter objects to its listener.
 */
package com.renbevik.tddrivetool.interfaces

import com.renbevik.tddrivetool.models.Parameter
import java.util.ArrayList

interface ListChangedListener {
    fun onParamListChanged(paramList: ArrayList<Parameter>)
}
