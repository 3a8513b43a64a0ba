/*
 * Lists the .txt trend files in the TrendData subfolder as ParamFile entries, sorted oldest first,
 * and tracks up to two selected files with their list positions. updateFileList clears the list
 * and rescans the folder. addFile and removeFileAt change the list in place, so a stored position
 * only means something against the list as it is now.
 */
package com.renbevik.tddrivetool.presentation.homepage.trend.viewModels

import androidx.lifecycle.ViewModel
import com.renbevik.tddrivetool.models.ParamFile
import com.renbevik.tddrivetool.presentation.homepage.folderName
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class TrendLoadViewModel : ViewModel()  {
    val fileList = ArrayList<ParamFile>()
    /**
     * Starts at -1, which is outside every list index.
     */
    var selectedPosition1 = -1
    var selectedPosition2 = -1
    var selectedFile1: ParamFile? = null
    var selectedFile2: ParamFile? = null

    /**
     * Throws IndexOutOfBoundsException when position is outside fileList.
     */
    fun getFile(position: Int): ParamFile {
        return fileList[position]
    }

    var selected = false
    lateinit var backupFileName : String
    lateinit var backupComments : String
    val backupFolderPath = folderName.absolutePath + "/TrendData"
    var backupStatus = ""
    var backupParameterCount = 0
    var backupGroupCount = 0

    /**
     * Appends to fileList without clearing it first. Only .txt files are listed, and each
     * ParamFile id comes from the file's name, so a file keeps its id across refreshes.
     */
    private fun readFileList() {
        val filePath = File(backupFolderPath)

        if (filePath.exists()) {
            // listFiles returns null when the path is not a directory or cannot be read, and the
            // !! then throws; exists() does not rule this out.
            val files = filePath.listFiles()!!

            for (i in files.indices) {
                val extensionRequired = arrayOf("txt")  // Filtered extensions
                if (files[i].extension in extensionRequired) {
                    // This uses a 12-hour clock with an English AM/PM marker for display, while
                    // the Date built below is what the sort uses.
                    val fileModifiedDate =
                        SimpleDateFormat("dd-MM-yyyy h:mm:ss a", Locale.ENGLISH)
                            .format(Date(files[i].lastModified())).toString()


                    // Different names can share a hashCode, so two files are not guaranteed
                    // distinct ids.
                    val tempFile = ParamFile(files[i].name.hashCode().toLong(),
                                             files[i].name,
                                             fileModifiedDate,
                                             Date(files[i].lastModified()),
                                             "")

                    fileList.add(tempFile)


                }
            }
        }
        // Sorts ascending by createdDate, so the oldest file comes first; equal dates keep scan
        // order because sortWith is stable. The sort also runs when the folder is missing.
        fileList.sortWith{ file1: ParamFile, file2: ParamFile ->  if (file1.createdDate > file2.createdDate) 1 else if (file1.createdDate < file2.createdDate) -1 else 0}
    }

    fun addFile(file: ParamFile) {
        fileList.add(file)
    }

    fun removeFileAt(position: Int) {
        fileList.removeAt(position)
    }

    /**
     * Clearing first keeps entries from being duplicated, because readFileList only appends.
     */
    fun updateFileList(){
        fileList.clear()
        readFileList()
    }
}
