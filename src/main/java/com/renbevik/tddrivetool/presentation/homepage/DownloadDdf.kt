/*
 * Downloads the DDF text for the entered code and keeps it as a private file named after the
 * trimmed code. Before the download, the UI thread shows progress and makes sure a scratch file
 * exists. The background step launches the download in the activity's scope, stores the job as
 * homeTask and blocks until it ends. Afterwards the text moves into the target file, and the
 * activity's downloadFile LiveData reports the outcome.
 */
package com.renbevik.tddrivetool.presentation.homepage

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import java.io.File

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import unnamed.ddfDownload

class DownloadDdf(private val activity: HomePageActivity, private val qipCodeEntry: String) :
    AsyncTask<Void, Void, Void>() {
    private var downloadResult = false
    /**
     * For example, the entry " AB12 " gives the file AB12.ddf.
     */
    private val filename = qipCodeEntry.trim().toString()
    private val path = activity.applicationContext.getDir("DDF", Context.MODE_PRIVATE)
    private val fileName = "$filename.ddf"
    private val downloadFile = File(path, fileName)
    /**
     * Content is written here first and renamed over the target only after the write completes.
     */
    private val tmpFile = File(path, "extra.ddf")
    private var ddfContent = ""

    override fun onPreExecute() {
        super.onPreExecute()
        activity.showProgressBar("Downloading DDF...", null)
        if (!tmpFile.exists()) {
            tmpFile.createNewFile()
        }
        activity.setStatus("DownloadDDF")
    }

    override fun doInBackground(vararg params: Void?): Void? {
        try {
            Log.d(activity.TAG, "Downloading File")
            val job = activity.launch {
                ddfContent = ddfDownload(qipCodeEntry)
                downloadResult = true
            }
            activity.homeTask = job

            // Waits until the download job has finished.
            runBlocking {
                job.join()
            }
        } catch (exception: Exception) {
            Log.d(activity.TAG, "File Downloaded = FALSE")
            downloadResult = false
        }

        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        activity.showProgressBar("Setting up Database...", null)
        //Toggle Boolean Livedata value
        if (downloadResult) {
            // A job that finished but returned blank text still counts as a failed download.
            if (ddfContent.isBlank()) {
                Log.d(activity.TAG, "File Downloaded = FALSE")
                activity.downloadFile.value = false
            } else {
                tmpFile.writeText(ddfContent)
                Log.d(activity.TAG, "File Downloaded = TRUE")
                // The old file is removed so the rename can take its name.
                if (downloadFile.exists()) {
                    downloadFile.delete()
                }
                tmpFile.renameTo(downloadFile)
                activity.downloadFile.value = true
            }
        } else {
            Log.d(activity.TAG, "File Downloaded = FALSE")
            activity.downloadFile.value = false
        }
    }
}
