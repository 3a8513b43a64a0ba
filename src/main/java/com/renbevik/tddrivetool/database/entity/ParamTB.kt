package com.renbevik.tddrivetool.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.renbevik.ddfparserlibrary.dataModel.ParamItemData
import java.io.Serializable

/**
 * paramId is the caller-set key. paramShowId is the display form that ParamDao's range and
 * equality searches match on. subParamList starts empty.
 */
@Entity
class ParamTB (
    @PrimaryKey
    val paramId: Int,// ID  //唯一值 like 520
    val paramShowId: String,// 显示的ID，like  5.2.1
    val name: String,// 名称  group或是 param 的名称
    var type: String,// 类型
    var size: String,// 字节数
    var field: String,// 串接字节 Field=2
    var unitName: String,// 单位名称
    var paramAttr: String,// 参数属性
    var cmdAttr: String,// 命令属性
    var fieldAttr: String,// 字段属性
    var min: Double,// 最小值
    var max: Double,// 最大值
    var default: Double,// 预设值
    var address: String,// 地址
    var addressValue: Double,// 地址(显示用)
    var subParamList: MutableList<ParamItemData> = mutableListOf()//子参数
) :Serializable
