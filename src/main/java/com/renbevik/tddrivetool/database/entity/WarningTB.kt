/*
 * Holds one warning definition as a serializable Room row keyed by the text warningId.
 */
package com.renbevik.tddrivetool.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * warningCodeNum is neither a key nor unique, so several rows may share it.
 */
@Entity
class WarningTB(
    @PrimaryKey
    var warningId: String, //唯一值
    var warningCode: String, //警告代码
    var warningCodeNum: Int,//警告代码int
    var warningName: String, //警告名称
    var warningDetailName: String,//警告详细内容
    var warningSolution: String,//解决方案
) : Serializable
