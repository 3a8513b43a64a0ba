/*
 * Keeps one process-wide Volley request queue, built lazily from the application context on first
 * use. getInstance uses double-checked locking on a volatile field, so concurrent callers share
 * one instance, and the context passed on later calls is ignored. Each request added through it
 * gets the same retry policy.
 */
package com.renbevik.tddrivetool.database.network

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class VolleySingleton constructor(context: Context) {
    companion object {
        @Volatile
        private var INSTANCE: VolleySingleton? = null
        fun getInstance(context: Context) =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: VolleySingleton(context).also {
                    INSTANCE = it
                }
            }
    }

    private val requestQueue: RequestQueue by lazy {
        // applicationContext is key, it keeps you from leaking the
        // Activity or BroadcastReceiver if someone passes one in.
        Volley.newRequestQueue(context.applicationContext)
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        requestQueue.add(req).apply {
            // Each attempt times out after 5000 ms, with at most one retry. A multiplier of 1
            // keeps the retry's timeout at 5000 ms as well.
            retryPolicy = DefaultRetryPolicy(
                5000, // initialTimeoutMs
                1, // maxNumRetries
                1f // backoffMultiplier
            )
        }
    }
}
