/*
 * Stores group rows keyed by groupId and exposes them as LiveData, which Room fills off the main
 * thread and refreshes after each change to GroupTB.
 */
package com.renbevik.tddrivetool.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renbevik.tddrivetool.database.entity.GroupTB

/**
 * groupId is an Int, so the sort is numeric: 520, 521, then 52002.
 */
@Dao
interface GroupDao {

    //插入一个资料
    @Insert(onConflict = OnConflictStrategy.REPLACE)  //表示如果数据库中已经存在主键相同的记录，那么新的记录会替换掉原来的记录
    fun insert(group: GroupTB)

    //获得资料列表
    @Query("SELECT * FROM GroupTB ORDER BY groupId ASC")
    fun getGroupDataList(): LiveData<List<GroupTB>>

    //删除所有资料
    @Query("DELETE FROM GroupTB")
    fun deleteAll()


}
