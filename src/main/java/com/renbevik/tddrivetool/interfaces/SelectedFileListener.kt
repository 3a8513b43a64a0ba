/*
 * Callback giving a possibly null ParamFile with its position and a status string.
 */
package com.renbevik.tddrivetool.interfaces

import com.renbevik.tddrivetool.models.ParamFile

interface SelectedFileListener {
    fun onFileSelected(file: ParamFile?, position: Int, status: String)
}
