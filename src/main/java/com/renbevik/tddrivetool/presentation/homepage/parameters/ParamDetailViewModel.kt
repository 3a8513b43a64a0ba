/*
 * Keeps one parameter row for the detail screen. It is observed through LiveData fetched once from
 * databaseRepos, plus a separately set selection.
 */
package com.renbevik.tddrivetool.presentation.homepage.parameters

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.renbevik.tddrivetool.database.entity.ParamTB
import com.renbevik.tddrivetool.presentation.homepage.databaseRepos

class ParamDetailViewModel(selectedParameter: String) : ViewModel() {
    /**
     * Calling getSelectedParameter before setSelectedParameter throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectedParam: ParamTB
    /**
     * Looked up once at construction, keyed by the parameter name passed to the constructor.
     */
    val param: LiveData<ParamTB> = databaseRepos.getComboListItems(selectedParameter)

    fun getSelectedParameter(): ParamTB {
        return selectedParam
    }

    fun setSelectedParameter(item: ParamTB) {
        selectedParam = item
    }
}
