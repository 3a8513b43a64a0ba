/*
 * Stores parameter rows and serves them as LiveData, either all rows by paramId, a range on
 * paramShowId, or rows with one exact paramShowId value.
 */
package com.renbevik.tddrivetool.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renbevik.tddrivetool.database.entity.ParamTB

/**
 * The range search includes both bounds, so rows equal to lRange or hRange are returned; the
 * exact-match search yields a single ParamTB, the first row in paramId order.
 */
@Dao
interface ParamDao {

    //插入一个资料
    @Insert(onConflict = OnConflictStrategy.REPLACE)  //表示如果数据库中已经存在主键相同的记录，那么新的记录会替换掉原来的记录
    fun insert(param: ParamTB)

    //获得资料列表
    @Query("SELECT * FROM paramTB ORDER BY paramId ASC")
    fun getparamDataList(): LiveData<List<ParamTB>>

    //搜索参数
    @Query("SELECT * FROM paramTB WHERE paramShowId >= :lRange AND paramShowId <= :hRange ORDER BY paramShowId ASC")  //层级搜索
    fun getParamForSelGroup(lRange: Int, hRange: Int): LiveData<List<ParamTB>>

    //搜索子参数和枚举值
    @Query("SELECT * FROM paramTB WHERE paramShowId = :paramDisplay ORDER BY paramId ASC")
    fun getParamComboItemList(paramDisplay: String) : LiveData<ParamTB>

    //删除所有资料
    @Query("DELETE FROM paramTB")
    fun deleteAll()


}
