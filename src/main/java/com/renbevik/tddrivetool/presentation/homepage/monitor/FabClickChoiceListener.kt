/*
 * Keeps checkedArray in step with a multi-choice dialog: ticking an item adds the matching
 * Parameter, and unticking it removes that Parameter.
 */
package com.renbevik.tddrivetool.presentation.homepage.monitor

import android.content.DialogInterface
import com.renbevik.tddrivetool.models.Parameter

internal class FabClickChoiceListener(private val defaultParamList: ArrayList<Parameter>,
                                      private val defaultParamName: List<String>,
                                      private val checkedArray: ArrayList<Parameter>
) :
    DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
        // single throws unless exactly one parameter has the name at index which, so names in
        // defaultParamList must be unique.
        val param = defaultParamList.single { it.paramName == defaultParamName[which] }
        when (isChecked) {
            true -> checkedArray.add(param)
            false -> checkedArray.remove(param)
        }
    }


}
