// Stand-in (not the product): the BLE dongle and TD drive, on Robolectric's Bluetooth shadows.
package standin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID

/**
 * One dongle (advertised name [NAME], address [ADDRESS]) with one drive behind it. [install] puts
 * it in range of the app of the running test: it shows up in every LE scan, bonds when asked (bond
 * broadcasts as Android sends them), and a GATT connection to it connects, offers the service and
 * characteristic BLEDeviceService looks for and answers each frame written to it with [drive]'s
 * reply as TX notifications (after the CCCD was written, in pieces of MTU - 3 bytes).
 */
object StandIn {
    const val NAME = "TD_Drive"
    const val ADDRESS = "C0:FF:EE:47:11:01"
    const val QIP = "4711"
    const val FIRMWARE = "1.05"
    const val SERIAL = "SN4711-0001"
    val SERVICE: UUID = UUID.fromString("4880c12c-fdcb-4077-8920-a450d7f9b907")
    val CHARACTERISTIC: UUID = UUID.fromString("fec26ec4-6d71-4442-9f81-55bc21d658d6")
    private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    lateinit var drive: Drive
        private set
    var bondState = BluetoothDevice.BOND_NONE
    /** The largest MTU the dongle grants. */
    var mtu = 247
    /** True once the app has enabled TX notifications on the current link. */
    var notifying = false
        private set
    private var link = 0
    private var app: Any? = null
    private val main get() = Handler(Looper.getMainLooper())

    /** Puts the dongle in range of this test's app: Bluetooth and location on, location permission granted. */
    fun install(bonded: Boolean = false): Drive {
        val context = RuntimeEnvironment.getApplication()
        app = context
        link++
        drive = Drive.load(File("stubs/data/registers"))
        bondState = if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE
        mtu = 247
        notifying = false
        // The service is bound as Android binds it: created, onBind, and onUnbind + onDestroy on unbind.
        System.setProperty("robolectric.bindRealServices", "true")
        shadowOf(context).setUnbindServiceCallsOnServiceDisconnected(false)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val location = context.getSystemService(LocationManager::class.java)
        shadowOf(location).setLocationEnabled(true)
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice(ADDRESS), null, -60, 0L))
        return drive
    }

    /** Bluetooth is switched off: the adapter's state broadcasts, and the dongle stops answering. */
    fun bluetoothOff() {
        link++
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // Only EXTRA_STATE is sent; Android's ACTION_STATE_CHANGED also carries
        // EXTRA_PREVIOUS_STATE.
        for (state in listOf(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF))
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state))
    }

    /** The dongle leaves (the test ends): it answers nothing more, and devices at its address act as Robolectric's. */
    fun outOfRange() {
        link++
        app = null
    }

    internal fun owns(address: String?) = address == ADDRESS && app === RuntimeEnvironment.getApplication()

    internal fun bond(device: BluetoothDevice): Boolean {
        fun changed(state: Int, previous: Int) {
            bondState = state
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous))
        }
        // Bonding always succeeds one main-looper turn later, with no pairing request; on Android,
        // bonding can wait for the user or fall back to BOND_NONE.
        changed(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE)
        main.post { changed(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING) }
        return true
    }

    /** A new GATT client for the dongle: give it the service, answer through it, connect it. */
    internal fun attach(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val characteristic = BluetoothGattCharacteristic(CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        characteristic.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        shadow.addDiscoverableService(BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            .apply { addCharacteristic(characteristic) })
        shadow.allowCharacteristicNotification(characteristic)
        val link = Link(shadow.gattCallback, link)
        shadow.setGattCallback(link)
        main.post { if (link.live) gatt.connect() }
    }

    /** Between the app's callback and the GATT client: passes every callback on, answers writes. */
    private class Link(val app: BluetoothGattCallback, val id: Int) : BluetoothGattCallback() {
        var mtu = 23
        val live get() = id == link
        // Replies wait until the writing call has left the app's service (its lock), as a radio reply would.
        val owner: Any = runCatching { app.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(app) }.getOrNull() ?: app

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            this.mtu = minOf(mtu, StandIn.mtu)
            app.onMtuChanged(gatt, this.mtu, status)
        }
        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (live && descriptor.uuid == CCCD) notifying = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            app.onDescriptorWrite(gatt, descriptor, status)
        }
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = app.onCharacteristicRead(gatt, characteristic, status)
        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)
        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            app.onCharacteristicWrite(gatt, characteristic, status)
            val frame = characteristic.value.copyOf()
            main.post {
                synchronized(owner) {
                    val reply = if (live && notifying) drive.answer(frame) else null
                    for (at in 0 until (reply?.size ?: 0) step mtu - 3) {
                        val piece = reply!!.copyOfRange(at, minOf(at + mtu - 3, reply.size))
                        characteristic.value = piece
                        app.onCharacteristicChanged(gatt, characteristic, piece)
                    }
                }
            }
        }
    }
}
