/*
 * Loads the support mail list from sharedRepository when the view model is created. It lets
 * callers add, remove, replace and read entries in memory by position. setMailList writes the
 * current list back to the repository.
 */
package com.renbevik.tddrivetool.presentation.homepage.settings

import androidx.lifecycle.ViewModel
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository

class SupportSettingsViewModel: ViewModel() {
    val mailList : ArrayList<String> = sharedRepository.getSupportMails()

    fun setMailList(){
        sharedRepository.setSupportMails(mailList)
    }

    fun addMailtoList(mail: String){
        mailList.add(mail)
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException here and in the other positional
     * methods.
     */
    fun deleteMailFromList(position: Int){
        mailList.removeAt(position)
    }

    fun editMailInList(position: Int, mail: String){
        mailList[position] = mail
    }

    fun getMail(position: Int): String{
        return mailList[position]
    }
}
