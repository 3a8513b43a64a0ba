/*
 * Backs the main datalogger screen with the trend parameter list from the Room database's TrendDao
 * and five combo-list LiveData streams for conditions, sources and the logic operation, the same
 * keys DataloggerSettingsViewModel uses. init fetches the DAO and every stream once and needs the
 * application context to open the database.
 */
package com.renbevik.tddrivetool.presentation.homepage.datalogger.viewModels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.renbevik.tddrivetool.database.DDFRoomDatabase
import com.renbevik.tddrivetool.database.dao.TrendDao
import com.renbevik.tddrivetool.database.entity.ParamTB
import com.renbevik.tddrivetool.database.entity.TrendTB
import com.renbevik.tddrivetool.presentation.homepage.databaseRepos
import com.renbevik.tddrivetool.presentation.homepage.folderName

class DataloggerViewModel(application: Application): AndroidViewModel(application) {
    private val trendDao: TrendDao
    val allTrendParams: LiveData<List<TrendTB>>
    var condition1: LiveData<ParamTB>
    var condition2: LiveData<ParamTB>
    var source1: LiveData<ParamTB>
    var source2: LiveData<ParamTB>
    var logicOperation: LiveData<ParamTB>
    /**
     * This is the same folder that DataloggerLoadViewModel scans for saved files.
     */
    val backupFolderPath: String = folderName.absolutePath + "/Datalogger"
    var backupStatus: String = ""

    init {
        // Construction throws NullPointerException if getDatabase returns null.
        trendDao = DDFRoomDatabase.getDatabase(application.applicationContext)!!.trendDao()
        condition1 = databaseRepos.getComboListItems("12-32")
        condition2 = databaseRepos.getComboListItems("12-35")
        source1 = databaseRepos.getComboListItems("12-31")
        source2 = databaseRepos.getComboListItems("12-34")
        logicOperation = databaseRepos.getComboListItems("12-37")
        allTrendParams = trendDao.getTrendDataList()
    }
}
