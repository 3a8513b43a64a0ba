/*
 * Robolectric tests of the autotuning screen, reached through the navigation drawer once StandIn
 * is connected. open() sets up the drive with datalogger and autotune registers, connects, opens
 * the screen and enters a role key, and startStatic() then begins a static run. The tests follow
 * progress through the status text, the three progress icons and the enabled state of four
 * buttons, and they check the drive's side through StandIn.drive registers. linkLost() drops the
 * dongle so that the Bluetooth Required dialog can be answered.
 */
package com.renbevik.tddrivetool.presentation.homepage.autotuning

import android.bluetooth.BluetoothProfile
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE
import androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.navigation.NavigationView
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
import standin.autotune
import standin.datalogger

/** Autotuning with the stand-in drive: role key, static and dynamic runs, stop and enable, no drive. */
@RunWith(RobolectricTestRunner::class)
class AutoTuningTest {
    @get:Rule val home = Home()
    /**
     * Inside listOf(done, open, failed) the name open resolves to this drawable id property, not
     * to the open() function.
     */
    private val done = R.drawable.ic_check_circle_green_24dp
    private val open = R.drawable.ic_radio_button_unchecked_grey_24dp
    private val failed = R.drawable.ic_error_red_24dp

    /**
     * The current screen is the first fragment held by the NavHostFragment's child manager, so it
     * changes with each navigation.
     */
    private fun screen() = (home.activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .childFragmentManager.fragments.first()

    private fun <T : View> view(id: Int): T = screen().requireView().findViewById(id)

    private fun status() = view<TextView>(R.id.autotuning_status).text.toString()

    /** The three progress icons, as drawable resource ids. */
    private fun icons() = listOf(R.id.firstProgress, R.id.secondProgress, R.id.thirdProgress).map { id ->
        val shown = view<TextView>(id).compoundDrawables[0].constantState
        listOf(done, open, failed).first { home.activity.getDrawable(it)!!.constantState == shown }
    }

    /** Enabled state of Start static, Start dynamic, Stop, Enable. */
    private fun buttons() = listOf(R.id.startAutoTuningBtn, R.id.startDynamicAutoTuningBtn, R.id.stopAutoTuningBtn, R.id.enableBtn)
        .map { view<View>(it).isEnabled }

    /**
     * Clicks a button of the showing dialog and idles, so that the click's effects run before the
     * next step.
     */
    private fun button(which: Int) {
        (home.dialog() as AlertDialog).getButton(which).performClick()
        home.idle()
    }

    /** Connected to the stand-in drive, the drawer's Autotuning item; the user role [key] (if any) is entered. */
    private fun open(key: String? = "88", outcome: Int = 3) {
        // outcome goes to autotune; the tests below show the default 3 ending in a successful run
        // and 4 in a failed one.
        StandIn.install().apply { datalogger(); autotune(outcome) }
        home.connectStandIn()
        home.activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_autotuning, 0)
        home.waitFor("key dialog") { home.dialog()?.findViewById<EditText>(R.id.editText) != null }
        // With no key, the key dialog is left open for the test to fill in.
        if (key == null) return
        home.dialog()!!.findViewById<EditText>(R.id.editText)!!.setText(key)
        button(BUTTON_POSITIVE)
        // "Not done" is the status once the role has been read.
        home.waitFor("status read") { status() == "Not done" }
    }

    private fun startStatic() {
        view<View>(R.id.startAutoTuningBtn).performClick()
        home.idle()
        button(BUTTON_POSITIVE)
        // Register 0x9039 reads 1 once a static run has started.
        home.waitFor("started") { StandIn.drive.registers[0x9039] == 1 && status() == "Autotuning started" }
    }

    /** The dongle goes out of range: its link drops and the app's attempt to connect again fails. */
    private fun linkLost() {
        val app = home.activity.application as MainApplication
        StandIn.outOfRange()
        // The first step reports the drop; the second delivers status 133 with STATE_DISCONNECTED
        // straight to the gatt callback as the failed attempt to connect again.
        shadowOf(app.mBluetoothGatt).notifyDisconnection(StandIn.ADDRESS)
        home.idle()
        app.mBluetoothGatt!!.let { shadowOf(it).gattCallback.onConnectionStateChange(it, 133, BluetoothProfile.STATE_DISCONNECTED) }
        home.waitFor("Bluetooth Required") { home.dialog()?.let { "Bluetooth Required" in Home.texts(it.window!!.decorView) } == true }
    }

    @Test
    fun theRoleKeyIsWrittenAndGatesDynamicTuning() {
        open(null)
        // Submitting the empty dialog must show the error and write nothing, so register 0x9040
        // stays 0.
        button(BUTTON_POSITIVE)
        assertEquals("User Role key cannot be empty", home.dialog()!!.findViewById<TextInputLayout>(R.id.layout_password)!!.error)
        assertEquals(0, StandIn.drive.registers[0x9040])
        home.dialog()!!.findViewById<EditText>(R.id.editText)!!.setText("7")
        button(BUTTON_POSITIVE)
        home.waitFor("status read") { status() == "Not done" }
        // The typed key is written unchanged into register 0x9040, and key 7 yields role 1.
        assertEquals(7, StandIn.drive.registers[0x9040])
        home.waitFor("role 1 stored") { sharedRepository.getUserRoleKey() == 1 }
        // For role 1 the dynamic button is hidden yet still enabled, so buttons() reports [true,
        // true, false, false].
        assertEquals(View.GONE, view<View>(R.id.startDynamicAutoTuningBtn).visibility)
        assertEquals(listOf(true, true, false, false), buttons())
    }

