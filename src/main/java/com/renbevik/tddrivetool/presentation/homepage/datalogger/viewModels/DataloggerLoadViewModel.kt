/*
 * Keeps the datalogger load screen's list of saved ".txt" files from the Datalogger subfolder of
 * folderName, plus slots for two chosen files and their list positions. updateFileList empties the
 * list and rescans the folder through readFileList, which wraps each matching file as a ParamFile
 * and sorts the list by createdDate. getFile, addFile and removeFileAt then work on that list by
 * index, so the positions in selectedPosition1 and selectedPosition2 refer to its order after the
 * latest rescan.
 */
package com.renbevik.tddrivetool.presentation.homepage.datalogger.viewModels

import androidx.lifecycle.ViewModel

import com.renbevik.tddrivetool.models.ParamFile
import com.renbevik.tddrivetool.presentation.homepage.folderName

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DataloggerLoadViewModel: ViewModel() {
    var selected: Boolean = false
    val fileList: ArrayList<ParamFile> = arrayListOf()
    var selectedFile1: ParamFile? = null
    var selectedFile2: ParamFile? = null
    /**
     * Both positions start at -1, which is never a valid list index.
     */
    var selectedPosition1: Int = -1
    var selectedPosition2: Int = -1
    lateinit var backupFileName: String
    val backupFolderPath: String = folderName.absolutePath + "/Datalogger"
    var backupGroupCount: Int = 0
    var backupParameterCount: Int = 0
    lateinit var backupComments: String
    var backupStatus: String = ""

    /**
     * Appends to fileList without clearing it, so a second call would list every file twice;
     * updateFileList clears the list first.
     */
    private fun readFileList() {
        val directoryPath = backupFolderPath
        val directory = File(directoryPath)
        if (directory.exists()) {
            val files = directory.listFiles()
            // ParamFile ids come from the file names, so a file keeps its id across refreshes.
            for (index in files!!.indices) {
                val extensionArr = arrayOf("txt")
                // The match is exact and case-sensitive, so a name ending in "TXT" is skipped.
                if (files[index].extension in extensionArr) {
                    // Shows the last-modified time as day-month-year, with a 12-hour clock and an
                    // English AM/PM marker.
                    val dateFormat = SimpleDateFormat("dd-MM-yyyy h:mm:ss a", Locale.ENGLISH)

                    fileList.add(
                        ParamFile(
                            files[index].name.hashCode().toLong(),
                            files[index].name,
                            dateFormat.format(Date(files[index].lastModified())).toString(),
                            Date(files[index].lastModified()),
                            ""
                        )
                    )
                }
            }
        }

        // Returns 1, -1 or 0, which gives ascending createdDate order.
        fileList.sortWith { o1, o2 ->
            if (o1.createdDate > o2.createdDate)
                1
            else if (o1.createdDate < o2.createdDate)
                -1
            else
                0
        }
    }

    fun getFile(position: Int): ParamFile {
        return fileList[position]
    }

    /**
     * Adds at the end without re-sorting.
     */
    fun addFile(file: ParamFile) {
        fileList.add(file)
    }

    fun removeFileAt(position: Int) {
        fileList.removeAt(position)
    }

    fun updateFileList() {
        fileList.clear()
        readFileList()
    }
}
