/*
 * Sets up process-wide state when the app starts: the default Bluetooth adapter, a file logger in
 * the app's external files folder, and the chart library's runtime license. It also holds BLE
 * state that screens share (adapter, GATT handle, device, names) and binds to BLEDeviceService.
 * The bind is asynchronous: startBLEDeviceService requests it, and the connection callback later
 * stores the service and sets mServiceConnected, so callers must check that flag before touching
 * BLEService.
 */
package com.renbevik.tddrivetool.presentation.homepage

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.Toast
import com.renbevik.tddrivetool.presentation.bluetooth.BLEDeviceService
import com.renbevik.tddrivetool.utils.FileLog
import com.scichart.charting.visuals.SciChartSurface
import java.io.File

/**
 * Top-level and assigned in onCreate, so reading it earlier throws
 * UninitializedPropertyAccessException.
 */
lateinit var Logger: FileLog
lateinit var folderName: File
class MainApplication : Application() {

    lateinit var mBluetoothAdapter: BluetoothAdapter
    var mBluetoothGatt: BluetoothGatt? = null
    var deviceName:String? = null
    var driveLabel: String = ""
    lateinit var bleDevice: BluetoothDevice

   // Connect BLE
    lateinit var BLEService: BLEDeviceService
    var mServiceConnected = false
    fun startBLEDeviceService() {
        val gattServiceIntent = Intent(this, BLEDeviceService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running; BLEService becomes usable
        // only once onServiceConnected runs.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE)
    }

    fun stopBLEDeviceService() {
        try{
            // unbindService throws IllegalArgumentException when nothing is bound, for example on
            // a second stop call; the catch shows a toast and leaves the flag unchanged.
            unbindService(mServiceConnection)
            mServiceConnected = false
        } catch (e: IllegalArgumentException) {
            Toast.makeText(applicationContext, "Service removed", Toast.LENGTH_LONG).show()
        }
    }

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            BLEService = (service as BLEDeviceService.LocalBinder).service
            mServiceConnected = true
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // BLEService still holds the old reference here, so mServiceConnected is the only
            // guard.
            mServiceConnected = false
        }
    }

    override fun onCreate() {
        super.onCreate()

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        // The !! throws if getExternalFilesDir returns null, for instance when shared storage is
        // unavailable.
        folderName = getExternalFilesDir(null)!!
        Logger = FileLog.getInstance()
        Logger.open(folderName.absolutePath, 1000000)

        SciChartSurface.setRuntimeLicenseKey("YOUR_SCICHART_LICENSE_KEY")

    }

}
