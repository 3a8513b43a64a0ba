/*
 * Robolectric tests that drive HomePageActivity through the Home rule against the drive registers
 * StandIn exposes. Most tests follow one order: launch the activity, install StandIn (optionally
 * bonded or with registers preset), and store dongles or a DDF. They then act through the
 * connection menu and wait on the toolbar subtitle, on toasts or on sharedRepository. The DDF
 * tests add DdfServer to record HTTP requests, and assertStored reads the resulting Room database
 * file directly.
 */
package com.renbevik.tddrivetool.presentation.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.models.BLEDevice
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.testing.Home
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import standin.DdfServer
import standin.StandIn
import java.io.File

/** Pairing, connecting to and identifying the drive, its DDF, its active fault, disconnecting. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * Gives each test the launched activity and the helpers for menus, list rows, dialogs, toasts
     * and waiting.
     */
    @get:Rule val home = Home()

    @Test
    fun pairNewDongle() {
        home.launch()
        StandIn.install()
        home.storePairedDongles(BLEDevice("Crane 1", "C0:FF:EE:00:00:01", ""))
        home.menu(R.id.connection)
        // The stored "Crane 1" has another address, so the scan list below holds only StandIn's
        // device; its name is reused later to trigger the duplicate-name error.
        home.clickListItem("Pair new dongle")
        assertEquals(StandIn.NAME, home.rowTexts().single()[0])
        home.row(0).performClick()
        home.waitFor("name dialog") { home.activity.promptDialog?.dialog?.isShowing == true }
        val dialog = home.activity.promptDialog!!.dialog as AlertDialog
        val name = dialog.findViewById<TextInputEditText>(R.id.user_key_value)!!
        val layout = dialog.findViewById<TextInputLayout>(R.id.user_key_layout)!!
        // Each pair is typed and submitted in turn: a single space counts as no name, and "Crane
        // 1" clashes with the stored dongle; both keep the dialog open with the error set on the
        // layout.
        for ((typed, error) in listOf(" " to "Please enter a device name", "Crane 1" to "Device Name already exists")) {
            name.setText(typed)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals(error, layout.error)
        }
        name.setText("Crane 2")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting "Crane 2" appends it after the existing entry, which is why the new dongle is
        // read at index 1.
        home.waitFor("dongle stored") { sharedRepository.getPairedDevices().size == 2 }
        assertEquals(BLEDevice("Crane 2", StandIn.ADDRESS, ""), sharedRepository.getPairedDevices()[1])
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun pairedDonglesDeleteAndConnect() {
        home.launch()
        StandIn.install(bonded = true)
        home.storeDdf()
        home.storePairedDongles(BLEDevice("Old", "C0:FF:EE:00:00:01", ""), BLEDevice("Crane 1", StandIn.ADDRESS, ""))
        home.menu(R.id.connection)
        home.clickListItem("Paired dongles")
        assertEquals(listOf("Old", "Crane 1"), home.rowTexts().map { it[0] })
        // Only the first row's delete icon is clicked; the repository and the list on screen must
        // both shrink to the remaining dongle.
        home.row(0).findViewById<android.view.View>(R.id.delete).performClick()
        home.waitFor("dongle removed") { sharedRepository.getPairedDevices().map { it.name } == listOf("Crane 1") }
        assertEquals(listOf("Crane 1"), home.rowTexts().map { it[0] })
        // While the bond is still forming, a click only warns; once BOND_BONDED is set, the same
        // row connects.
        StandIn.bondState = BluetoothDevice.BOND_BONDING
        home.row(0).performClick()
        home.waitFor("still pairing") { home.toast() == "Pairing is in progress" }
        StandIn.bondState = BluetoothDevice.BOND_BONDED
        home.row(0).performClick()
        // The subtitle is status, name and label separated by four spaces; with no label it ends
        // in four spaces.
        home.waitFor("Connected") { home.subtitle() == "Connected    Crane 1    " }
    }

    @Test
    fun aListedDongleThatIsNotBondedIsPairedOnceAfterTheAppWasLeft() {
        home.launch()
        StandIn.install()
        home.storeDdf()
        home.storePairedDongles(BLEDevice("Crane 1", StandIn.ADDRESS, ""))
        home.menu(R.id.connection)
        home.clickListItem("Paired dongles")
        // Pausing and resuming before the click checks that pairing and connecting still complete
        // after the app was left.
        home.pauseAndResume()
        home.row(0).performClick()
        home.waitFor("Connected") { home.subtitle() == "Connected    Crane 1    " }
        // The extra idle time lets any second navigation show its toast before the check.
        home.idle(100)
        assertFalse(ShadowToast.showedToast("Navigating Twice"))
    }

    @Test
    fun connectIdentifiesTheDrive() {
        home.connectStandIn("Crane 1")
        assertEquals("Connected    Crane 1    ", home.subtitle())
        assertTrue(StandIn.notifying)
        // The serial is read from a static field of HomePageActivity, and the QIP code from the
        // activity instance.
        assertEquals(StandIn.SERIAL, HomePageActivity.driveSerialNumber)
        assertEquals(StandIn.QIP, home.activity.qipCode)
    }

    @Test
    fun aTduDriveIsConnectedUnderItsLabel() {
        home.launch()
        // 200 shl 8 puts 200 into the upper byte, so register 0x2110 reads 51200; with it the
        // subtitle ends in the label TDU.
        StandIn.install()[0x2110] = 200 shl 8
        home.connectStandIn("Crane 1", storedDdf = false)
        assertEquals("Connected    Crane 1    TDU", home.subtitle())
    }

    @Test
    fun downloadsDecodesAndStoresTheDdf() {
        home.launch()
        DdfServer.start()
        home.connectStandIn(storedDdf = false)
        // Only the part of each request before the first '&' is compared, so later query
        // parameters do not matter; the token request must come before the DDF request for QIP
        // code 4711.
        assertEquals(listOf("POST /TENANT_ID/oauth2/Token", "GET /api/ddf?qipcode=4711"), DdfServer.requests.map { it.substringBefore('&') })
        assertTrue(File(home.activity.getDir("DDF", Context.MODE_PRIVATE), "4711.ddf").isFile)
        assertStored(File("stubs/data/ddf/4711.xml").readText())
    }

    @Test
    fun aStoredDdfIsUsedWithoutDownload() {
        home.launch()
        DdfServer.start()
        home.connectStandIn()
        assertEquals(emptyList<String>(), DdfServer.requests)
    }

    @Test
    fun offlineTheDefaultDdfIsUsed() {
        home.launch()
        val network = home.activity.getSystemService(ConnectivityManager::class.java)
        // Empty NetworkCapabilities on the active network leave the app offline, yet assertStored
        // must still find every table filled.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance())
        home.connectStandIn(storedDdf = false)
        assertStored()
    }

    @Test
    fun anActiveFaultPopsUpByName() {
        home.connectStandIn()
        // The register is written after the connect, so the fault appears while connected; the
        // popup shows code and name, and the events tab badge counts 1.
        StandIn.drive[0x2100] = 0x0001
        home.waitFor("fault popup") { home.dialog()?.findViewById<TextView>(R.id.FaultName)?.text == "E001 : Overcurrent" }
        assertEquals("Output current above the limit", home.dialog()!!.findViewById<TextView>(R.id.fault_description).text)
        assertEquals(1, home.activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).getBadge(R.id.nav_events)!!.number)
    }

    @Test
    fun disconnectFromTheToolbar() {
        home.connectStandIn()
        home.menu(R.id.connection)
        (home.dialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        home.idle(100)
        assertEquals("Connected    Crane 1    ", home.subtitle())
        home.menu(R.id.connection)
        (home.dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        home.waitFor("disconnected") { home.subtitle() == "Disconnected" }
    }

    @Test
    fun bluetoothOffEndsTheConnection() {
        home.connectStandIn()
        StandIn.bluetoothOff()
        home.waitFor("disconnected") { home.subtitle() == "Disconnected" }
    }

    /** The DDF's groups, parameters, errors, warnings, trend, dashboard and device-info items are in Room: [sample]'s when given. */
    private fun assertStored(sample: String? = null) {
        // The database file is opened read-only by its path, next to whatever connection Room
        // holds.
        val db = SQLiteDatabase.openDatabase(home.activity.getDatabasePath("ddf_database").path, null, SQLiteDatabase.OPEN_READONLY)
        // The counts follow this table order, so take(2) below yields the group and parameter
        // counts; the list also serves as the failure message when any table is empty.
        val counts = listOf("group", "param", "error", "warning", "trend", "dashboard", "deviceInfo")
            .map { t -> db.rawQuery("SELECT COUNT(*) FROM ${t}_table", null).use { it.moveToFirst(); it.getInt(0) } }
        db.close()
        assertTrue(counts.toString(), counts.all { it > 0 })
        if (sample != null)
            // For a given DDF XML the counts must equal the number of "<Group-n " and "<Param-n "
            // tags; for example, an XML with 3 group tags must give 3 rows in group_table.
            assertEquals(listOf("<Group-\\d+ ", "<Param-\\d+ ").map { Regex(it).findAll(sample).count() }, counts.take(2))
        assertEquals(StandIn.FIRMWARE, sharedRepository.getFWVersion())
    }
}
