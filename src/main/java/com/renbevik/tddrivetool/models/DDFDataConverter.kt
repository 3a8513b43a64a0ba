/*
 * Parses a DDF input stream and copies the parsed values into the app's repositories.
 * fetchDataFromDDF reads everything with DDFParserLib on the IO dispatcher. It then launches one
 * child coroutine that stores the firmware version in sharedRepository and one per parsed list
 * that inserts its entries into databaseRepos. Since withContext waits for its children, the call
 * returns only after every launched coroutine completes.
 */
package com.renbevik.tddrivetool.models

import android.util.Log
import com.renbevik.ddfparserlibrary.DDFParserLib
import com.renbevik.tddrivetool.presentation.homepage.databaseRepos
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DDFDataConverter {

    private val TAG = DDFDataConverter::class.java.simpleName

    suspend fun fetchDataFromDDF (inputStream: InputStream) {
        withContext(Dispatchers.IO) {
            var ddfParserLib: DDFParserLib = DDFParserLib()
            try {
                ddfParserLib.readAllValues(inputStream)
            } catch (e: Exception) {
                Log.d(TAG, "fetchDataFromDDF: "+e.message)
            }
            // These children may run in parallel, so no order across record kinds is kept; within
            // one loop, list order is kept.
            launch {
                sharedRepository.setFWVersion(ddfParserLib.firmwareVersion)
            }
            launch {
                for (data in ddfParserLib.groupDataList)
                    databaseRepos.insertGroup(data)
            }
            launch {
                for (data in ddfParserLib.paramDataList)
                    databaseRepos.insertParam(data)
            }
            launch {
                for (data in ddfParserLib.errorDataList)
                    databaseRepos.insertError(data)
            }
            launch {
                for (data in ddfParserLib.warningDataList)
                    databaseRepos.insertWarning(data)
            }
            launch {
                for (data in ddfParserLib.trendDataList)
                    databaseRepos.insertTrendData(data)
            }
            launch {
                for (data in ddfParserLib.dashboardParamDataList)
                    databaseRepos.insertDashboard(data)
            }
            launch {
                for (data in ddfParserLib.deviceInfoDataList)
                    databaseRepos.insertDeviceInfo(data)
            }
        }
    }
}
