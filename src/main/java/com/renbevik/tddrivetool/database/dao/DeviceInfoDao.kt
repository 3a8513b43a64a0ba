/*
 * Keeps device information rows in Room: insert overwrites a row that matches on itemID, address
 * and name, the list returns all rows, and deleteAll clears the table.
 */
package com.renbevik.tddrivetool.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renbevik.tddrivetool.database.entity.DeviceInfoTB

/**
 * Every method blocks the caller, and the list sorts itemID as text, so "12" comes before "2".
 */
@Dao
interface DeviceInfoDao {

    //插入一个资料
    @Insert(onConflict = OnConflictStrategy.REPLACE)  //表示如果数据库中已经存在主键相同的记录，那么新的记录会替换掉原来的记录
    fun insert(error: DeviceInfoTB)

    //获得资料列表
    @Query("SELECT * FROM DeviceInfoTB  ORDER BY itemID ASC")
    fun getDeviceInfoDataList(): List<DeviceInfoTB>

    //删除所有资料
    @Query("DELETE FROM DeviceInfoTB")
    fun deleteAll()


}
