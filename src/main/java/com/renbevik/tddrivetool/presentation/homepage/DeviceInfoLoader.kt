/*
 * Reads the device info rows from the database repository, turns each into a Parameter and appends
 * it to the shared HomePageActivity.deviceInfoList without clearing it first.
 */
package com.renbevik.tddrivetool.presentation.homepage

import com.renbevik.tddrivetool.models.Parameter

class DeviceInfoLoader {

    suspend fun load() {
        val deviceInfoList = databaseRepos.getDeviceInfoFromDB()
        for (deviceInfo in deviceInfoList) {
            // itemID must be numeric text, since a non-numeric value makes Integer.parseInt throw.
            HomePageActivity.deviceInfoList.add(
                Parameter(
                    Integer.parseInt(deviceInfo.itemID),
                    deviceInfo.name, deviceInfo.address, deviceInfo.decimal, deviceInfo.unit, deviceInfo.setValue, false
                )
            )
        }
    }
}
