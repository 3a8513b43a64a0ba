/*
 * Drives the home page's Events screen against the StandIn drive under Robolectric and checks the
 * rows it shows as flat text, top to bottom. Each test connects and reaches the screen, either
 * through the bottom navigation or through the fault popup's details button. It then waits until
 * the events are read, expands groups by tapping their headers and compares the texts. Because a
 * tap toggles a group, the order and number of taps decide which rows appear in the asserted
 * lists. Values written into StandIn entries are read back by the app, which is how the tests set
 * the active fault, the counters and the cleared log.
 */
package com.renbevik.tddrivetool.presentation.homepage.events

import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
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
 * The tall screen qualifier lets the list lay out every expanded row at once. The list view only
 * creates child views for rows on screen, so without it shown() and getChildAt would miss rows
 * further down.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class EventsTest {
    @get:Rule val home = Home()

    /** The Events list, laid out as the (tall) screen shows it. */
    private fun list(): ExpandableListView = home.activity.findViewById<ExpandableListView>(R.id.expandible_listview).also { home.idle(50) }

    /** The texts the Events list shows, top to bottom. */
    private fun shown() = Home.texts(list())

    /** Taps the header of group [group] of [list] (the Events list or a list nested in it). */
    private fun tap(group: Int, list: ExpandableListView = list()) {
        // The flat position counts every header and every child of expanded groups above it, so it
        // shifts as groups open. With group 0 expanded to one child and group 1 closed, group 2's
        // header is at flat position 3: header 0, its child, header 1, header 2.
        val position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))
        // getChildAt takes an index among the laid-out views, hence the subtraction of the first
        // visible position. Clicking a header toggles its group, so tapping an open group closes
        // it.
        list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, group.toLong())
        home.idle()
    }

    /** Waits for the drive's events to be read (the list gets its adapter when the last log record is in). */
    private fun waitForEvents() = home.waitFor("events read") {
        // Refresh and Clear reuse this wait. The adapter may still be set from the previous read,
        // so the hidden progress indicator is what keeps the wait from ending early.
        home.activity.findViewById<ExpandableListView?>(R.id.expandible_listview)?.expandableListAdapter != null &&
            home.activity.findViewById<View>(R.id.progress_homepage).visibility != View.VISIBLE
    }

    /** The fault popup for the drive's active fault [code]. */
    private fun faultPopup(code: Int): View {
        // The popup appears once the app reads this StandIn entry. The wait ends only when a
        // dialog with the details button is up, and the popup's decor view is returned so callers
        // can press either of its buttons.
        StandIn.drive[0x2100] = code
        home.waitFor("fault popup") { home.dialog()?.findViewById<View>(R.id.dialogDetailsBtn) != null }
        return home.dialog()!!.window!!.decorView
    }

    @Test
    fun oneListOfActiveEventsCountersAndLog() {
        home.connectStandIn()
        // Cancelling the popup keeps the test on the home page, so the Events tab is then reached
        // from the bottom navigation.
        faultPopup(0x0001).findViewById<View>(R.id.dialogCancelBtn).performClick()
        home.activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.nav_events
        waitForEvents()
        // Every group starts closed here, so one tap each opens active events, counters and log.
        // The counter values 3, 2, 1 and 0 add up to the total of 6 asserted below.
        for (group in 0..2) tap(group)
        assertEquals(listOf("Active Events", "E001 : Overcurrent", "Total Faults Counter", "Over current", "3", "Over voltage", "2",
            "Over temperature", "1", "CAN fault", "0", "Total faults", "6", "Event log", "Clear", "Event 1-01", "Event 2-02", "Event 3-01"),
            shown())
        // The event log holds its own expandable list, the last one among the outer list's
        // descendant views. Opening its group 0 inserts the details of Event 1-01 between that
        // record's header and Event 2-02.
        tap(0, Home.views(list()).filterIsInstance<ExpandableListView>().last())
        // dropWhile discards the rows above the opened record, so only it and the records after it
        // are compared.
        assertEquals(listOf("Event 1-01", "Output current above the limit", "Fault", "Overcurrent", "Time", "300 Hours 34 Minutes",
            "Frequency command", "50.00 Hz", "Output frequency", "48.70 Hz", "Motor voltage", "365.0 V", "DC voltage", "589.0 V",
            "Motor current", "25.12 A", "IGBT temperature", "61.2 °C", "Capacitor temperature", "45.5 °C", "Motor speed", "1420 rpm",
            "Solution", "Lengthen the acceleration time", "Event 2-02", "Event 3-01"), shown().dropWhile { it != "Event 1-01" })
    }

    @Test
    fun detailsRefreshAndClear() {
        StandIn.install().monitor()
        home.connectStandIn()
        // The details button leads to the Events screen with the active event already open,
        // showing its description and solution, while counters and log stay closed.
        faultPopup(0x0002).findViewById<View>(R.id.dialogDetailsBtn).performClick()
        waitForEvents()
        assertEquals(listOf("Active Events", "E002 : Overvoltage", "Description", "DC bus voltage above the limit", "Solution",
            "Lengthen the deceleration time", "Total Faults Counter", "Event log", "Clear"), shown())
        // The app shows this entry as the total fault counter, as the assertion after the refresh
        // proves.
        StandIn.drive[0x904A] = 7
        home.activity.findViewById<View>(R.id.refreshButton).performClick()
        waitForEvents()
        tap(1)
        assertEquals("7", list().findViewById<TextView>(R.id.total_fault_counter).text.toString())
        // single fails unless exactly one shown view carries the clear id; views laid out but not
        // shown are skipped.
        Home.views(list()).single { it.id == R.id.clear && it.isShown }.performClick()
        waitForEvents()
        // Clearing the log sets this StandIn entry to 1, and the reopened log then holds only the
        // empty-log text.
        assertEquals(1, StandIn.drive[0x903F])
        tap(2)
        assertEquals(listOf("Event log", home.activity.getString(R.string.empty_logs)), shown().takeLast(2))
    }

    @Test
    fun disconnectedShowsNoDataAndAsksToConnect() {
        home.connectStandIn()
        home.activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.nav_events
        waitForEvents()
        home.menu(R.id.connection)
        (home.dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        home.waitFor("disconnected") { home.subtitle() == "Disconnected" }
        // Disconnected, each group holds placeholder rows: an empty-events text, a dash for each
        // counter and an empty-log text.
        for (group in 0..2) tap(group)
        assertEquals(listOf("Active Events", home.activity.getString(R.string.empty_events), "Total Faults Counter", "Over current", "-",
            "Over voltage", "-", "Over temperature", "-", "CAN fault", "-", "Total faults", "-", "Event log",
            home.activity.getString(R.string.empty_logs)), shown())
        home.activity.findViewById<View>(R.id.refreshButton).performClick()
        // Without a connection, Refresh shows a toast instead of reading.
        assertEquals("Connect to drive for Events", home.toast())
    }
}
