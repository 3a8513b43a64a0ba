/*
 * Defines the app's Room database, with one abstract accessor per DAO, a call that empties every
 * table, and a process-wide instance built lazily under a lock. Callers get the instance through
 * getDatabase and then reach the tables through the DAO methods.
 */
package com.renbevik.tddrivetool.database

import android.content.Context

import androidx.room.Room
import androidx.room.RoomDatabase

import com.renbevik.tddrivetool.database.dao.DashboardDao
import com.renbevik.tddrivetool.database.dao.DeviceInfoDao
import com.renbevik.tddrivetool.database.dao.ErrorDao
import com.renbevik.tddrivetool.database.dao.EventLogDao
import com.renbevik.tddrivetool.database.dao.GroupDao
import com.renbevik.tddrivetool.database.dao.ParamDao
import com.renbevik.tddrivetool.database.dao.TrendDao
import com.renbevik.tddrivetool.database.dao.WarningDao

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class DDFRoomDatabase: RoomDatabase() {
    abstract fun deviceInfoDao(): DeviceInfoDao
    abstract fun groupDao(): GroupDao
    abstract fun paramDao(): ParamDao
    abstract fun dashboardDao(): DashboardDao
    abstract fun warningDao(): WarningDao
    abstract fun errorDao(): ErrorDao
    abstract fun eventLogDao(): EventLogDao
    abstract fun trendDao(): TrendDao

    /**
     * withContext waits for the child it launches, so the caller resumes only after clearAllTables
     * has finished on the IO dispatcher.
     */
    suspend fun deleteTables()
    {
        withContext(Dispatchers.IO)
        {
            launch {
                clearAllTables()
            }
        }
    }

    companion object {
        /**
         * Volatile makes a write by one thread visible to the unlocked null check in other
         * threads.
         */
        @Volatile
        private var INSTANCE: DDFRoomDatabase? = null

        internal fun getDatabase(context: Context): DDFRoomDatabase?
        {
            if (INSTANCE == null)
            {
                synchronized(DDFRoomDatabase::class.java)
                {
                    // The check is repeated inside the lock so that two threads which both saw
                    // null build only one database.
                    if (INSTANCE == null)
                    {
                        INSTANCE = Room.databaseBuilder(context, DDFRoomDatabase::class.java, "ddf_database")
                            .fallbackToDestructiveMigration() // 在資料庫架構改變(異動table或欄位時) 先將舊的資料刪除, 重建資料庫與其架構
                            .build()
                    }
                }
            }
            return INSTANCE
        }
    }
}
