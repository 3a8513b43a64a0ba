/*
 * Reacts to Bluetooth adapter state changes and to GATT broadcasts from the BLE service, and
 * drives HomePageActivity and the MainApplication service through each connection stage. A connect
 * broadcast starts service discovery. The services-discovered broadcast then sets up the
 * characteristic and notifications, and either starts reading the drive or prompts for a name.
 * Data broadcasts are routed by their requestClass extra to the matching activity parser. A
 * disconnect cancels homeTask during the DDF stages, marks the activity Disconnected and stops the
 * service.
 */
package com.renbevik.tddrivetool.presentation.homepage

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.renbevik.tddrivetool.utils.converters.ResponseByteConverter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/**
 * Holds the activity for its whole life and reaches the shared MainApplication through the
 * activity's applicationContext.
 */
class BleUpdateReceiver(private val activity: HomePageActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // A missing EXTRA_STATE reads as BluetoothAdapter.ERROR, which matches no branch;
                // only STATE_TURNING_OFF is acted on.
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        // Runs only while the service is bound: the stored mBluetoothGatt is
                        // cleared before the activity is told Bluetooth is going off.
                        if ((activity.applicationContext as MainApplication).mServiceConnected) {
                            (activity.applicationContext as MainApplication).mBluetoothGatt = null
                            activity.bluetoothTurnOff()
                        }
                    }
                }
            }
            "com.renbevik.bluetooth.le.ACTION_GATT_CONNECTED" -> {
                Logger.d(activity.TAG, "ACTION_GATT_CONNECTED called")
                Log.d(activity.TAG, "ACTION_GATT_CONNECTED called")
                Log.d(activity.TAG, "Calling BLEService discoverServices()")
                // Clears the activity's shared toDisconnect flag whenever a new link comes up.
                HomePageActivity.toDisconnect = false
                Logger.d(activity.TAG, "Calling BLEService discoverServices()")
                (activity.applicationContext as MainApplication).BLEService.discoverServices()
            }
            "com.renbevik.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                Log.d(activity.TAG, "ACTION_GATT_DISCONNECTED called")
                Logger.d(activity.TAG, "ACTION_GATT_DISCONNECTED Called")
                // Each of the four DDF statuses cancels homeTask on the IO dispatcher. launch
                // returns at once, so setStatus and onDisconnect below run without waiting for the
                // cancellation to finish.
                when (activity.getStatus()) {
                    "DownloadDDF" -> {
                        activity.launch(Dispatchers.IO) {
                            activity.homeTask.cancelAndJoin()
                        }
                    }
                    "DecryptDDF" -> {
                        activity.launch(Dispatchers.IO) {
                            activity.homeTask.cancelAndJoin()
                        }
                    }
                    "CreateDDFDB" -> {
                        activity.launch(Dispatchers.IO) {
                            activity.homeTask.cancelAndJoin()
                        }
                    }
                    "FetchDDFData" -> {
                        activity.launch(Dispatchers.IO) {
                            activity.homeTask.cancelAndJoin()
                        }
                    }
                }
                activity.setStatus("Disconnected")
                activity.onDisconnect()
                // The service is stopped only if it is still bound, so a repeated disconnect
                // broadcast does not stop it twice.
                if ((activity.applicationContext as MainApplication).mServiceConnected) {
                    Logger.d(activity.TAG, "Stopping BLE Service")
                    (activity.applicationContext as MainApplication).stopBLEDeviceService()
                }
            }
            "com.renbevik.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                Log.d(activity.TAG, "ACTION_DATA_AVAILABLE called")
                // requestAdd and requestClass are read only when the "data" extra is present.
                if (intent.hasExtra("data")) {
                    val response = intent.getByteArrayExtra("data")
                    val requestAdd = intent.getByteArrayExtra("requestAdd")
                    val requestClass = intent.getStringExtra("requestClass")
                    if (response != null) {
                        Log.d(activity.TAG, "Calling ACTION_DATA_AVAILABLE updateData()")
                        // requestClass decides the parser: QIPRequest and DriveLabelRequest have
                        // their own handlers, DriveSerialRequest sets the serial, and any other
                        // value goes to updateData.
                        when(requestClass){
                            "QIPRequest" -> activity.parseQIPResponse(response)
                            "DriveSerialRequest" -> {
                                if (response.isNotEmpty()){
                                    HomePageActivity.driveSerialNumber = ResponseByteConverter.labelModelByteConverter(response).trim('\u0000')
                                }
                            }
                            "DriveLabelRequest" -> activity.parseDriveLabel(response,requestAdd!!)
                            else -> activity.updateData(response,requestClass!!,requestAdd!!)
                        }
                    }
                }

            }
            "com.renbevik.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" -> {
                Log.d(activity.TAG, "ACTION_GATT_SERVICES_DISCOVERED called")
                Logger.d(activity.TAG, "ACTION_GATT_SERVICES_DISCOVERED called")
                Log.d(activity.TAG, "Calling BLEService initialiseCharacteristic()")
                // The boolean result picks the path: true continues setup, false disconnects and
                // shows a toast.
                if ((activity.applicationContext as MainApplication).BLEService.initialiseCharacteristic()) {
                    Log.d(activity.TAG, "Services Initialized")
                    Logger.d(activity.TAG, "Service Initialized")
                    Log.d(activity.TAG, "Calling BLEService enableTXNotification()")
                    (activity.applicationContext as MainApplication).BLEService.enableTXNotification()
                    // TX notification is enabled before readAMDCode is called. A paired device
                    // goes straight to DriveLabel status and the dashboard progress bar. An
                    // unpaired one gets a name prompt only if no prompt dialog is already open.
                    if (activity.isPaired) {
                        activity.setStatus("DriveLabel")
                        activity.showProgressBar("Preparing Dashboard...", null)
                        activity.readAMDCode()
                    } else {
                        if (activity.promptDialog == null) {
                            activity.promptForDiscoverableName(
                                true
                            )
                        }
                    }
                } else {
                    Log.d(activity.TAG, "Services not initialized")
                    Logger.d(activity.TAG, "Service not initialized")
                    Log.d(activity.TAG, "Calling BLEService disconnect()")
                    Logger.d(activity.TAG, "Calling BLEService disconnect()")
                    (activity.applicationContext as MainApplication).BLEService.disconnect()
                    Toast.makeText(context, "Unresponsive Device", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
