/*
 * Stores warning definitions in Room and reads them as a list sorted by the numeric warning code
 * or as one row found by that code.
 */
package com.renbevik.tddrivetool.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renbevik.tddrivetool.database.entity.WarningTB

/**
 * Only warningId is the key, so REPLACE never merges rows that share warningCodeNum; getWarning
 * returns the first of those it reads.
 */
@Dao
interface WarningDao {

    //插入一个资料
    @Insert(onConflict = OnConflictStrategy.REPLACE)  //表示如果数据库中已经存在主键相同的记录，那么新的记录会替换掉原来的记录
    fun insert(warning: WarningTB)

    //获得资料列表
    @Query("SELECT * FROM WarningTB  ORDER BY warningCodeNum ASC")
    fun getWarningDataList(): List<WarningTB>

    // 查询单一 WarningTB 资料
    @Query("SELECT * FROM WarningTB WHERE warningCodeNum = :warning")
    fun getWarning(warning: Int): WarningTB

    //删除所有资料
    @Query("DELETE FROM WarningTB")
    fun deleteAll()


}
