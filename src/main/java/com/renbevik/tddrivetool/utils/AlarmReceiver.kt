/*
 * Accumulates how long the app has run and, when the device is offline and that total grows large
 * enough, clears the licence and reopens LicenceActivity. On each broadcast, onReceive adds the
 * time since startTime to the stored elapsed time. isOnline then resets that stored value to zero
 * whenever an active network exists. A boot broadcast also clears the licence first. Any
 * exception, including one from a null intent or context, is caught and only logged.
 */
package com.renbevik.tddrivetool.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

import com.renbevik.tddrivetool.presentation.homepage.licence.LicenceActivity
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.presentation.homepage.startTime

class AlarmReceiver : BroadcastReceiver() {

    private val TAG: String = AlarmReceiver::class.java.simpleName

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            if (intent!!.action == "android.intent.action.BOOT_COMPLETED") {
                sharedRepository.resetLicense()
            }

            val tempTime =
                (System.currentTimeMillis() - startTime) + sharedRepository.getElapsedTime()
            sharedRepository.setElapsedTime(tempTime)
            if (!isOnline(context!!)) {
                // Offline for more than 20 hours: force the licence check again
                if (tempTime / (20L * 60 * 60 * 1000) > 1L) {
                    sharedRepository.resetLicense()
                    val i = Intent()
                    i.setClassName(context.packageName, LicenceActivity::class.java.name)
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // receiver's context rather than from an activity.
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(i)
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "onReceive: ${e.message}")
        }
    }

    private fun isOnline(context: Context): Boolean {
        var result = false
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.activeNetwork?.let { network ->
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                // Reset ElapsedTime whenever network is available
                sharedRepository.setElapsedTime(0L)
                // The stored time is cleared before the transport check, so any active network
                // resets it, even when this method then returns false.
                result = capabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            }
        } catch (e: Exception) {
            Log.d(TAG, "isOnline: ${e.message}")
        }
        return result
    }
}
