package com.renbevik.tddrivetool.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.renbevik.ddfparserlibrary.dataModel.ParamItemData
import java.io.Serializable

/**
 * paramId is the caller-set key. paramShowId is the display form that ParamDao's range and
 * equality searches match on. SubParamList starts empty.
 */
@Entity
class ParamTB (
    @PrimaryKey
    val paramId: Int,// ID  //唯一值 like 520
    val paramShowId: String,// 显示的ID，like  5.2.1
    val Name: String,// 名称  group或是 param 的名称
    var Type: String,// 类型
    var Size: String,// 字节数
    var Field: String,// 串接字节 Field=2
    var UnitName: String,// 单位名称
    var ParamAttr: String,// 参数属性
    var CmdAttr: String,// 命令属性
    var FieldAttr: String,// 字段属性
    var Min: Double,// 最小值
    var Max: Double,// 最大值
    var Default: Double,// 预设值
    var Address: String,// 地址
    var AddressValue: Double,// 地址(显示用)
    var SubParamList: MutableList<ParamItemData> = mutableListOf()//子参数
) :Serializable
