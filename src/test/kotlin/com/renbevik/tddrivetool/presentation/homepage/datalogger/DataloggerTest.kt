/*
 * Robolectric tests of the datalogger screens with StandIn connected: the main screen with its
 * enable switch and its load and file list buttons, the chart, the info screen and the settings
 * screen. The helpers chain: open() connects and enters a role key through key(), load() writes
 * the drive's recording to a file under folderName/Datalogger, and view1stFile() charts the first
 * listed file. The file list, chart and info all read the file that load() writes, so within a
 * test load() must run before them. driveGone() drops the drive to bring up the Bluetooth Required
 * dialog.
 */
package com.renbevik.tddrivetool.presentation.homepage.datalogger

import android.app.Activity
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE
import androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.navigation.NavigationView
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.bluetooth.BluetoothFragment
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.datalogger.views.DataLoggerInfoFragment
import com.renbevik.tddrivetool.presentation.homepage.datalogger.views.DataloggerFragment
import com.renbevik.tddrivetool.presentation.homepage.datalogger.views.DataloggerSettingsFragment
import com.renbevik.tddrivetool.presentation.homepage.folderName
import com.renbevik.tddrivetool.presentation.homepage.monitor.MonitorFragment
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.testing.Home
import com.renbevik.tddrivetool.testing.serve
import com.scichart.charting.visuals.SciChartSurface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIn
import standin.datalogger
import java.io.File

/** The datalogger with the stand-in drive: role key, switch, load, chart, files, info, settings, no drive. */
@RunWith(RobolectricTestRunner::class)
class DataloggerTest {
    @get:Rule val home = Home()
    /**
     * The name the load dialog offers for the drive's recording; the tests expect it both as the
     * suggested file name and as the name on disk.
     */
    private val file = "SN4711-0001Datalogger.txt"

    private fun screen() = (home.activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .childFragmentManager.fragments.first()

    private fun <T : View> view(id: Int): T = screen().requireView().findViewById(id)

    /**
     * True only when a dialog is showing and the text appears among its window's views.
     */
    private fun dialogText(text: String) = home.dialog()?.let { text in Home.texts(it.window!!.decorView) } == true

    /**
     * Unlike key() or load(), this helper does not idle after the click; callers idle or wait
     * themselves.
     */
    private fun button(which: Int) = (home.dialog() as AlertDialog).getButton(which).performClick()

    /** Connected to the stand-in drive, the drawer's Datalogger item; the user role [key] (if any) is entered. */
    private fun open(key: String? = "88") {
        // StandIn is set up only when it does not already own the address, so a drive installed
        // earlier in the test is kept unchanged.
        if (!StandIn.owns(StandIn.ADDRESS)) StandIn.install().datalogger()
        home.connectStandIn()
        home.activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_datalogger, 0)
        home.waitFor("key dialog") { home.dialog()?.findViewById<EditText>(R.id.editText) != null }
        if (key != null) key(key)
    }

    /** The user role [key] entered in the key dialog; returns once the drive's role and status are shown. */
    private fun key(key: String) {
        home.dialog()!!.findViewById<EditText>(R.id.editText).setText(key)
        button(BUTTON_POSITIVE)
        // Load being enabled and the switch being checked together mark that the role and the
        // datalogger status have been read.
        home.waitFor("role read and status shown") { view<View>(R.id.btn_load).isEnabled && view<Switch>(R.id.enable_disable).isChecked }
    }

    /** Load, under the name the dialog offers. */
    private fun load() {
        view<View>(R.id.btn_load).performClick()
        home.idle()
        button(BUTTON_POSITIVE)
        home.waitFor("file written") { home.toast() == "Datalogger file created" }
    }

