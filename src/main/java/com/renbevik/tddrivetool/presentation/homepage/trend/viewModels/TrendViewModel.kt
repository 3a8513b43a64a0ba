/*
 * Drives live trend plotting. Trend parameters load from Room as LiveData, and a per-channel
 * request list built from them is published to the shared repository. A 1 ms timer advances a
 * timestamp while the trend switch is on and cancels itself once it is off. Response bytes are
 * turned into plot values, shifted by a per-parameter offset and scaled by a gain, or into strings
 * for saving. Scheduled futures are stored by key so they can be cancelled one at a time or all
 * together.
 */
package com.renbevik.tddrivetool.presentation.homepage.trend.viewModels

import android.app.Application
import android.os.Handler
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.renbevik.tddrivetool.database.DDFRoomDatabase
import com.renbevik.tddrivetool.database.dao.TrendDao
import com.renbevik.tddrivetool.database.entity.TrendTB
import com.renbevik.tddrivetool.models.Parameter
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.utils.converters.ResponseByteConverter
import com.scichart.core.utility.DoubleUtil
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ScheduledFuture

class TrendViewModel (application: Application): AndroidViewModel(application) {
    var timeStamp = 0.0
    /**
     * Must be assigned before timer() runs, or access throws. A Timer that timer() has cancelled
     * cannot be scheduled again, so a fresh one must be assigned.
     */
    lateinit var timer: Timer
    val runningTasks: MutableMap<String, ScheduledFuture<*>> = LinkedHashMap()
    /**
     * Handler() with no argument binds to the looper of the thread that constructs the view model,
     * and every timestamp update runs there.
     */
    val handler = Handler()
    private val trendDao: TrendDao = DDFRoomDatabase.getDatabase(application.applicationContext)!!.trendDao()
    val allTrendParams: LiveData<List<TrendTB>> = trendDao.getTrendDataList()
    var requestDataList = ArrayList<Parameter>()
    /**
     * Replacing an existing key drops the old future from the map without cancelling it.
     */
    fun setRunningTask(key: String, task: ScheduledFuture<*>){
        runningTasks[key] = task
    }
    fun cancelTask(key: String){
        // The !! throws NullPointerException when no task is stored under key; cancel(true) also
        // interrupts a running task.
        val taskInterval = runningTasks[key]!!
        taskInterval.cancel(true)
        runningTasks.remove(key)
    }

    fun cancelAllTask(){
        for (i in runningTasks.values){
            i.cancel(true)
        }
        runningTasks.clear()
    }





    fun updateRequestData(param: String, channelNum: Int, plotStatus: Boolean, datatype: String) {
        // value stays null until the LiveData has delivered data, and the !! then throws.
        for ( i in allTrendParams.value!!){
            if (param == i.name) {
                // Channels are 1-based and stored at index channelNum-1. With 3 entries and
                // channelNum 2, index 1 is removed and the new Parameter goes in its place. With 2
                // entries and channelNum 3, it appends. channelNum must not exceed size+1, or add
                // throws.
                if (requestDataList.size >= channelNum)
                        requestDataList.removeAt(channelNum-1)

                requestDataList.add(channelNum-1, Parameter(channelNum, i.name, i.address, i.scale, datatype, i.itemID,plotStatus))
                // Republishes the whole list after each matching parameter.
                sharedRepository.setSelectedTrendParamData(requestDataList)

              }
        }}


    /**
     * A tick is scheduled every 1 ms, and each tick adds 0.001, so 1000 ticks add 1.0.
     */
    fun timer() {
        val schTimerTask = object : TimerTask() {
            override fun run() {
                handler.post(Runnable {
                    // advance the timestamp while trend is on, otherwise stop the timer
                    if(HomePageActivity.trendSwitchState) {
                        // Rounding to 4 places keeps repeated 0.001 additions from building
                        // floating-point drift.
                        timeStamp = DoubleUtil.round(timeStamp+0.001,4)
                        Log.d("TimeStamp Value", "TimeStamp $timeStamp ")
                    } else {
                        timer.cancel()
                    }
                })
            }
        }
        val mTimer = timer
        mTimer.scheduleAtFixedRate(schTimerTask, 0, 1)
    }

    fun yAxisData(data: ByteArray, parameter: Parameter): Double {
        // paramId is 1-based. This lookup is outside the try, so an out-of-range id throws to the
        // caller.
        val settingsData = sharedRepository.getTrendSettingsData()[parameter.paramId-1]

        // Stays 0.0 when conversion throws, so unreadable bytes plot as zero.
        var valueToShow = 0.0

        try {
            when (parameter.paramName) {
                "Active Warning" -> valueToShow = ((ResponseByteConverter.activeWarningByteConverter(data)).toDouble()+settingsData.offset)*settingsData.gain

                "Active Fault" -> valueToShow = ((ResponseByteConverter.activeFaultByteConverter(data)).toDouble()+settingsData.offset)*settingsData.gain
                else -> {
                    // The offset is added before the gain: a converted 10 with offset 2 and gain
                    // 0.5 gives (10+2)*0.5 = 6.0.
                    valueToShow = ((ResponseByteConverter.numericByteConverter(data, parameter.paramDecimal, parameter.paramUnit)).toDouble()+settingsData.offset)*settingsData.gain

                }
            }
        } catch (e: Exception) {
            Log.d(
                "Data not available",
                " Error when Converting response Data: $e"
            )
        }
        return valueToShow
    }


    fun yAxisSaveData(data: ByteArray, parameter: Parameter): String {
        // Returns an empty string on failure. No offset or gain is applied, so saved values are
        // the raw converted text.
        var valueToShow = ""
        try {
            when (parameter.paramName) {
                "Active Warning" -> valueToShow = ResponseByteConverter.activeWarningByteConverter(data)

                "Active Fault" -> valueToShow = ResponseByteConverter.activeFaultByteConverter(data)
                else -> {
                    valueToShow = ResponseByteConverter.trendDataConverter(data, parameter.paramUnit)

                }
            }
        } catch (e: Exception) {
            Log.d(
                "Data not available",
                " Error when Converting response Data: $e"
            )
        }
        return valueToShow
    }



}