    @Test
    fun aRoleThatCannotBeReadFreesTheScreen() {
        open(null)
        // The hook removes register 0x9038 as soon as the key lands in 0x9040, so the role read
        // that follows fails.
        StandIn.drive.onWrite(0x9040) { StandIn.drive.registers.remove(0x9038) }
        home.dialog()!!.findViewById<EditText>(R.id.editText)!!.setText("88")
        button(BUTTON_POSITIVE)
        home.waitFor("error shown") { home.toast() == "Password Protected or Communication Error" }
        // The progress overlay must be hidden again after the failure, otherwise the screen would
        // stay blocked.
        assertEquals(View.GONE, home.activity.findViewById<View>(R.id.progress_homepage).visibility)
    }

    @Test
    fun staticAutotuningIsFollowedToSuccess() {
        open()
        startStatic()
        // The icons advance one at a time: the first is done once started, the second once tuning,
        // the third on success; at the end only Enable is left on.
        assertEquals(listOf(done, open, open), icons())
        assertEquals(listOf(false, false, true, false), buttons())
        home.waitFor("tuning") { status() == "Tuning" }
        assertEquals(listOf(done, done, open), icons())
        home.waitFor("success") { status() == "Autotuning successful" }
        assertEquals(listOf(done, done, done), icons())
        assertEquals(listOf(false, false, false, true), buttons())
    }

    @Test
    fun dynamicAutotuningAfterTheWholeChecklist() {
        open("7497")
        assertEquals(View.VISIBLE, view<View>(R.id.startDynamicAutoTuningBtn).visibility)
        view<View>(R.id.startDynamicAutoTuningBtn).performClick()
        home.idle()
        val yes = (home.dialog() as AlertDialog).getButton(BUTTON_POSITIVE)
        // Yes stays disabled until all seven boxes are checked; unchecking the fourth disables it
        // again, and checking it again re-enables it.
        val boxes = listOf(R.id.checkbox1, R.id.checkbox2, R.id.checkbox3, R.id.checkbox4, R.id.checkbox5, R.id.checkbox6, R.id.checkbox7)
            .map { home.dialog()!!.findViewById<CheckBox>(it)!! }
        for (box in boxes) {
            assertFalse(yes.isEnabled)
            box.performClick()
        }
        assertTrue(yes.isEnabled)
        boxes[3].performClick()
        assertFalse(yes.isEnabled)
        boxes[3].performClick()
        yes.performClick()
        // A dynamic run writes 10 to 0x9039 and disables all four buttons.
        home.waitFor("started") { StandIn.drive.registers[0x9039] == 10 && status() == "Autotuning started" }
        assertEquals(listOf(false, false, false, false), buttons())
        home.waitFor("success") { status() == "Autotuning successful" }
        assertEquals(listOf(done, done, done), icons())
    }

    @Test
    fun theChecklistClosesWhenTheAppIsRecreated() {
        open("7497")
        view<View>(R.id.startDynamicAutoTuningBtn).performClick()
        home.idle()
        assertTrue(home.showsDialogWith(R.id.checkbox1))
        // After recreation the screen asks for the role key again, and the checklist is not
        // restored.
        home.recreate()
        // the screen asks for the role key again, as when it is opened; the checklist is gone
        home.waitFor("key dialog") { home.dialog()?.findViewById<EditText>(R.id.editText) != null }
        assertFalse(home.showsDialogWith(R.id.checkbox1))
    }

    @Test
    fun stopInterruptsTheRunAndEnableResetsIt() {
        open()
        startStatic()
        home.waitFor("tuning") { status() == "Tuning" }
        view<View>(R.id.stopAutoTuningBtn).performClick()
        home.waitFor("interrupted") { status() == "Interrupted by user" }
        // Stop leaves 5 in 0x9039 and marks the two unfinished steps failed; Enable then writes 0
        // and resets buttons and icons to their opening state.
        assertEquals(5, StandIn.drive.registers[0x9039])
        assertEquals(listOf(done, failed, failed), icons())
        assertEquals(listOf(false, false, false, true), buttons())
        view<View>(R.id.enableBtn).performClick()
        home.waitFor("enabled") { StandIn.drive.registers[0x9039] == 0 && buttons() == listOf(true, true, false, false) }
        home.waitFor("not done") { status() == "Not done" }
        assertEquals(listOf(open, open, open), icons())
    }

    @Test
    fun aFailedRunAndARefusedOneAreShown() {
        open(outcome = 4)
        startStatic()
        home.waitFor("failure") { status() == "Autotuning failed" }
        assertEquals(listOf(done, done, failed), icons())
        assertEquals(listOf(false, false, false, true), buttons())
        // After a failed run, writing 16 into 0x903A switches the status to "Cannot execute
        // autotuning" and turns every button off.
        StandIn.drive[0x903A] = 16
        home.waitFor("cannot execute") { status() == "Cannot execute autotuning" }
        assertEquals(listOf(false, false, false, false), buttons())
    }

    @Test
    fun withoutTheDriveBluetoothIsAskedFor() {
        open()
        linkLost()
        // NEGATIVE on Bluetooth Required returns to the monitor; POSITIVE after the second loss
        // leads to the Bluetooth screen.
        button(BUTTON_NEGATIVE)
        home.waitFor("monitor") { screen() is MonitorFragment }
        // open() installs StandIn afresh; no key is entered, so the link is dropped while the key
        // dialog is up.
        open(null)
        linkLost()
        button(BUTTON_POSITIVE)
        home.waitFor("Bluetooth screen") { screen() is BluetoothFragment }
    }
}
