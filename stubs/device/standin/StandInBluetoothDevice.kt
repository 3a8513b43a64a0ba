// Stand-in (not the product): Robolectric's BluetoothDevice shadow, made to act as the stand-in dongle at its address.
package standin

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Every BluetoothDevice object with the address of an installed [StandIn] has its name, LE type and
 * bond state, bonds through it and connects to it; other devices act as Robolectric's shadow makes
 * them. Registered for all tests in src/test/resources/robolectric.properties.
 */
@Implements(BluetoothDevice::class)
class StandInBluetoothDevice : ShadowBluetoothDevice() {
    @field:RealObject
    private lateinit var device: BluetoothDevice
    private val standIn get() = StandIn.owns(device.address)

    @Implementation
    override fun getName(): String? = if (standIn) StandIn.NAME else super.getName()

    @Implementation
    override fun getType(): Int = if (standIn) BluetoothDevice.DEVICE_TYPE_LE else super.getType()

    @Implementation
    override fun getBondState(): Int = if (standIn) StandIn.bondState else super.getBondState()

    @Implementation
    override fun createBond(): Boolean = if (standIn) StandIn.bond(device) else super.createBond()

    @Implementation
    override fun connectGatt(context: Context, autoConnect: Boolean, callback: BluetoothGattCallback, transport: Int): BluetoothGatt =
        super.connectGatt(context, autoConnect, callback, transport).also { if (standIn) StandIn.attach(it) }
}
