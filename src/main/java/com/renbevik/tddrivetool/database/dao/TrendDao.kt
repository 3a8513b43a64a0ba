/*
 * Stores trend rows keyed by itemID, address and name, and reads them in itemID text order in two
 * forms that run the same SQL.
 */
package com.renbevik.tddrivetool.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renbevik.tddrivetool.database.entity.TrendTB

/**
 * getTrendDataList returns LiveData that re-emits whenever TrendTB changes, while
 * getTrendParamList blocks and returns a one-time snapshot.
 */
@Dao
interface TrendDao {

    //插入一个资料
    @Insert(onConflict = OnConflictStrategy.REPLACE)  //表示如果数据库中已经存在主键相同的记录，那么新的记录会替换掉原来的记录
    fun insert(error: TrendTB)

    //获得资料列表
    @Query("SELECT * FROM TrendTB   ORDER BY itemID ASC")
    fun getTrendDataList(): LiveData<List<TrendTB>>

    //取得趋势参数表
    @Query("SELECT * FROM TrendTB   ORDER BY itemID ASC")
    fun getTrendParamList(): List<TrendTB>

    //删除所有资料
    @Query("DELETE FROM TrendTB")
    fun deleteAll()


}
