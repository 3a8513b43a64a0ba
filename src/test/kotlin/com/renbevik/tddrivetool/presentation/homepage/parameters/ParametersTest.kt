package com.renbevik.tddrivetool.presentation.homepage.parameters

import android.bluetooth.BluetoothProfile
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.bluetooth.BluetoothFragment
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.monitor.MonitorFragment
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
import standin.StandIn
import standin.params
import java.util.Locale

/** The groups and parameters of a connected drive, and setting a value. */
@RunWith(RobolectricTestRunner::class)
class ParametersTest {
    @get:Rule val home = Home()

    /** Connects the stand-in drive (a "TDU" one with [tdu]) and taps the drawer's parameter item. */
    private fun openParameters(tdu: Boolean = false) {
        // Only when tdu is true does register 0x2110 get 200 shl 8 (51200). In these tests that is
        // what brings up the role key dialog.
        StandIn.install().apply { if (tdu) this[0x2110] = 200 shl 8 }.params()
        home.connectStandIn()
        // The drawer item is triggered through the menu's performIdentifierAction, then idling
        // lets the navigation complete.
        home.activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_groupLayoutFragment, 0)
        home.idle()
    }

    /**
     * The nav host's first child fragment is the screen being shown. Tests compare its class to
     * follow navigation.
     */
    private fun screen() = (home.activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .childFragmentManager.fragments.first()

    /**
     * If rowTexts throws, an empty list is returned instead, so waitFor can keep polling until the
     * list appears.
     */
    private fun rows(id: Int) = runCatching { home.rowTexts(id) }.getOrDefault(emptyList())

    /**
     * Looks the id up in the current screen's view rather than the whole activity, so an id used
     * by two screens resolves on the visible one.
     */
    private fun <T : android.view.View> view(id: Int): T = screen().requireView().findViewById(id)

    /** Taps group [position] of the group list once it shows all eleven groups; returns its parameter rows once all show. */
    private fun openGroup(position: Int): List<List<String>> {
        // The group list must show all eleven groups before one is tapped.
        waitForRows(R.id.recyclerview, 11)
        home.row(position, R.id.recyclerview).performClick()
        // Only positions 0 and 1 are supported. They expect 3 and 2 rows, matching the ranges
        // 00-00 – 00-02 and 01-00 – 01-01 in the group list. Any other position throws
        // IndexOutOfBoundsException.
        return waitForRows(R.id.param_recyclerView, listOf(3, 2)[position])
    }

    private fun waitForRows(id: Int, count: Int): List<List<String>> {
        // Waiting for the exact count keeps a list that is still filling in from being read.
        home.waitFor("$count rows") { rows(id).size == count }
        return rows(id)
    }

    @Test
    fun groupList() {
        openParameters()
        // Eleven groups; the first screen shows groups 00 to 04 (the rows below are bound once scrolled to).
        assertEquals(listOf(listOf("00", "Basic P0", " 00-00 – 00-02"), listOf("01", "Terminals P1", " 01-00 – 01-01")) +
            (2..4).map { listOf("0$it", "Group P$it", " 0$it-00 – 0$it-00") }, waitForRows(R.id.recyclerview, 11).take(5))
        // A value with no unit shows as "0 ", with a trailing space.
        assertEquals(listOf("01-00", "Terminal inputs", "0 "), openGroup(1)[0])
    }

    @Test
    fun userRoleKey() {
        openParameters(tdu = true)
        // On a TDU drive the key dialog appears without any tap.
        home.waitFor("key dialog") { home.dialog() is AlertDialog }
        val dialog = home.dialog() as AlertDialog
        // OK with an empty field shows the error and keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("User Role key cannot be empty", dialog.findViewById<TextInputLayout>(R.id.layout_password)!!.error)
        dialog.findViewById<TextInputEditText>(R.id.editText)!!.setText("597")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The test expects key 597 to be stored as role 3, while the key itself is written to
        // register 0x9040.
        home.waitFor("role stored") { sharedRepository.getUserRoleKey() == 3 }
        assertEquals(597, StandIn.drive[0x9040])
        assertFalse(dialog.isShowing)
        assertEquals(11, waitForRows(R.id.recyclerview, 11).size)
    }

    @Test
    fun parameterList() {
        openParameters()
        assertEquals(listOf(listOf("00-00", "Control mode", "0 "), listOf("00-01", "Max frequency (Hz)", "50.00 Hz"),
            listOf("00-02", "DC bus voltage (V)", "540.0 V")), openGroup(0))
        // The register holds hundredths for this parameter: 6000 shows as "60.00 Hz", just as
        // 50.00 Hz was shown at first.
        StandIn.drive[0x0001] = 6000
        home.waitFor("value refreshed") { rows(R.id.param_recyclerView).getOrNull(1)?.get(2) == "60.00 Hz" }
        // DC bus voltage is read-only, so tapping it shows a toast and the screen stays on the
        // list.
        home.row(2, R.id.param_recyclerView).performClick()
        assertEquals("Read-only parameter", home.toast())
        assertEquals(ParamLayoutFragment::class.java, screen().javaClass)
    }

    @Test
    fun parameterDetail() {
        openParameters()
        openGroup(0)
        home.row(1, R.id.param_recyclerView).performClick()
        home.waitFor("detail") { screen() is ParamDetailFragment }
        val field = view<EditText>(R.id.settxt)
        assertEquals(listOf("50.00", "0.00", "400.00"), listOf(field.text.toString(), view<TextView>(R.id.minVal).text, view<TextView>(R.id.maxVal).text).map { it.toString() })
        // 400.01 is above the maximum of 400.00, so it is refused and the field goes back to the
        // current value, 50.00.
        field.setText("400.01")
        view<Button>(R.id.setBtn).performClick()
        assertEquals("Invalid value entered", home.toast())
        assertEquals("50.00", field.text.toString())
        // 55.5 is accepted and scaled by 100, giving 5550 in the register.
        field.setText("55.5")
        view<Button>(R.id.setBtn).performClick()
        home.waitFor("drive's answer") { home.toast() == "Value change successful" }
        assertEquals(5550, StandIn.drive[0x0001])
        // An empty field disables Set.
        field.setText("")
        assertFalse(view<Button>(R.id.setBtn).isEnabled)
        // Three decimals are not accepted for this parameter, and the field ends up empty.
        field.setText("1.234")
        assertEquals("", field.text.toString())
        // Going back returns to the list, which must show the value written from the detail
        // screen.
        home.activity.onBackPressed()
        home.waitFor("value on the list") { rows(R.id.param_recyclerView).getOrNull(1)?.get(2) == "55.50 Hz" }
    }

    @Test
    fun valueShownUnderADecimalCommaIsWrittenAndATypedOneRounded() {
        val locale = Locale.getDefault()
        // Under a German locale the field must still show "50.00" with a point, and writing it
        // unchanged stores 5000.
        Locale.setDefault(Locale.GERMANY)
        try {
            openParameters()
            openGroup(0)
            home.row(1, R.id.param_recyclerView).performClick()
            home.waitFor("detail") { screen() is ParamDetailFragment }
            assertEquals("50.00", view<EditText>(R.id.settxt).text.toString())
            view<Button>(R.id.setBtn).performClick()
            home.waitFor("drive's answer") { home.toast() == "Value change successful" }
            assertEquals(5000, StandIn.drive[0x0001])
            // 1.13 scaled by 100 is 112.99999999999999 as a double.
            view<EditText>(R.id.settxt).setText("1.13")
            view<Button>(R.id.setBtn).performClick()
            // Waiting for 113 checks that the scaled value is rounded, not truncated to 112.
            home.waitFor("value written") { StandIn.drive[0x0001] == 113 }
        } finally {
            // Restoring the default locale keeps later tests in the same JVM from running under
            // the German locale.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun namedValues() {
        openParameters(tdu = true)
        home.waitFor("key dialog") { home.dialog() is AlertDialog }
        val dialog = home.dialog() as AlertDialog
        // The key is entered before the group is opened, so the parameter screens are reached as
        // role-holding.
        dialog.findViewById<TextInputEditText>(R.id.editText)!!.setText("61913")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        openGroup(0)
        // The Control mode row opens a list of named values that reuses the R.id.recyclerview id.
        // Each row holds a number and its label.
        home.row(0, R.id.param_recyclerView).performClick()
        assertEquals(listOf(listOf("0", "Keypad"), listOf("1", "Terminal"), listOf("2", "Communication")), waitForRows(R.id.recyclerview, 3))
        // Picking Communication fills the field with its number, 2, and Set writes 2 to register
        // 0x0000.
        home.row(2, R.id.recyclerview).performClick()
        assertEquals("2", view<EditText>(R.id.settxt).text.toString())
        view<Button>(R.id.setBtn).performClick()
        home.waitFor("value written") { StandIn.drive[0x0000] == 2 }
    }

    @Test
    fun signedValueReadAndWritten() {
        openParameters()
        // Speed trim shows one decimal with a sign.
        assertEquals(listOf("01-01", "Speed trim (%)", "-5.0 %"), openGroup(1)[1])
        // This register holds tenths: -75 shows as "-7.5 %".
        StandIn.drive[0x0101] = -75
        home.waitFor("value refreshed") { rows(R.id.param_recyclerView).getOrNull(1)?.get(2) == "-7.5 %" }
        home.row(1, R.id.param_recyclerView).performClick()
        home.waitFor("detail") { screen() is ParamDetailFragment }
        assertEquals(listOf("-7.5", "-10.0", "10.0"), listOf(view<EditText>(R.id.settxt).text, view<TextView>(R.id.minVal).text, view<TextView>(R.id.maxVal).text).map { it.toString() })
        view<EditText>(R.id.settxt).setText("-2.5")
        view<Button>(R.id.setBtn).performClick()
        home.waitFor("drive's answer") { home.toast() == "Value change successful" }
        // -2.5 scaled by 10 is -25. Held as 16-bit two's complement, that is 65536 - 25 = 65511,
        // or 0xFFE7.
        assertEquals(0xFFE7, StandIn.drive[0x0101])
    }

    @Test
    fun bluetoothRequired() {
        openParameters()
        openGroup(0)
        // On the group screen, the dialog's positive button leads to the Bluetooth screen.
        linkLost().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        home.waitFor("Bluetooth screen") { screen() is BluetoothFragment }
        openParameters()
        openGroup(0)
        home.row(1, R.id.param_recyclerView).performClick()
        home.waitFor("detail") { screen() is ParamDetailFragment }
        // On the detail screen, the negative button returns to the monitor screen.
        linkLost().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        home.waitFor("monitor") { screen() is MonitorFragment }
    }

    /** The dongle goes out of range: its link drops, and the app's attempt to connect again fails (as Android reports it). */
    private fun linkLost(): AlertDialog {
        // The shadow is driven on the GATT object that MainApplication holds, so the app's own
        // callback receives the events.
        val app = home.activity.application as MainApplication
        StandIn.outOfRange()
        shadowOf(app.mBluetoothGatt).notifyDisconnection(StandIn.ADDRESS)
        home.idle()
        // The app's GATT callback is called directly with status 133 and STATE_DISCONNECTED, as
        // the reconnection result.
        app.mBluetoothGatt!!.let { shadowOf(it).gattCallback.onConnectionStateChange(it, 133, BluetoothProfile.STATE_DISCONNECTED) }
        // Waits until a showing dialog contains the title anywhere in its decor view's texts.
        home.waitFor("Bluetooth Required") { home.dialog()?.let { "Bluetooth Required" in Home.texts(it.window!!.decorView) } == true }
        assertTrue("Please connect to a Drive for Parameters" in Home.texts(home.dialog()!!.window!!.decorView))
        return home.dialog() as AlertDialog
    }
}
