/*
 * Describes one parameter file, with its creation info held both as a String and as a Date.
 */
package com.renbevik.tddrivetool.models

import java.util.Date

data class ParamFile(var  fileId: Long,var fileName:String, var  createdOn:String, var createdDate: Date, var comment:String)
