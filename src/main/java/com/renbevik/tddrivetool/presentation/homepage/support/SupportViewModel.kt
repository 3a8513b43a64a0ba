/*
 * Holds the state of the support screen. Attachments are kept as two parallel lists, one of URIs
 * and one of display names, that must stay index-aligned. Recipients build up in an array. The
 * sender signature is built once, on first use, from the shared repository's user details. It also
 * exposes five combo-list LiveData items from the database repository and a fixed zip path in the
 * backup folder.
 */
package com.renbevik.tddrivetool.presentation.homepage.support

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.renbevik.tddrivetool.database.entity.ParamTB
import com.renbevik.tddrivetool.presentation.homepage.databaseRepos
import com.renbevik.tddrivetool.presentation.homepage.folderName
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import java.io.File

class SupportViewModel : ViewModel() {
    val backupFolderPath = folderName.absolutePath
    var backupStatus = ""
    var backupParameterCount = 0
    var backupGroupCount = 0
    var mailToList = arrayOf<String>()
        private set
    private lateinit var mailFrom : String
    val attachedFileNames = ArrayList<String>()
    val attachedFiles = ArrayList<Uri>()
    val attachedFile = File(backupFolderPath,"attachment.zip")
    var condition1: LiveData<ParamTB> = databaseRepos.getComboListItems("12-32")
    var condition2: LiveData<ParamTB> = databaseRepos.getComboListItems("12-35")
    var source1: LiveData<ParamTB> = databaseRepos.getComboListItems("12-31")
    var source2: LiveData<ParamTB> = databaseRepos.getComboListItems("12-34")
    var logicOperation: LiveData<ParamTB> = databaseRepos.getComboListItems("12-37")
    /**
     * Adds to both lists together, so one position refers to the same attachment in each.
     */
    fun addAttachedFile(file: Uri, name : String){
        attachedFiles.add(file)
        attachedFileNames.add(name)
    }

    /**
     * Removes the same index from both lists. An out-of-range pos throws from the first removeAt,
     * before either list has changed.
     */
    fun removeAttachedFile(pos : Int){
        attachedFiles.removeAt(pos)
        attachedFileNames.removeAt(pos)
    }

    fun getFileName(pos : Int) : String{
        return attachedFileNames[pos]
    }

    /**
     * The result is cached after the first call, so later changes to the user details are not
     * reflected in this view model.
     */
    fun getMailFrom(): String{
        if (!::mailFrom.isInitialized){
            val userInfo = sharedRepository.getUserDetails()

            mailFrom = "${userInfo.fullName}\n"+
                       "${userInfo.company}\n"+
                       "Ph.: ${userInfo.phone}"

        }
        return mailFrom
    }


    /**
     * plus returns a new array, so each call copies the whole array, and the same address can be
     * added twice.
     */
    fun setMailToList(mailID : String){
        mailToList = mailToList.plus(mailID)
    }

    fun clearMailToList(){
        if (mailToList.isNotEmpty()){
            mailToList = arrayOf()
        }
    }
}
