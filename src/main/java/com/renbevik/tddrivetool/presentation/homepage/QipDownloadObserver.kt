/*
 * Reacts to a Boolean download result by preparing the DDF database on the given HomePageActivity
 * and then fetching its data. Updates are ignored unless activity.startListening is true, and
 * nothing runs once the status is "Disconnected". If a new file arrived, the old tables are
 * deleted when a firmware version is stored, and the database is rebuilt from activity.qipCode. If
 * none arrived, a default database is built only when no firmware version is stored.
 */
package com.renbevik.tddrivetool.presentation.homepage

import android.util.Log

import androidx.lifecycle.Observer

import com.renbevik.tddrivetool.database.DDFRoomDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class QipDownloadObserver<T>(private val activity: HomePageActivity) : Observer<Boolean> {
    override fun onChanged(downloadFile: Boolean?) {
        Log.d(activity.TAG, "Inside Downloadfile Observer")
        if(activity.startListening)
            // A null update throws here because of the non-null assertion.
            if (downloadFile!!) {
                Log.d(activity.TAG, "New DDF downloaded")
                if ((activity.getStatus() != "Disconnected")&&(sharedRepository.getFWVersion()!=null)) {
                    Log.d(activity.TAG, "deleting Tables")
                    // runBlocking waits for the IO job, so the tables are gone before the rebuild
                    // starts, and it blocks the calling thread meanwhile.
                    runBlocking {
                        launch(Dispatchers.IO) {
                            val database =
                                DDFRoomDatabase.getDatabase(activity.applicationContext)
                            database!!.deleteTables()
                        }
                    }
                }
                if (activity.getStatus() != "Disconnected")
                {
                    Log.d(activity.TAG, "Creating DDF Database")
                    activity.setStatus("DecryptDDF")
                    // Waiting here ensures that fetchingDDFData reads a fully created database.
                    runBlocking {
                        launch(Dispatchers.IO) {
                            activity.createDDFDatabase(activity.qipCode)
                        }
                    }
                    Log.d(activity.TAG, "Calling Fetching DDF Data from new DDF Database")
                    activity.fetchingDDFData()
                }
            } else {
                Log.d(activity.TAG, "New file not downloaded")
                if (activity.getStatus() != "Disconnected") {
                    // A missing firmware version means no DDF database exists yet, so a default
                    // one is built by passing null.
                    if(sharedRepository.getFWVersion()==null)
                    {
                        Log.d(activity.TAG, "No DDF Database exist, Using default DDF")
                        Log.d(activity.TAG, "Creating DDF Database")
                        activity.setStatus("DecryptDDF")
                        runBlocking {
                            launch(Dispatchers.IO) {
                                activity.createDDFDatabase(null)
                            }
                        }
                    }
                    activity.fetchingDDFData()
                }
            }
    }
}
