/*
 * Holds the monitor screen's dashboard cards, favourites, toggle side and scheduled tasks, and
 * loads both lists from sharedRepository when it is created. Only setToggleStatus, setFavList and
 * setParamList write to sharedRepository; the add, remove, move and clear methods change the
 * in-memory lists without calling it. Scheduled tasks are stored by key so they can be cancelled
 * one at a time or all together.
 */
package com.renbevik.tddrivetool.presentation.homepage.monitor

import android.view.View
import androidx.lifecycle.ViewModel
import com.renbevik.tddrivetool.models.Parameter
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.polyak.iconswitch.IconSwitch.Checked
import java.util.concurrent.ScheduledFuture

class MonitorViewModel : ViewModel() {

    private var paramList: ArrayList<Parameter> = sharedRepository.getDashboardCard()


    val runningTasks = mutableMapOf<String, ScheduledFuture<*>>()

    private var toggleState: Checked? = null

    @get:JvmName("getmResume")
    @set:JvmName("setmResume")
    var mResume = false

    // maintains favourite state through-out screen changes
    private var favList: ArrayList<Parameter> = sharedRepository.getFavourites()
    var longPressedCard: View? = null

    /******************** Toggle Activity *********************/

    fun getToggleStatus(): Checked? {
        // Any stored value other than exactly "LEFT" maps to Checked.RIGHT.
        toggleState = if(sharedRepository.getToggleState() == "LEFT")
            Checked.LEFT
                      else
            Checked.RIGHT
        return toggleState
    }

    fun setToggleStatus(state: String) {
       toggleState = if(state == "LEFT") Checked.LEFT else Checked.RIGHT
        sharedRepository.setToggleState(state)
    }

    fun toggleState(): Checked? {
        return toggleState
    }

    /********************* Scheduled Task ********************/

    fun setRunningTask(key: String, task: ScheduledFuture<*>) {
        runningTasks[key] = task
    }

    fun cancelTask(key: String) {
        // The !! throws if no task is stored under key; cancel(true) may interrupt a task that is
        // running before its entry is removed.
        runningTasks[key]!!.cancel(true)
        runningTasks.remove(key)
    }

    fun cancelAllTask() {
        for (runningTask in runningTasks.values) {
            runningTask.cancel(true)
        }
        runningTasks.clear()
    }


    /******************* Favourite Activity *******************/

    fun addFavourite(param: Parameter) {
        favList.add(param)
    }

    fun removeFavourite(param: Parameter) {
        favList.remove(param)
    }

    fun getFavList(): ArrayList<Parameter> {
        return favList
    }

    /**
     * Replaces the list reference and persists it, so getFavList returns the new list after this
     * call.
     */
    fun setFavList(list: ArrayList<Parameter>) {
        favList = list
        sharedRepository.setFavourites(list)
    }

    fun clearFavList() {
        favList.clear()
    }


    /******************* ParamList Activity *******************/

    fun getParamList(): ArrayList<Parameter> {
        return paramList
    }

    fun setParamList(list: ArrayList<Parameter>) {
        this.paramList = list
        sharedRepository.setDashboardCard(list)
    }

    fun addParameter(toPosition: Int, fromPosition: Int) {
        // removeAt runs first and shifts later items, so toPosition counts positions after the
        // removal; for example, moving index 0 to 2 in [a,b,c] gives [b,c,a].
        paramList.add(toPosition, paramList.removeAt(fromPosition))
    }

    fun addParameter(toPosition: Int, param: Parameter) {
        paramList.add(toPosition, param)
    }

    fun addAllParameters(list: ArrayList<Parameter>) {
        paramList.addAll(list)
    }

    fun removeParameterAt(position: Int) {
        paramList.removeAt(position)
    }

    fun getParameter(position: Int) :Parameter {
        return paramList[position]
    }

    fun getDefaultMonitorCards(): ArrayList<Parameter> {
        return sharedRepository.getDefaultDashboardCard()
    }

}