    /** Picks [item] in the file list's first row's menu. */
    private fun option(item: Int) {
        home.row(0, R.id.trendfileList_recycler).findViewById<View>(R.id.file_options).performClick()
        home.idle()
        // The popup menu is taken as the first ListView inside the latest popup window; the item's
        // position is looked up by id, so menu order does not matter, and first throws if the id
        // is absent.
        val menu = Home.views(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView).filterIsInstance<ListView>().first()
        val index = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == item }
        menu.performItemClick(null, index, 0)
        home.idle()
    }

    /**
     * Each row's first text, which is the file name.
     */
    private fun files() = home.rowTexts(R.id.trendfileList_recycler).map { it.first() }

    /** The file list, its first file viewed: back on the chart. */
    private fun view1stFile() {
        view<View>(R.id.btn_file_list).performClick()
        home.idle()
        option(R.id.view_file)
        // The chart counts as shown once it holds at least one series.
        home.waitFor("chart") { screen() is DataloggerFragment && view<SciChartSurface>(R.id.chart_layout).renderableSeries.isNotEmpty() }
    }

    /** The drive is switched off: the link drops, and the app's one attempt to connect again fails. */
    private fun driveGone() {
        val app = home.activity.application as MainApplication
        StandIn.outOfRange()
        shadowOf(app.mBluetoothGatt).notifyDisconnection(StandIn.ADDRESS)
        home.idle()
        // Status 133 with STATE_DISCONNECTED is delivered straight to the gatt callback as the
        // failed attempt to connect again.
        shadowOf(app.mBluetoothGatt).gattCallback.onConnectionStateChange(app.mBluetoothGatt, 133, BluetoothProfile.STATE_DISCONNECTED)
        home.waitFor("Bluetooth Required") { dialogText("Bluetooth Required") }
    }

    @Test
    fun aRoleKeyUnlocksSettingsAndTheSwitch() {
        open(null)
        assertFalse(view<Switch>(R.id.enable_disable).isEnabled)
        key("88")
        // The key is written unchanged into 0x9040; key 88 gives role 2, which unlocks settings
        // and the switch, whereas key 7 (role 1) unlocks neither.
        assertEquals(88, StandIn.drive[0x9040])
        home.waitFor("role 2 stored") { sharedRepository.getUserRoleKey() == 2 }
        assertTrue(view<View>(R.id.btn_settings).isEnabled)
        assertTrue(view<Switch>(R.id.enable_disable).isEnabled)
    }

    @Test
    fun otherRolesMayLoadButNotSetOrSwitch() {
        open("7")
        home.waitFor("role 1 stored") { sharedRepository.getUserRoleKey() == 1 }
        assertFalse(view<View>(R.id.btn_settings).isEnabled)
        assertFalse(view<Switch>(R.id.enable_disable).isEnabled)
    }

    @Test
    fun theSwitchFollowsAndSetsTheDrive() {
        open()
        assertEquals("ENABLE", view<TextView>(R.id.enable_disable_txt).text)
        view<Switch>(R.id.enable_disable).performClick()
        // Unchecking the switch writes 0 to 0x918B and changes the label to DISABLE.
        home.waitFor("disabled") { StandIn.drive[0x918B] == 0 && view<TextView>(R.id.enable_disable_txt).text == "DISABLE" }
        assertFalse(view<Switch>(R.id.enable_disable).isChecked)
        // Setting 0x918B back to 1 on the drive and returning to the screen checks that the switch
        // is read again rather than kept from before.
        StandIn.drive[0x918B] = 1
        view<View>(R.id.btn_file_list).performClick()
        home.idle()
        home.activity.onBackPressed()
        home.waitFor("enabled again") { screen() is DataloggerFragment && view<Switch>(R.id.enable_disable).isChecked }
        assertEquals("ENABLE", view<TextView>(R.id.enable_disable_txt).text)
    }

    @Test
    fun aRefusedSwitchWriteIsUndone() {
        open()
        // With 0x918B removed, the write is refused, and the switch and its text must return to
        // their enabled state.
        StandIn.drive.registers.remove(0x918B)
        view<Switch>(R.id.enable_disable).performClick()
        home.waitFor("refused") { home.toast() == "Datalogger Status change failed" }
        assertTrue(view<Switch>(R.id.enable_disable).isChecked)
        assertEquals("ENABLE", view<TextView>(R.id.enable_disable_txt).text)
    }

    @Test
    fun loadWritesTheDrivesRecordingToAFile() {
        open()
        view<View>(R.id.btn_load).performClick()
        home.idle()
        assertEquals(file, home.dialog()!!.findViewById<EditText>(R.id.edt_Name).text.toString())
        button(BUTTON_POSITIVE)
        home.waitFor("file written") { home.toast() == "Datalogger file created" }
        val lines = File(folderName, "Datalogger/$file").readLines()
        // The file starts with one header line per channel, followed by 500 sample lines ending in
        // " -Inf"; the six lines after "= SCOPE DATA =" hold the trigger conditions, sampling
        // time, log time and power-on time.
        assertEquals(listOf("00ECCC\tOutput Frequency", "00ECCC\tMotor Current", "00ECCC\tDC Voltage", "00ECCC\tMotor Voltage"), lines.take(4))
        assertEquals(500, lines.count { it.endsWith(" -Inf") })
        assertEquals("5.00 5000 767 5387 3800 -Inf", lines.last { it.endsWith(" -Inf") })
        assertEquals(listOf("Condition1|Output Frequency|>|25.00|O", "TriggerOperator|OR", "Condition2|Motor Current|>|1.50|X",
            "SamplingTime|10", "TimeLog|1250.00", "PoweronTime|293|45"), lines.dropWhile { it != "= SCOPE DATA =" }.subList(1, 7))
    }

    @Test
    fun loadRefusesAnEmptyOrATakenName() {
        open()
        load()
        view<View>(R.id.btn_load).performClick()
        home.idle()
        // The second load offers the same name, which must be refused, as must an empty name, so
        // the folder still holds only one file.
        button(BUTTON_POSITIVE)
        assertTrue(dialogText("File name already exist"))
        home.dialog()!!.findViewById<EditText>(R.id.edt_Name).setText("")
        button(BUTTON_POSITIVE)
        assertTrue(dialogText("Please enter a file name"))
        assertEquals(listOf(file), File(folderName, "Datalogger").list()!!.toList())
        // Android recreates the app with the dialog open: it closes
        assertTrue(home.showsDialogWith(R.id.edt_Name))
        // After recreation the name dialog must not come back.
        home.recreate()
        assertFalse(home.showsDialogWith(R.id.edt_Name))
    }

    @Test
    fun aLoadedFileIsChartedWithItsChannels() {
        open()
        load()
        view1stFile()
        val series = view<SciChartSurface>(R.id.chart_layout).renderableSeries.map { it!! }
        // Each of the four channels has one point per sample line, 500 in all, and the first
        // channel peaks at 50.0.
        assertEquals(List(4) { 500 }, series.map { it.dataSeries!!.points().size })
        assertEquals(50.0, series[0].dataSeries!!.points().maxOf { it.second }, 0.0)
        val names = listOf(R.id.param1_txt, R.id.param2_txt, R.id.param3_txt, R.id.param4_txt).map { view<TextView>(it) }
        assertEquals(listOf("Output Frequency", "Motor Current", "DC Voltage", "Motor Voltage"), names.map { it.text.toString() })
        // Each name label takes its series' stroke colour, and the four colours all differ.
        assertEquals(series.map { it.strokeColor }, names.map { it.currentTextColor })
        assertEquals(4, series.map { it.strokeColor }.toSet().size)
        // The expand toggle hides the bottom bar and then shows it again.
        view<View>(R.id.expand_view).performClick()
        assertEquals(View.GONE, view<View>(R.id.bottomBar).visibility)
        view<View>(R.id.expand_view).performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.bottomBar).visibility)

        // A tap on the row opens the file, as View does.
        view<View>(R.id.btn_file_list).performClick()
        home.idle()
        home.row(0, R.id.trendfileList_recycler).findViewById<View>(R.id.file_item).performClick()
        home.waitFor("chart") { screen() is DataloggerFragment && view<SciChartSurface>(R.id.chart_layout).renderableSeries.size == 4 }
    }

    @Test
    fun aChannelLeftOutIsNotDrawnAndTheDividersSitBetweenShownChannels() {
        open()
        load()
        val saved = File(folderName, "Datalogger/$file")
        // Replacing the first channel's name with "No Selection" drops that channel: three series
        // remain, channel1_info and the first divider are hidden, and the two dividers between
        // shown channels stay visible.
        saved.writeText(saved.readText().replaceFirst("Output Frequency", "No Selection"))
        view1stFile()
        assertEquals(3, view<SciChartSurface>(R.id.chart_layout).renderableSeries.size)
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.VISIBLE),
            listOf(R.id.channel1_info, R.id.devider1, R.id.devider2, R.id.devider3).map { view<View>(it).visibility })
    }

    @Test
    fun theFileListSharesAndDeletesAfterConfirmation() {
        open()
        load()
        view<View>(R.id.btn_file_list).performClick()
        home.idle()
        assertEquals(listOf(file), files())
        option(R.id.share_file)
        // The started activity wraps the ACTION_SEND intent under EXTRA_INTENT, as a chooser does,
        // and the stream is the file's content URI.
        val send = shadowOf(home.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("content://com.renbevik.tddrivetool.fileprovider/datalogger/$file", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        option(R.id.delete_file)
        // The file is deleted only after the confirmation, and the empty-list view then shows.
        button(BUTTON_POSITIVE)
        home.waitFor("deleted") { view<View>(R.id.no_fileView).visibility == View.VISIBLE }
        assertFalse(File(folderName, "Datalogger/$file").exists())
        assertEquals(emptyList<String>(), files())
    }

    @Test
    fun theFileListAddsAFileFromThisDeviceOrALink() {
        open()
        view<View>(R.id.btn_file_list).performClick()
        home.idle()
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "picked.txt").apply { writeText("picked\n") }
        view<View>(R.id.fabTrend).performClick()
        // Accepting the dialog without changing the option leads to ACTION_GET_CONTENT; the picked
        // file is copied into the Datalogger folder under its own name.
        button(BUTTON_POSITIVE)
        home.idle()
        val pick = shadowOf(home.activity).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowOf(home.activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        home.idle()
        assertEquals(listOf("picked.txt"), files())
        assertEquals("picked\n", File(folderName, "Datalogger/picked.txt").readText())
        // serve provides a local host for the block; with the internet option chosen, the URL's
        // content is downloaded into the same folder, and the set comparison below ignores row
        // order.
        serve("/log.txt", "text/plain", "linked\n".toByteArray()) { host ->
            view<View>(R.id.fabTrend).performClick()
            home.dialog()!!.findViewById<RadioButton>(R.id.internet_btn)!!.performClick()
            home.dialog()!!.findViewById<EditText>(R.id.internet_site)!!.setText("$host/log.txt")
            button(BUTTON_POSITIVE)
            home.waitFor("downloaded") { home.toast() == "Download Complete" }
        }
        assertEquals("linked\n", File(folderName, "Datalogger/log.txt").readText())
        assertEquals(setOf("picked.txt", "log.txt"), files().toSet())
    }

    @Test
    fun infoShowsTheFilesConditionsAndJudgements() {
        open()
        load()
        view1stFile()
        view<View>(R.id.btn_info).performClick()
        home.waitFor("info") { screen() is DataLoggerInfoFragment }
        home.idle()
        val texts = listOf(R.id.source1, R.id.condition1, R.id.level1, R.id.trigger_operator, R.id.source2, R.id.condition2,
            R.id.level2, R.id.sampling_time, R.id.days, R.id.minutes).map { view<TextView>(it).text.toString() }
        assertEquals(listOf("Output Frequency", ">", "25.00", "OR", "Motor Current", ">", "1.50", "10", "293", "45"), texts)
        // The first condition is judged met (green) and the second not met (red).
        assertEquals(R.drawable.green_round, shadowOf(view<ImageView>(R.id.judgiment1_Pgr).drawable).createdFromResId)
        assertEquals(R.drawable.red_round, shadowOf(view<ImageView>(R.id.judgiment2_Pgr).drawable).createdFromResId)
    }

    @Test
    fun settingsAreReadChangedAndSavedToTheDrive() {
        open()
        view<View>(R.id.btn_settings).performClick()
        // spinner9 reaching position 4 marks that the settings have been read from the drive.
        home.waitFor("settings read") { screen() is DataloggerSettingsFragment && view<Spinner>(R.id.spinner9).selectedItemPosition == 4 }
        assertEquals(listOf(1, 2, 3, 4, 1, 1, 2, 1, 1), listOf(R.id.spinner6, R.id.spinner7, R.id.spinner8, R.id.spinner9, R.id.spinner2,
            R.id.spinner, R.id.spinner5, R.id.spinner4, R.id.spinner3).map { view<Spinner>(it).selectedItemPosition })
        assertEquals("Output Frequency", view<Spinner>(R.id.spinner6).selectedItem)
        assertEquals(listOf("25.00", "1.50", "10", "25.0"), listOf(R.id.settxt, R.id.settxt1, R.id.settxt2, R.id.settxt4).map { view<EditText>(it).text.toString() })
        view<EditText>(R.id.settxt2).setText("20")
        // 1.13 scaled by 100 is 112.99999999999999 as a double.
        view<EditText>(R.id.settxt).setText("1.13")
        home.activity.onBackPressed()
        home.idle()
        // Leaving with unsaved edits asks first; NO keeps the screen open so the edits can be
        // saved.
        assertTrue(dialogText("Unsaved Data") && dialogText("NO"))
        button(BUTTON_NEGATIVE)
        view<View>(R.id.savesettings).performClick()
        home.waitFor("saved") { home.toast() == "Settings Saved" }
        // The 13 registers from 0x917D to 0x9189 hold, in order: six spinner positions; level 1
        // scaled by 100 (1.13 becomes 113 at 0x9183, which needs rounding, since truncation gives
        // 112); two more spinners; level 2 as 150; one spinner; sampling time 20 at 0x9188; and
        // 25.0 as 250.
        assertEquals(listOf(1, 2, 3, 4, 1, 1, 113, 2, 1, 150, 1, 20, 250), (0x917D..0x9189).map { StandIn.drive[it] })
        home.activity.onBackPressed()
        home.idle()
        // After saving, back goes straight to the main screen without the unsaved-data prompt.
        assertTrue(screen() is DataloggerFragment)
    }

    @Test
    fun saveNeedsEveryFieldAndAnOpenGate() {
        open()
        view<View>(R.id.btn_settings).performClick()
        home.waitFor("settings read") { screen() is DataloggerSettingsFragment && view<Spinner>(R.id.spinner9).selectedItemPosition == 4 }
        // The frame count taken here shows that an empty field sends nothing to the drive.
        val frames = StandIn.drive.frames.size
        view<EditText>(R.id.settxt2).setText("")
        view<View>(R.id.savesettings).performClick()
        assertEquals("Sampling time field cannot be empty", home.toast())
        assertEquals(frames, StandIn.drive.frames.size)
        view<EditText>(R.id.settxt2).setText("20")
        // With 0x918C at 0 the drive refuses the save, so the sampling time in 0x9188 keeps the
        // value 10 it was read with.
        StandIn.drive[0x918C] = 0
        view<View>(R.id.savesettings).performClick()
        home.waitFor("refused") { home.toast() == "Saving Datalogger settings not enabled" }
        assertEquals(10, StandIn.drive[0x9188])
    }

    @Test
    fun withoutTheDriveBluetoothIsAskedFor() {
        open()
        driveGone()
        button(BUTTON_NEGATIVE)
        home.waitFor("monitor") { screen() is MonitorFragment }
        // StandIn is installed again before reopening, and open() keeps that install instead of
        // setting it up again.
        StandIn.install()
        open(null)
        driveGone()
        button(BUTTON_POSITIVE)
        home.waitFor("Bluetooth screen") { screen() is BluetoothFragment }
    }
}
