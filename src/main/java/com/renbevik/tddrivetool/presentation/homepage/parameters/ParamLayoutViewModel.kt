/*
 * Holds the parameter layout's state: a parameter list, a count that is set separately, the chosen
 * group, and scheduled tasks keyed by string. Because they are collected in one map, cancelAllTask
 * can stop all of them at once.
 */
package com.renbevik.tddrivetool.presentation.homepage.parameters

import androidx.lifecycle.ViewModel

import com.renbevik.tddrivetool.database.entity.GroupTB
import com.renbevik.tddrivetool.database.entity.ParamTB

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.ScheduledFuture

class ParamLayoutViewModel : ViewModel() {
    private var paramList: ArrayList<ParamTB> = arrayListOf<ParamTB>()
    /**
     * Stored independently of paramList.size, so callers must keep the two in step themselves.
     */
    private var paramCount : Int = 0
    lateinit var selectedGroup: GroupTB

    /**
     * LinkedHashMap keeps insertion order. Reusing a key replaces its entry, so only the latest
     * task under that key stays reachable for cancelAllTask.
     */
    private val mRunningTasks: MutableMap<String, ScheduledFuture<*>> = LinkedHashMap()


    fun getParamList(): ArrayList<ParamTB> {
        return this.paramList
    }
    fun addParamList(item: ParamTB) {
        this.paramList.add(item)
    }
    fun clearParamList() {
        this.paramList.clear()
    }
    fun getParamCount() : Int{
        return this.paramCount
    }
    fun setParamCount(count: Int) {
        this.paramCount = count
    }
    /**
     * Exposes the live map through a read-only type.
     */
    fun getRunningTaskList(): Map<String, ScheduledFuture<*>>  {
        return mRunningTasks
    }
    fun setRunningTask(key: String, task: ScheduledFuture<*>) {
        this.mRunningTasks[key] = task
    }
    /**
     * Cancels with interruption allowed, then empties the map so the same futures are not
     * cancelled twice.
     */
    fun cancelAllTask() {
        for (task in this.mRunningTasks.values) {
            task.cancel(true)
        }
        this.mRunningTasks.clear()
    }
}
