package com.renbevik.tddrivetool.presentation.homepage.monitor

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.testing.Home
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIn
import standin.monitor

@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    @get:Rule val home = Home()

    /**
     * The sixteen card titles in the order a fresh start shows them; the layout tests compare
     * `titles()` with this list after removing or moving entries.
     */
    private val defaults = listOf("Drive Label", "Model", "Output Frequency", "Motor Current", "Motor Voltage", "IGBT Temperature",
        "DC Voltage", "Active Warning", "Active Fault", "Freq Reference", "Freq Command", "STO Status", "RO Status", "DI Status",
        "CANopen SW", "CANopen CW")

    /**
     * `Home.row` measures and lays out the list at 1080x1920 first, so only a position that gets a
     * view holder after that layout works; any other position makes the `!!` throw.
     */
    private fun card(position: Int) = home.row(position, R.id.dash_recycler)
    /** The cards, all laid out (one layout pass for all of them). */
    private fun cards() = card(0).let { first -> (first.parent as RecyclerView).let { list ->
        (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView } } }
    /**
     * Reads the text of the TextView with [id] inside a card, as a plain String for comparisons.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    private fun titles() = cards().map { text(it, R.id.cardTitle) }
    /** Each card's title to the value it shows. */
    private fun values() = cards().associate { text(it, R.id.cardTitle) to text(it, R.id.cardValue) }
    /**
     * Idling after the click runs the work the click posted, so the next read sees its result.
     */
    private fun click(id: Int) { home.activity.findViewById<View>(id).performClick(); home.idle() }

    /** Long-presses the card at [position] and taps [button] on the overlay it shows. */
    private fun longPress(position: Int, button: Int) {
        // The long press on the value area is what shows the card's overlay with its cancel,
        // delete and replace buttons.
        card(position).findViewById<View>(R.id.layout_value).performLongClick()
        // The card is looked up again because `card` re-lays out the list, and the button belongs
        // to the overlay the long press just showed.
        card(position).findViewById<View>(button).performClick()
        home.idle()
    }

    /**
     * Reads the labels the latest list dialog offers before clicking, so tests can assert what was
     * offered. It then clicks each given position and taps the positive button only when one is
     * shown.
     */
    private fun pickAndConfirm(vararg positions: Int): List<String> {
        val dialog = home.dialog() as AlertDialog
        val list = dialog.listView
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        for (p in positions) list.performItemClick(list.adapter.getView(p, null, list), p, p.toLong())
        // The safe calls let this work both for dialogs with a confirming button and for dialogs
        // without one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.takeIf { it.isShown }?.performClick()
        home.idle()
        return items
    }

    @Test
    fun liveCardsShowTheDrivesValues() {
        StandIn.install().apply { this[0x2110] = 200 shl 8 }.monitor()  // a TDU drive: its dashboard polls the cards
        home.connectStandIn()
        // Waiting until both the last card and Model are filled means the full-map comparison
        // below sees a settled dashboard; `values()` re-lays out the cards on each check.
        home.waitFor("card values") { values()["CANopen CW"] == "0000 0000 0000 1111" && values()["Model"] == "TD4711" }
        assertEquals(mapOf("Drive Label" to "CR01", "Model" to "TD4711", "Output Frequency" to "49.87", "Motor Current" to "12.50",
            "Motor Voltage" to "380.0", "IGBT Temperature" to "45.2", "DC Voltage" to "565.0", "Active Warning" to "...",
            "Active Fault" to "...", "Freq Reference" to "50.00", "Freq Command" to "50.00", "STO Status" to "1", "RO Status" to "1",
            "DI Status" to "1|0|1|0|0|0", "CANopen SW" to "0000 0110 0011 0111", "CANopen CW" to "0000 0000 0000 1111"), values())
        // A raw 1310 shows as "13.10" (divided by 100, as 12.50 above), and seeing it change
        // proves the cards keep polling after their first fill.
        StandIn.drive[0x2200] = 1310
        home.waitFor("refreshed value") { values()["Motor Current"] == "13.10" }
    }

    @Test
    fun faultAndWarningCardsFollowTheDrive() {
        home.connectStandIn()
        // The worked case: 0x0102 makes Active Warning show "1" and Active Fault show "2".
        StandIn.drive[0x2100] = 0x0102
        home.waitFor("fault and warning cards") { values()["Active Warning"] == "1" && values()["Active Fault"] == "2" }
        // While connected, a cleared register shows "0", not the "..." placeholder.
        StandIn.drive[0x2100] = 0
        home.waitFor("cleared") { values()["Active Warning"] == "0" && values()["Active Fault"] == "0" }
    }

    @Test
    fun disconnectedCardsShowNoValues() {
        StandIn.install().apply { this[0x2110] = 200 shl 8 }
        home.connectStandIn()
        home.waitFor("a value") { values()["Motor Current"] == "12.50" }
        // The connection menu opens a dialog whose positive button disconnects.
        home.menu(R.id.connection)
        (home.dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        home.waitFor("disconnected") { home.subtitle() == "Disconnected" }
        // Every card, in card order, falls back to "..." once disconnected.
        assertEquals(defaults.map { "..." }, values().values.toList())
    }

    @Test
    fun addOffersTheDefaultCardsNotShown() {
        home.launch()
        click(R.id.fab)
        // With all defaults shown, the add button offers nothing and only toasts.
        assertEquals(home.activity.getString(R.string.all_parameters), home.toast())
        longPress(1, R.id.button_delete)
        // After Model (index 1) is removed, position 5 is DC Voltage, which was index 6 in
        // `defaults`.
        longPress(5, R.id.button_delete)
        click(R.id.fab)
        // The dialog offers only the removed cards, in default order; picking index 1 re-adds DC
        // Voltage.
        assertEquals(listOf("Model", "DC Voltage"), pickAndConfirm(1))
        // A re-added card goes to the end of the list.
        assertEquals(defaults - "Model" - "DC Voltage" + "DC Voltage", titles())
    }

    @Test
    fun aCardShownAgainInAWideCardsPlaceTakesTheLayoutsValueSize() {
        home.launch()
        longPress(1, R.id.button_delete)
        longPress(12, R.id.button_delete)  // DI Status: id 13, the first with a wide value field
        // Advances the looper clock 2 s, so work the deletions posted with a delay has run before
        // the dialog opens.
        home.idle(2000)
        click(R.id.fab)
        // Picking index 0 re-adds Model.
        assertEquals(listOf("Model", "DI Status"), pickAndConfirm(0))
        val sizes = cards().associate { text(it, R.id.cardTitle) to it.findViewById<TextView>(R.id.cardValue).textSize }
        // All cards except the two CANopen ones share Drive Label's value text size, including
        // Model in DI Status's former place.
        assertEquals(setOf(sizes["Drive Label"]), (sizes - "CANopen SW" - "CANopen CW").values.toSet())
    }

    @Test
    fun longPressDeletesReplacesOrCancels() {
        home.launch()
        longPress(0, R.id.button_cancel)
        // Cancel hides the overlay and leaves the list unchanged.
        assertEquals(View.GONE, card(0).findViewById<View>(R.id.overlayCard).visibility)
        assertEquals(defaults, titles())
        longPress(0, R.id.button_delete)
        assertEquals("Drive Label removed.", home.toast())
        // With Drive Label gone, position 0 is Model. Replacing it offers only Drive Label, so the
        // result is Drive Label followed by `defaults.drop(2)`.
        longPress(0, R.id.button_replace)
        assertEquals(listOf("Drive Label"), pickAndConfirm(0))
        assertEquals(listOf("Drive Label") + defaults.drop(2), titles())
    }

    @Test
    fun dragByTheHandleReorders() {
        home.launch()
        val list = home.activity.findViewById<RecyclerView>(R.id.dash_recycler)
        val handle = list.getChildAt(0).findViewById<View>(R.id.handle)
        val at = IntArray(2).also { handle.getLocationInWindow(it) }
        val listAt = IntArray(2).also { list.getLocationInWindow(it) }
        // Coordinates are relative to the list, because its `dispatchTouchEvent` takes them in its
        // own frame.
        val x0 = at[0] - listAt[0] + handle.width / 2f
        val y = at[1] - listAt[1] + handle.height / 2f
        // Cards sit side by side, so 1.25 card widths to the right ends the drag a quarter card
        // past the neighbour.
        val dx = (list.getChildAt(1).left - list.getChildAt(0).left) * 1.25f
        val t = SystemClock.uptimeMillis()
        // Down on the first card's handle, across past its right-hand neighbour, up.
        for (i in 0..11) {
            // Event 0 is the down, event 11 the up, and events 1–10 are moves.
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 11 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // Each move adds a tenth of dx, 20 ms apart; `minOf` holds the up at the last move's
            // point.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x0 + dx * minOf(i, 10) / 10, y, 0))
            home.idle()
        }
        assertEquals(listOf("Model", "Drive Label") + defaults.drop(2), titles())
    }

    @Test
    fun resetRestoresTheDefaultsAfterConfirmation() {
        home.launch()
        // Position 3 is Motor Current.
        longPress(3, R.id.button_delete)
        click(R.id.resetButton)
        (home.dialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(defaults - "Motor Current", titles())
        click(R.id.resetButton)
        (home.dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The idle lets the reset's posted work run before the titles are read.
        home.idle()
        assertEquals(defaults, titles())
    }

    @Test
    fun theCardListIsKeptForTheNextStart() {
        home.launch()
        longPress(1, R.id.button_delete)
        // Storing the list is asynchronous, so the test waits until the repository no longer has
        // Model before relaunching.
        home.waitFor("card list stored") { sharedRepository.getDashboardCard().none { it.paramName == "Model" } }
        // `launch` resets the app's statics first, so the list shown here can only come from
        // storage.
        home.launch()
        assertEquals(defaults - "Model", titles())
    }
}
