package com.renbevik.tddrivetool.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * errorId alone is the key. errorCodeNum is the numeric code that ErrorDao sorts and looks up by.
 */
@Entity
class ErrorTB(
    @PrimaryKey
    var errorId: String, //唯一值
    var errorCode: String, //错误代码e like E250
    var errorCodeNum: Int,//错误代码int like 0x2510
    var errorName: String, //错误名称
    var errorContent: String,//错误内容描述
    var errorDetailName: String,//错误详细内容
    var errorSolution: String,//解决方案

    ) : Serializable
