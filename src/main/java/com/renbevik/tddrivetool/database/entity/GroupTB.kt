/*
 * Holds one level of the group tree as a Room row keyed by a number the caller sets.
 */
package com.renbevik.tddrivetool.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * groupId is not generated, so callers must give each group its own value.
 */
@Entity
class GroupTB(
    @PrimaryKey  // 手动指定主键
    @ColumnInfo(name = "groupId")
    var groupId: Int,  //层级代码,用于层级关系 like 520,521 或 52002,52003
    var groupShowId: String, //用于界面显示成5.2.1 or 5.2.2
    var groupName: String,  //层级名称
    var paramRange: String //组别的范围,like 52001-52099/52001-52009
) : Serializable
