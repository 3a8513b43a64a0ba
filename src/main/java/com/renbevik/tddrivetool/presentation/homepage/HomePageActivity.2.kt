package com.renbevik.tddrivetool.presentation.homepage

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.renbevik.tddrivetool.models.DatabaseRepository
import com.renbevik.tddrivetool.models.Repository
import com.renbevik.tddrivetool.presentation.bluetooth.BLEDeviceService

/**
 * Both must be assigned before first read, or it throws UninitializedPropertyAccessException.
 */
lateinit var databaseRepos: DatabaseRepository
lateinit var sharedRepository: Repository

/**
 * Writes this array to the RX characteristic through the service; nothing is read here.
 */
fun ByteArray.read(deviceService: BLEDeviceService, requestClass: String) {
    Log.d("ByteArray", "Calling BLEService writeRXCharacteristic()")
    deviceService.writeRXCharacteristic(this, requestClass)
}

var startTime: Long = 0L

/**
 * Starts false, not null, so first observers see a disconnected state.
 */
var mConnectState: MutableLiveData<Boolean?> = MutableLiveData<Boolean?>().apply { value = false }
