package com.renbevik.tddrivetool.presentation.homepage.trend

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.AsyncTask
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.bluetooth.BluetoothFragment
import com.renbevik.tddrivetool.presentation.homepage.folderName
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.presentation.homepage.trend.views.TrendFragment
import com.renbevik.tddrivetool.testing.Home
import com.renbevik.tddrivetool.testing.serve
import com.renbevik.tddrivetool.utils.CustomRolloverModifier
import com.scichart.charting.visuals.SciChartSurface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.StandIn
import standin.trend
import java.io.File
import java.util.concurrent.ThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class TrendTest {
    @get:Rule val home = Home()

    // Spinners select as on a device (Robolectric's default calls the listener at once, with no view).
    @Before fun realSpinners() { System.setProperty("robolectric.useRealSpinnerSelection", "true") }
    /**
     * Clearing the property gives the next test class Robolectric's default spinners again.
     */
    @After fun fakeSpinners() { System.clearProperty("robolectric.useRealSpinnerSelection") }

    /**
     * The first child fragment of the nav host is the destination currently shown.
     */
    private val screen get() =
        (home.activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.fragments.first()
    private fun view(id: Int): View = screen.requireView().findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private val chart get() = view(R.id.chart_layout) as SciChartSurface
    /**
     * Each chart series' points as (x, y) pairs, in series order.
     */
    private fun lines() = chart.renderableSeries.map { it!!.dataSeries!!.points() }
    private fun click(id: Int) { view(id).performClick(); home.idle() }
    private val dialog get() = home.dialog() as AlertDialog
    /**
     * Reads the dialog title from AppCompat's alert title view.
     */
    private fun title() = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun ok() { dialog.getButton(BUTTON_POSITIVE).performClick(); home.idle() }
    /**
     * Visibility of the four channel info views, in channel order.
     */
    private fun shown() = listOf(R.id.channel1_info, R.id.channel2_info, R.id.channel3_info, R.id.channel4_info).map { view(it).visibility == View.VISIBLE }

    private fun openTrend() {
        // Opens the trend screen through the navigation drawer menu, as a user does.
        home.activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_trend, 0)
        // The chart counts as set up once it has an x axis.
        home.waitFor("trend chart set up") { screen is TrendFragment && chart.xAxes.isNotEmpty() }
    }

    /** A user's touch on Start/Stop (the fragment acts on pressed switches only). */
    private fun startStop() = view(R.id.start_stop).run { isPressed = true; performClick(); isPressed = false; home.idle() }

    /** Channel [n]'s header and, expanded and scrolled to the top, its settings row. */
    private fun header(n: Int): View {
        // `setSelectedGroup` scrolls channel n's group to the top of the list.
        val list = view(R.id.trend_expandable_view) as ExpandableListView
        list.setSelectedGroup(n - 1)
        frames()
        // The header TextView's grandparent is the whole header row that holds the checkbox and
        // expander.
        return Home.views(list).first { it is TextView && it.id == R.id.channelHeader && it.text == "Channel $n" }.parent.parent as View
    }
    private fun channel(n: Int): View {
        // Expands only when collapsed, because clicking an expanded header would collapse it.
        if (!(view(R.id.trend_expandable_view) as ExpandableListView).isGroupExpanded(n - 1)) header(n).findViewById<View>(R.id.expander_header).performClick()
        // Scrolling to the header again after expanding puts its settings row right below it.
        header(n)
        // With channel n's group at the top, the first source spinner found in view order is
        // channel n's.
        return Home.views(view(R.id.trend_expandable_view)).first { it.id == R.id.source_spinner }.parent.parent as View
    }
    /** A frame is drawn and the settings' background writes are done (a user is slower than they are). */
    private fun frames() {
        // Forcing a layout pass gives spinners with real selection the pass they need before they
        // call their listener.
        view(R.id.trend_expandable_view).requestLayout()
        home.idle(50)
        // Settings are written on the AsyncTask pool, so the wait ends when no task is running or
        // queued.
        home.waitFor("settings stored") { (AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor).run { activeCount == 0 && queue.isEmpty() } }
    }
    private fun pick(row: View, spinner: Int, item: String) = row.findViewById<Spinner>(spinner).run {
        // `first` throws if the spinner has no entry with that label.
        setSelection((0 until adapter.count).first { adapter.getItem(it) == item }); frames()
    }
    /** Types into [field]; it commits when the focus moves on to [next]. */
    private fun type(row: View, field: Int, value: String, next: Int = R.id.scale_display) {
        // The text is only committed when focus leaves the field, so the default `next` cannot be
        // used when typing into `scale_display` itself.
        row.findViewById<EditText>(field).apply { requestFocus(); setText(value) }
        row.findViewById<EditText>(next).requestFocus()
        frames()
    }
    private fun setChannel(n: Int, source: String) {
        pick(channel(n), R.id.source_spinner, source)
        // Waits for the stored source before ticking the checkbox, which the screen refuses while
        // no source is set.
        home.waitFor("source stored") { sharedRepository.getTrendSettingsData()[n - 1].parameterName == source }
        header(n).findViewById<CheckBox>(R.id.checkbox).performClick()
        home.waitFor("channel on") { sharedRepository.getTrendSettingsData()[n - 1].channelstate }
    }

    /** Connected to the stand-in drive (trend values moving); in the settings channel 1 plots Output Frequency, 2 Motor Current, [more] is done too. */
    private fun connectAndSetUp(more: () -> Unit = {}) {
        StandIn.install().trend()
        home.connectStandIn()
        openTrend()
        click(R.id.btn_settings)
        setChannel(1, "Output Frequency")
        setChannel(2, "Motor Current")
        more()
        // Back leaves the settings screen.
        home.activity.onBackPressed()
        // Channel 2's label showing on the trend screen means the settings were applied.
        home.waitFor("trend screen") { screen is TrendFragment && text(R.id.param2_txt) == "Motor Current" }
    }

    private fun reads() = StandIn.drive.frames.count { it[1].toInt() == 3 && it[2].toInt() == 0x30 }

    /** A trend file as TrendFragment.addingData and saveChannelData write one. */
    private fun trendFile(rows: Int = 25) = buildString {
        // The four source lines (two used, two "No Selection") and the ADDRESS marker.
        append("0x3000\tOutput Frequency \r\n0x3001\tMotor Current \r\n0x0000\tNo Selection \r\n0x0000\tNo Selection \r\n= ADDRESS =\r\n")
        append("Data type##40\r\n##\u0000\u0006\u0000\u0001##@@Scale##36\r\n##x##@@Offset##38\r\n##x####@@Gain##36\r\n##x## \r\n= CONTROLLER =\r\n")
        // Each row holds the time, channel 1's raw value, channel 2's raw value, two zeros and
        // -Inf. For example, row 3 is "1.5 5300 220 0 0 -Inf".
        for (i in 0 until rows) append("${i * 0.5} ${5000 + 100 * i} ${250 - 10 * i} 0 0 -Inf\r\n")
        // The closing marker has no line break after it.
        append("= SCOPE DATA =")
    }

    /**
     * The first text of each file row is the file name.
     */
    private fun fileNames() = home.rowTexts(R.id.trendfileList_recycler).map { it[0] }

    /** Row [row]'s menu on the trend file list: [item] (View, Share, Delete). */
    private fun rowMenu(row: Int, item: String) {
        home.row(row, R.id.trendfileList_recycler).findViewById<View>(R.id.file_options).performClick()
        home.idle()
        // The row menu is a popup window, so its ListView is found through the latest popup's
        // content.
        val list = Home.views(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView).filterIsInstance<ListView>().first()
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        list.performItemClick(null, position, 0)
        home.idle()
    }

    @Test
    fun settingsChooseSourceColourScaleOffsetGainAndAreUsedByThePlot() {
        val purple = ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.Purple)
        connectAndSetUp {
            // The data type of each channel is shown as read-only text set by the chosen source.
            assertEquals(listOf("INT", "UINT"), listOf(1, 2).map { channel(it).findViewById<TextView>(R.id.dataType).text.toString() })
            pick(channel(1), R.id.colorCode_spinner, "Purple")
            // Scale is typed with offset as the next field, because the default `next` is the
            // scale field itself.
            type(channel(1), R.id.scale_display, "0.5", R.id.offset_display)
            type(channel(1), R.id.offset_display, "1.5")
            type(channel(1), R.id.gain_display, "2")
            pick(channel(3), R.id.source_spinner, "Output Frequency")
            // A source already used by another channel is refused with a toast.
            assertEquals("This parameter is selected already", home.toast())
            // Channel 4 has no source, so ticking its checkbox leaves it unchecked.
            header(4).findViewById<CheckBox>(R.id.checkbox).apply { performClick(); assertFalse(isChecked) }
            assertEquals("Please select the Source", home.toast())
            // Gain 2.0 stored and channel 3 still "No Selection" shows that the duplicate pick was
            // not kept.
            home.waitFor("settings stored") { sharedRepository.getTrendSettingsData().let { it[0].gain == 2.0 && it[2].parameterName == "No Selection" } }
        }
        val stored = sharedRepository.getTrendSettingsData()
        assertEquals(listOf("Output Frequency", "INT", purple, 0.5, 1.5, 2.0, true), stored[0].run { listOf(parameterName, dataType, color, scale, offset, gain, channelstate) })
        assertEquals(listOf("Motor Current", "UINT", true, false, false), stored[1].run { listOf(parameterName, dataType, channelstate) } + stored.drop(2).map { it.channelstate })
        assertEquals(purple, (view(R.id.param1_txt) as TextView).currentTextColor)
        // Only the two enabled channels get series: channel 1 in the chosen Purple and channel 2
        // in Green.
        assertEquals(listOf(purple, ContextCompat.getColor(home.activity, R.color.Green)), chart.renderableSeries.map { it!!.strokeColor })
        assertEquals(listOf(true, true, false, false), shown())
    }

    @Test
    fun startPlotsTheDrivesValuesAndStopEndsThePolling() {
        // Offset 1 and gain 2 apply to channel 1 only; channel 2 is plotted unscaled.
        connectAndSetUp { type(channel(1), R.id.offset_display, "1"); type(channel(1), R.id.gain_display, "2") }
        startStop()
        assertEquals("ENABLE", text(R.id.start_stop_txt))
        // Points arrive from background polling, so the test waits for at least 30 points in each
        // line.
        home.waitFor("points plotted") { lines().all { it.size >= 30 } }
        val (frequency, current) = lines()
        // (value + offset) x gain of what the drive answered: 40.00 ± 2.00 Hz in steps of 0.40, 12.50 ± 1.00 A in steps of 0.20.
        assertTrue(frequency.all { (_, y) -> (-5..5).any { Math.abs(((4000 + 40 * it) / 100.0 + 1) * 2 - y) < 1e-9 } })
        // Channel 2 has no offset or gain, so 1250 plots as 12.50.
        assertTrue(current.all { (_, y) -> (-5..5).any { Math.abs((1250 + 20 * it) / 100.0 - y) < 1e-9 } })
        // More than three distinct values and a later last time show that the plot moves rather
        // than repeating one point.
        assertTrue(frequency.map { it.second }.distinct().size > 3 && frequency.last().first > frequency.first().first)

        startStop()
        assertEquals("DISABLE", text(R.id.start_stop_txt))
        home.idle(100)
        // The read count after the stop settles is the baseline.
        val polled = reads()
        // Polling runs on threads that use real time, so the test really sleeps before counting
        // again.
        Thread.sleep(300)
        home.idle(100)
        assertEquals(polled, reads())
        // Android recreates the app with the save dialog open: it closes
        assertTrue(home.showsDialogWith(R.id.inputFileName))
        home.recreate()
        assertFalse(home.showsDialogWith(R.id.inputFileName))
    }

    @Test
    fun startWhileDisconnectedPromptsToGoOnline() {
        home.launch()
        openTrend()
        startStop()
        assertEquals("Live Trend", title())
        ok()
        assertEquals("Bluetooth Required", title())
        ok()
        assertTrue(screen is BluetoothFragment)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun savedTrendLoadsBackOfflineWithTheSameLines() {
        connectAndSetUp()
        startStop()
        home.waitFor("points plotted") { lines().all { it.size >= 30 } }
        picture("trend-1-live")
        startStop()
        // The live lines are captured after the stop, to compare with the saved file.
        val live = lines()

        val save = (home.activity.supportFragmentManager.findFragmentByTag("SaveFile") as DialogFragment).dialog!!
        val name = save.findViewById<EditText>(R.id.inputFileName)
        assertEquals("SN4711-0001.txt", name.text.toString())
        // A file named `taken.txt` is created so the duplicate-name check fires.
        File(folderName, "TrendData").mkdirs()
        File(folderName, "TrendData/taken.txt").writeText("")
        // An empty name and a taken name each keep the dialog open with an error on the input
        // layout.
        for ((typed, error) in listOf("" to "Please enter a file name", "taken" to "A file with this name already exists")) {
            name.setText(typed)
            ok()
            assertEquals(error, save.findViewById<TextInputLayout>(R.id.layoutFileName).error)
        }
        name.setText("run1")
        ok()
        val file = File(folderName, "TrendData/run1.txt")
        val lines = file.readLines()
        // Only channels 1 and 2 have sources, so the other two source lines read "No Selection".
        assertEquals(listOf("0x3000\tOutput Frequency ", "0x3001\tMotor Current ", "0x0000\tNo Selection ", "0x0000\tNo Selection ", "= ADDRESS ="), lines.take(5))
        // The header's binary blocks are written byte for byte as built (windows-1252): scale 1.0 is 3F F0 00 .. 00.
        assertTrue(String(file.readBytes(), Charsets.ISO_8859_1).contains("27749\r\n##\u003f\u00f0\u0000\u0000\u0000\u0000\u0000\u0000\u003f\u00f0"))
        // The sample rows are the lines after the CONTROLLER marker, without the final SCOPE DATA
        // marker, split on spaces.
        val samples = lines.dropLast(1).dropWhile { it != "= CONTROLLER =" }.drop(1).map { it.split(" ") }
        // The file holds as many rows as both live lines have points together.
        assertEquals(live[0].size + live[1].size, samples.size)

        // Viewing it asks to go offline, disconnects and draws the file.
        click(R.id.btn_load)
        rowMenu(fileNames().indexOf("run1.txt"), "View")
        assertEquals("Offline Trend", title())
        ok()
        // Viewing disconnects, so the wait also needs the connection state to be false.
        home.waitFor("offline trend drawn") { mConnectState.value == false && screen is TrendFragment && lines().size == 2 && lines()[0].isNotEmpty() }
        // Offline, column c of each row plots as (time, raw / 100).
        assertEquals(listOf(1, 2).map { c -> samples.map { it[0].toDouble() to it[c].toInt() / 100.0 } }, lines())
        // Zeros are left out; channel 1's non-zero offline values are exactly its live values.
        assertEquals(live[0].map { it.second }.toSet(), lines()[0].map { it.second }.filter { it != 0.0 }.toSet())
        picture("trend-2-offline")
    }

    @Test
    fun loadListAddsDownloadsSharesAndDeletes() {
        home.launch()
        openTrend()
        click(R.id.btn_load)
        // From this device: each picked file comes in under the name DialogTrendLoad offers.
        for (name in listOf("run7.txt", "run8.txt")) {
            // The file to import is placed in the cache directory as a user's picked file.
            val picked = File(home.activity.cacheDir, name).apply { writeText(trendFile()) }
            click(R.id.fabTrend)
            // Confirming the source dialog with its default choice starts an ACTION_GET_CONTENT
            // pick.
            ok()
            val pick = shadowOf(home.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            // Returns the file's Uri as the picker's result.
            shadowOf(home.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            home.idle()
            assertEquals(name, dialog.findViewById<EditText>(R.id.inputFileName)!!.text.toString())
            ok()
            home.waitFor("picked file listed") { fileNames().lastOrNull() == name }
        }
        assertEquals(listOf("run7.txt", "run8.txt"), fileNames())
        val stored = File(folderName, "TrendData/run7.txt")
        // The imported copy matches the picked file byte for byte as text.
        assertEquals(trendFile(), stored.readText())

        // From the internet: only a .txt link, here served by a server on this machine.
        serve("/logs/net.txt", "text/plain", trendFile(31).toByteArray()) { host ->
            for (link in listOf("net.pdf", "net.txt")) {
                click(R.id.fabTrend)
                dialog.findViewById<RadioButton>(R.id.internet_btn)!!.isChecked = true
                dialog.findViewById<EditText>(R.id.internet_site)!!.setText("$host/logs/$link")
                ok()
                // A non-.txt link only toasts; the .txt link is downloaded.
                if (link == "net.pdf") assertEquals("Only .txt link supported", home.toast())
            }
            home.waitFor("downloaded file listed") { fileNames().size == 3 }
            assertEquals(listOf("run7.txt", "run8.txt", "net.txt"), fileNames())
        }
        // The download holds 31 rows, which tells it apart from the imported files.
        assertEquals(trendFile(31), File(folderName, "TrendData/net.txt").readText())

        // Share: ACTION_SEND of the file through the app's FileProvider.
        rowMenu(0, "Share")
        // The started activity is a chooser whose EXTRA_INTENT holds the send intent.
        val send = shadowOf(home.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Reading the shared Uri through the content resolver returns run7's content.
        assertEquals(trendFile(), home.activity.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.reader().readText())

        // Delete: only after the confirmation.
        rowMenu(0, "Delete")
        // Before the confirmation, the file is still there.
        assertTrue(stored.exists())
        ok()
        home.waitFor("file deleted") { !stored.exists() && fileNames() == listOf("run8.txt", "net.txt") }

        // Android recreates the app with the name dialog open: it closes
        val picked = File(home.activity.cacheDir, "run9.txt").apply { writeText(trendFile()) }
        click(R.id.fabTrend)
        ok()
        // The pick is answered without checking the intent again, which leaves the name dialog
        // open for the recreation below.
        shadowOf(home.activity).receiveResult(shadowOf(home.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        home.idle()
        assertTrue(home.showsDialogWith(R.id.inputFileName))
        home.recreate()
        assertFalse(home.showsDialogWith(R.id.inputFileName))
    }

    @Test
    fun viewedFileIsDrawnOfflineWithItsRangesChannelsAndCursors() {
        home.launch()
        File(folderName, "TrendData").mkdirs()
        // The file is written straight into TrendData, so viewing it does not depend on an import.
        File(folderName, "TrendData/saved.txt").writeText(trendFile())
        openTrend()
        click(R.id.btn_load)
        rowMenu(0, "View")
        home.waitFor("offline trend drawn") { screen is TrendFragment && lines().size == 2 && lines()[0].isNotEmpty() }
        // For example, row 0 plots as (0.0, 50.0) and row 24 as (12.0, 74.0).
        assertEquals((0 until 25).map { it * 0.5 to (5000 + 100 * it) / 100.0 }, lines()[0])
        // Ranges: max + 10; min - 10 only where that goes below zero (channel 2's 0.1 gives -9.9).
        assertEquals(listOf(0.0, 84.0, -9.9, 12.5), chart.yAxes.flatMap { listOf(it!!.visibleRange.min, it.visibleRange.max) }.map { Math.round(it * 10) / 10.0 })
        assertEquals(2, chart.chartModifiers.count { it is CustomRolloverModifier })
        assertEquals(listOf("Output Frequency", "Motor Current"), listOf(text(R.id.param1_txt), text(R.id.param2_txt)))
        // Only the two channels the file fills show their info views.
        assertEquals(listOf(true, true, false, false), shown())
    }

    @Test
    fun aFileNotInTheTrendFormatIsRefused() {
        home.launch()
        File(folderName, "TrendData").mkdirs()
        // Without the "= CONTROLLER =" marker, the file is not in the trend format.
        File(folderName, "TrendData/notes.txt").writeText(trendFile().replace("= CONTROLLER =", "CONTROLLER"))
        // Both markers, but a value that is no number.
        File(folderName, "TrendData/broken.txt").writeText(trendFile().replace(" 5000 ", " x "))
        openTrend()
        val before = sharedRepository.getTrendSettingsData()
        click(R.id.btn_load)
        rowMenu(fileNames().indexOf("notes.txt"), "View")
        assertEquals("Loaded trend file format is not correct", home.toast())
        home.waitFor("back on the trend screen") { screen is TrendFragment }
        // A refused file leaves the stored settings and the chart untouched.
        assertEquals(before, sharedRepository.getTrendSettingsData())
        assertTrue(lines().all { it.isEmpty() })

        // A tap on the row opens the file, as View does.
        click(R.id.btn_load)
        // The toast record is cleared so the next assertion can only see a toast raised by this
        // tap.
        ShadowToast.reset()
        home.row(fileNames().indexOf("broken.txt"), R.id.trendfileList_recycler).findViewById<View>(R.id.file_item).performClick()
        home.idle()
        assertEquals("Loaded trend file format is not correct", home.toast())
        home.waitFor("back on the trend screen") { screen is TrendFragment }
        assertEquals(before, sharedRepository.getTrendSettingsData())
        assertTrue(lines().all { it.isEmpty() })
    }

    /** The chart zoomed to its points' time span (as a double tap zooms to extents), as target/screens/<name>.png. */
    private fun picture(name: String) {
        // The x range runs from 0 to the latest time of any point.
        chart.xAxes[0]!!.visibleRange.setMinMaxDouble(0.0, lines().flatten().maxOf { it.first })
        chart.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY))
        chart.layout(0, 0, 1080, 900)
        // -1 as ARGB is opaque white, which gives the picture a white background.
        val bitmap = Bitmap.createBitmap(1080, 900, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) }
        chart.draw(Canvas(bitmap))
        // `use` closes the PNG stream even if `compress` throws.
        File("target/screens").apply { mkdirs() }.resolve("$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
