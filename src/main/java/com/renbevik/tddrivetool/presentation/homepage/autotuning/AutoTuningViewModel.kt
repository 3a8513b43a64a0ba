/*
 * Holds scheduled tasks under string keys in a ViewModel, so they survive view recreation and can
 * all be cancelled at once, alongside a resume flag.
 */
package com.renbevik.tddrivetool.presentation.homepage.autotuning

import androidx.lifecycle.ViewModel
import java.util.concurrent.ScheduledFuture

class AutoTuningViewModel : ViewModel() {

    private val mRunningTasks = mutableMapOf<String, ScheduledFuture<*>>()

    fun getRunningTask() = mRunningTasks

    fun setRunningTask(key: String, task: ScheduledFuture<*>) { mRunningTasks[key] = task }

    fun cancelAllTask() {
        mRunningTasks.values.forEach { it.cancel(true)}
        mRunningTasks.clear()
    }

    @get:JvmName("getmResume")
    @set:JvmName("setmResume")
    var mResume = false
}
