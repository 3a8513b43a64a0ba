/*
 * Stores error definitions in Room and reads them back either as a full list sorted by numeric
 * error code or as one row matched on that code.
 */
package com.renbevik.tddrivetool.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renbevik.tddrivetool.database.entity.ErrorTB

/**
 * Insert replaces rows only on the errorId key, so errorCodeNum can repeat; getError then returns
 * the first matching row Room reads.
 */
@Dao
interface ErrorDao {

    //插入一个资料
    @Insert(onConflict = OnConflictStrategy.REPLACE)  //表示如果数据库中已经存在主键相同的记录，那么新的记录会替换掉原来的记录
    fun insert(error: ErrorTB)

    //获得资料列表
    @Query("SELECT * FROM ErrorTB  ORDER BY errorCodeNum ASC")
    fun getErrorDataList(): List<ErrorTB>

    // 查询单一 ErrorTB 资料
    @Query("SELECT * FROM ErrorTB WHERE errorCodeNum = :errorAddress")
    fun getError(errorAddress: Int): ErrorTB

    //删除所有资料
    @Query("DELETE FROM ErrorTB")
    fun deleteAll()


}
