/*
 * Exposes nine LiveData streams for the datalogger settings screen's conditions, sources, logic
 * operation and four channels, one for each key passed to databaseRepos.getComboListItems.
 */
package com.renbevik.tddrivetool.presentation.homepage.datalogger.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.renbevik.tddrivetool.database.entity.ParamTB
import com.renbevik.tddrivetool.presentation.homepage.databaseRepos

class DataloggerSettingsViewModel: ViewModel() {
    /**
     * All nine lookups are made once, when the view model is built; a field reassigned later must
     * be observed again.
     */
    var condition1: LiveData<ParamTB> = databaseRepos.getComboListItems("12-32")
    var condition2: LiveData<ParamTB> = databaseRepos.getComboListItems("12-35")
    var source1: LiveData<ParamTB> = databaseRepos.getComboListItems("12-31")
    var source2: LiveData<ParamTB> = databaseRepos.getComboListItems("12-34")
    var logicOperation: LiveData<ParamTB> = databaseRepos.getComboListItems("12-37")
    var channel1: LiveData<ParamTB> = databaseRepos.getComboListItems("12-27")
    var channel2: LiveData<ParamTB> = databaseRepos.getComboListItems("12-28")
    var channel3: LiveData<ParamTB> = databaseRepos.getComboListItems("12-29")
    var channel4: LiveData<ParamTB> = databaseRepos.getComboListItems("12-30")
}
