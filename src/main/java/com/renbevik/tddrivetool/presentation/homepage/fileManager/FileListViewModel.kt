package com.renbevik.tddrivetool.presentation.homepage.fileManager

import androidx.lifecycle.ViewModel
import com.renbevik.tddrivetool.models.ParamFile
import com.renbevik.tddrivetool.presentation.homepage.folderName
import java.io.File
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Date
import java.util.Locale

class FileListViewModel : ViewModel() {
    private object ReadFileListComparator : Comparator<ParamFile> {
        override fun compare(first: ParamFile, second: ParamFile): Int {
            //  Oldest first; equal dates compare as equal
            if (first.createdDate > second.createdDate) {
                return 1
            }
            if (first.createdDate < second.createdDate) {
                return -1
            }
            return 0
        }
    }

    /**
     * [fileList] stores [ParamFile] from the folder specified in [backupFolderPath] and is refilled
     * by [updateFileList]. Also, [FileListAdapter] accesses file from this list to display.
     */
    val fileList = ArrayList<ParamFile>()

    /**
     * [selected] tells whether a first file has been selected by the user.
     */
    var selected = false
    lateinit var backupFileName: String

    /**
     * If user has selected two files then [selectedPosition1] equals the position of the first file
     * in File List of [FileListAdapter].
     */
    var selectedPosition1 = -1

    /**
     * If user has selected two files then [selectedPosition2] equals the position of the second file
     * in File List of [FileListAdapter].
     */
    var selectedPosition2 = -1

    /**
     * If user has selected two files then [selectedFile1] equals [fileList] at position [selectedPosition1].
     */
    var selectedFile1: ParamFile? = null

    /**
     * If user has selected two files then [selectedFile2] equals [fileList] at position [selectedPosition2].
     */
    var selectedFile2: ParamFile? = null

    /**
     * Path of the folder which stores the parameter backup files.
     */
    val backupFolderPath = "${folderName.absolutePath}/ParameterBackup"

    var backupStatus = ""

    lateinit var backupComments: String

    var backupParameterCount = 0

    var backupGroupCount = 0

    fun getFile(position: Int): ParamFile {
        return fileList[position]
    }


    /**
     * Only .txt files are listed. A missing folder leaves the list empty.
     */
    private fun readFileList() {
        val folder = File(backupFolderPath)

        if (folder.exists()) {
            folder.listFiles()!!.let {
                it.indices.forEach { index ->
                    if (it[index].extension == "txt") {
                        // 12-hour time with an AM/PM marker. The fixed English locale keeps the
                        // marker the same on every device.
                        val formatter =
                            SimpleDateFormat("dd-MM-yyyy h:mm:ss a", Locale.ENGLISH)
                        val fileName = it[index].name
                        val date = formatter.format(Date(it[index].lastModified())).toString()
                        val createdDate = Date(it[index].lastModified())
                        // The id comes from the name, so a file keeps it across refreshes.
                        val newFile = ParamFile(fileName.hashCode().toLong(), fileName, date, createdDate, "")
                        fileList.add(newFile)
                    }
                }
            }
        }
        // Oldest first by modification time.
        fileList.sortWith(ReadFileListComparator)
    }

    fun addFile(file: ParamFile) {
        fileList.add(file)
    }

    fun removeFileAt(position: Int) {
        fileList.removeAt(position)
    }

    fun updateFileList() {
        // Clearing first keeps repeated refreshes from duplicating entries.
        fileList.clear()
        readFileList()
    }
}
