/*
 * Tracks two storage slots, parameter backups at index 0 and trend data at index 1. Each slot has
 * a stored switch state, a stored limit and a live file count. The switch state and limit are read
 * from sharedRepository at construction and written back whenever they change. The counts come
 * from listing the two folders under folderName.
 */
package com.renbevik.tddrivetool.presentation.homepage.settings

import androidx.lifecycle.ViewModel

import com.renbevik.tddrivetool.presentation.homepage.folderName
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository

import java.io.File

class AppSettingsViewModel : ViewModel() {
    /**
     * Counts of directory entries, not bytes.
     */
    private var actualFileSize : Array<Int> = Array(2) {i -> 0}
    /**
     * Any index outside 0..1 throws ArrayIndexOutOfBoundsException in every accessor.
     */
    private var checkedArray : Array<Boolean> = arrayOf(sharedRepository.getBackupFileStatus(), sharedRepository.getTrendFileStatus())
    private var backupSizeLimit: Array<Int> = arrayOf(sharedRepository.getBackupFileLimit(), sharedRepository.getTrendFileLimit())
    private val backupFolderPath = folderName.absolutePath + "/ParameterBackup"
    /**
     * Runs after the property initializers, so backupFolderPath is already set here.
     */
    init {
        actualFileSize[0] = getBackupFolderSize()
        actualFileSize[1] = getTrendFolderSize()
    }

    fun getCheckedArray(position: Int): Boolean {
        return this.checkedArray[position]
    }

    /**
     * Any position other than 0 is treated as the trend slot.
     */
    fun setCheckedArray(position: Int, state: Boolean) {
        this.checkedArray[position] = state
        if(position == 0) {
            sharedRepository.setBackupFileStatus(state)
        } else {
            sharedRepository.setTrendFileStatus(state)
        }
    }
    /**
     * Counts only direct entries of the folder. A folder that does not exist counts as 0.
     */
    private fun getBackupFolderSize() : Int {
        val backupFolder = File(backupFolderPath)
        if(backupFolder.exists()) {
            return backupFolder.listFiles()!!.size
        } else {
            return 0
        }
    }
    fun getSizeLimit(index: Int): Int {
        return this.backupSizeLimit[index]
    }
    /**
     * As in setCheckedArray, any index other than 0 writes the trend limit.
     */
    fun setSizeLimit(index: Int, limit: Int) {
        if(index == 0) {
            this.backupSizeLimit[0] = limit
            sharedRepository.setBackupFileLimit(limit)
        } else {
            this.backupSizeLimit[1] = limit
            sharedRepository.setTrendFileLimit(limit)
        }
    }
    fun updateActualFileSize() {
        this.actualFileSize[0] = getBackupFolderSize()
        this.actualFileSize[1] = getTrendFolderSize()
    }
    fun getActualSize(index: Int): Int {
        return this.actualFileSize[index]
    }
    private fun getTrendFolderSize() : Int {
        val trendFolder = File(folderName, "TrendData")
        return if(trendFolder.exists()) trendFolder.listFiles()!!.size else 0
    }

}
