/*
 * Robolectric tests for the device info screen. One test connects to StandIn's drive, installed
 * with monitor, opens the drawer item and reads the table back as a label-to-value map until all
 * twelve values have arrived. The other two tests disconnect through the toolbar's connection menu
 * and check where the Bluetooth Required dialog's buttons lead, using the resource entry name of
 * the nav controller's current destination.
 */
package com.renbevik.tddrivetool.presentation.homepage.deviceInfo

import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.testing.Home
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandIn
import standin.monitor

/**
 * The tall h2000dp screen lays out every row. findViewHolderForAdapterPosition returns null for
 * rows that are not laid out, and table() silently drops those rows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class DeviceInfoTest {
    @get:Rule val home = Home()

    private fun openDeviceInfo() {
        home.activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_deviceinfo, 0)
        home.idle()
    }

    /** The table's rows (the screen is tall enough for all of them): label to value, as shown. */
    private fun table() = home.activity.findViewById<RecyclerView>(R.id.device_info_rv).also { home.idle(50) }.let { list ->
        (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
            .map { Home.texts(it) }.associate { it[0] to it[1].trimEnd('\u0000', ' ') }
    }

    /**
     * The destination is compared by its resource entry name, such as nav_monitor.
     */
    private fun destination() = home.activity.resources.getResourceEntryName(home.activity.findNavController(R.id.nav_host_fragment).currentDestination!!.id)

    @Test
    fun theTableShowsTheTwelveValues() {
        StandIn.install().monitor()
        home.connectStandIn()
        openDeviceInfo()
        // The table is complete only when it has 12 rows and none of them still shows "...".
        home.waitFor("device info") { table().let { it.size == 12 && it.values.none { v -> v == "..." } } }
        assertEquals(mapOf("Model" to "TD4711", "Serial number" to StandIn.SERIAL, "Firmware version" to "1.05",
            "Supply voltage" to "380 - 480 V AC", "Rated current" to "12.30 A", "Drive label" to "CR01",
            "Power-on time" to "73 Hours 30 Minutes", "Running time" to "2 Hours 30 Minutes", "Starts" to "1234",
            "Brake stops" to "56", "Mean current" to "12.34 A", "Mean temperature" to "42.5 ºC"), table())
    }

    /** Connected on Device info, then the link ends (the toolbar's disconnect): "Bluetooth Required". */
    private fun bluetoothRequired(): AlertDialog {
        home.connectStandIn()
        openDeviceInfo()
        home.menu(R.id.connection)
        (home.dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The wait returns false while no dialog is showing, instead of failing on a null window.
        home.waitFor("Bluetooth Required") { Home.texts(home.dialog()?.window?.decorView ?: return@waitFor false).contains("Bluetooth Required") }
        return home.dialog() as AlertDialog
    }

    @Test
    fun disconnectedOkOpensBluetooth() {
        // OK in the Bluetooth Required dialog moves to the Bluetooth screen.
        bluetoothRequired().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        home.idle()
        assertEquals("nav_bluetoothFragment", destination())
    }

    @Test
    fun disconnectedCancelGoesBackToTheMonitor() {
        // Cancel returns to the monitor.
        bluetoothRequired().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        home.idle()
        assertEquals("nav_monitor", destination())
    }
}
