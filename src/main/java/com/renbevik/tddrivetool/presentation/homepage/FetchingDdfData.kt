/*
 * Starts the activity's processAllPages on the IO dispatcher within the receiver scope. It stores
 * the job in homeTask, replacing any earlier reference.
 */
package com.renbevik.tddrivetool.presentation.homepage

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/* :: !! :: DATABASE PROCESSING  */
fun CoroutineScope.fetchingDdfData(activity: HomePageActivity) {
    Log.d(activity.TAG, "getting Data from database processAllPages() called")
    activity.homeTask = launch(context = Dispatchers.IO) {
        activity.processAllPages()
    }
}
