/*
 * Callback that receives a list of mail strings to check for emptiness.
 */
package com.renbevik.tddrivetool.interfaces

import java.util.ArrayList

interface EmptySupportMailListener {
    fun isMailListEmpty(mailList: ArrayList<String>)
}
