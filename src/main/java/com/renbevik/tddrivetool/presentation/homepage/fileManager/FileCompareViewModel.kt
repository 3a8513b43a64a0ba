/*
 * Keeps the compared groups and both file names across view recreation; FileCompareFragment fills
 * them from its arguments.
 */
package com.renbevik.tddrivetool.presentation.homepage.fileManager

import androidx.lifecycle.ViewModel

import com.renbevik.tddrivetool.models.CompareGroupData

class FileCompareViewModel:ViewModel() {

    var dataFile: ArrayList<CompareGroupData>? = null

    lateinit var fileName1: String

    lateinit var fileName2: String
}
