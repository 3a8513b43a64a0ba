/*
 * Holds process-wide state for the home page screens in top-level properties: the two
 * repositories, a start time and the connection state as LiveData. It also adds helpers for
 * getting the Bluetooth manager and for sending a byte array through BLEDeviceService. Any screen
 * that imports these properties reads and writes the same values.
 */
package com.renbevik.tddrivetool.presentation.homepage

import android.bluetooth.BluetoothManager
import android.content.Context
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
 * The app's one Repository, as set by the licence screen or the home page. Its JVM name differs
 * from the getter of sharedRepository above.
 */
@JvmName("sharedRepositoryInstance")
fun getSharedRepository(): Repository = sharedRepository

/**
 * If getSystemService returns null, the cast to a non-null BluetoothManager throws.
 */
fun Context.bluetoothManager(context: Context): BluetoothManager =
    context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

/**
 * Writes this array to the RX characteristic through the service; nothing is read here.
 */
fun ByteArray.read(deviceService: BLEDeviceService, requestClass: String) {
    Log.d("ByteArray", "Calling BLEService writeRXCharacteristic()")
    // requestClass goes to the service unchanged.
    deviceService.writeRXCharacteristic(this, requestClass)
}

var startTime: Long = 0L

/**
 * Starts false, not null, so first observers see a disconnected state.
 */
var mConnectState: MutableLiveData<Boolean?> = MutableLiveData<Boolean?>().apply { value = false }
