/*
 * Holds the documents shown on the documents screen, starting from the list stored in
 * sharedRepository and kept in step with the .pdf and .html files in the DocumentBackup folder
 * under folderName. updateFileList adds files found on disk and drops entries whose files are
 * gone, and it saves the list back only when something changed. addFile also saves, while
 * removeFileAt and dragFile change only the in-memory list.
 */
package com.renbevik.tddrivetool.presentation.homepage.documents

import androidx.lifecycle.ViewModel
import com.renbevik.tddrivetool.models.ParamFile
import com.renbevik.tddrivetool.presentation.homepage.folderName
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DocumentsViewModel : ViewModel() {

  val fileList: ArrayList<ParamFile> = sharedRepository.getDocumentFileList()
  val backupFolderPath = folderName.absolutePath + "/DocumentBackup"
  var selected: Boolean = false
  private var backupFileName: String? = null
  private var backupComments: String? = null

  fun getFile(position: Int): ParamFile {
    return fileList[position]
  }

  private fun readFileList() {
    val folder = File(backupFolderPath)
    var bListChanged = false
    if (folder.exists()) {
      val backupFileList = folder.listFiles()!!
      // Both name snapshots are taken before the loops, so entries added in the first loop are not
      // checked again in the second.
      val tempFileNameList = fileList.map { it.fileName }
      val backupFileNameList = backupFileList.map { it.name }
      for (i in backupFileList.indices) {
        // Only check .pdf and .html files
        val fileExt = arrayOf( "pdf", "html")
        if (fileExt.contains(backupFileList[i].extension)) {
          // The id comes from the name, so it stays the same while the file is listed.
          val param = ParamFile(backupFileList[i].name.hashCode().toLong(),
            backupFileList[i].name,
            SimpleDateFormat("dd-MM-yyyy h:mm:ss a", Locale.ENGLISH).format(Date(backupFileList[i].lastModified())).toString(),
            Date(backupFileList[i].lastModified()),
            "")
          if (!tempFileNameList.contains(param.fileName)) {
            fileList.add(param)
            bListChanged = true
          }
        }
      }
      var removedCount = 0
      for (i in tempFileNameList.indices) {
        if (!backupFileNameList.contains(tempFileNameList[i])) {
          // New entries are only appended, so older entries keep their order, and i minus the
          // removals so far still points at old entry i. With a, b, c listed and a, c, d on disk,
          // d is appended and b is removed at index 1, leaving a, c, d.
          fileList.removeAt(i - removedCount)
          ++removedCount
          bListChanged = true
        }
      }
      if (bListChanged) {
        sharedRepository.setDocumentFileList(fileList)
      }
    }
  }

  fun addFile(file: ParamFile) {
    fileList.add(file)
    sharedRepository.setDocumentFileList(fileList)
  }

  fun removeFileAt(position: Int) {
    fileList.removeAt(position)
  }

  fun updateFileList() {
    readFileList()
  }

  fun setBackupFileName(filename: String) {
    backupFileName = filename
  }

  fun setBackupComments(comments: String) {
    backupComments = comments
  }

  fun dragFile(toPosition: Int, fromPosition: Int) {
    fileList.add(toPosition, fileList.removeAt(fromPosition))
  }

}
