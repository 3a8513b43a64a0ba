/*
 * Holds the file data and the spinner and list state for ViewFileFragment so they outlive its
 * view. groupNameList and groupAll are lateinit and must be assigned before the add methods run;
 * getAllGroupParamList returns groupAll's own list, so assigning it to adapterList shares that
 * instance.
 */
package com.renbevik.tddrivetool.presentation.homepage.fileManager

import androidx.lifecycle.ViewModel
import model.ViewGroupDetails
import model.ViewParameterDetails

class ViewFileViewModel : ViewModel() {
    lateinit var groupNameList: ArrayList<String>
    lateinit var adapterList: ArrayList<ViewParameterDetails>
    lateinit var groupAll: ViewGroupDetails //combined
    var selectedGroup: Int = 0
    var dataFile: ArrayList<ViewGroupDetails>? = null

    fun addGroupNameList(item: String) {
        groupNameList.add(item)
    }

    fun addToParamList(details: java.util.ArrayList<ViewParameterDetails>) {
        groupAll.paramList.addAll(details)
    }

    fun getAllGroupParamList(): java.util.ArrayList<ViewParameterDetails> {
        return groupAll.paramList
    }

    fun  getAdapterListItem(position: Int) : ViewParameterDetails{
        return adapterList.get(position)
    }
}
