/*
 * Tests the home page's file manager for parameter files under Robolectric. It covers listing,
 * loading from the device or from a link, viewing, comparing, sharing and deleting files in the
 * ParameterBackup folder, plus backing up from and transferring to a Drive made by
 * StandIn.install(). Files are written with ParamFileParser.fileWrite, through backup or
 * driveFile, so their contents are known. openFileManager then selects the drawer item, and the
 * app is launched only once per test through the started flag, which connect also sets. Traffic to
 * the drive is checked as pairs decoded by writes(), and drive values are set and read by index.
 * UI steps are followed by idle(), while background work is awaited by waitFor, which allows 30 s.
 */
package com.renbevik.tddrivetool.presentation.homepage.fileManager

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.models.CompareGroupData
import com.renbevik.tddrivetool.presentation.homepage.folderName
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.testing.Home
import com.renbevik.tddrivetool.testing.serve
import com.renbevik.viewfileparser.ParamFileParser
import model.ViewGroupDetails
import model.ViewParameterDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import standin.Drive
import standin.StandIn
import standin.params
import java.io.File

/** The file manager's parameter files: list, load, view, compare, share, delete; backup and transfer with the stand-in drive. */
@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    @get:Rule val home = Home()
    private val activity get() = home.activity
    private val folder get() = File(folderName, "ParameterBackup").apply { mkdirs() }

    /**
     * Set by the first openFileManager or connect, so later calls reuse the launched activity
     * instead of launching again.
     */
    private var started = false

    /** The drawer's File Manager item (the app launched first if it isn't). */
    private fun openFileManager() {
        if (!started) home.launch().also { started = true }
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_filemanager, 0)
        idle()
    }

    private fun idle() = home.idle()
    private fun waitFor(done: () -> Boolean) = home.waitFor("file manager", 30_000, done)

    /**
     * Only attached RecyclerView children are read, and row() throws when no attached row shows
     * exactly that name.
     */
    private fun rows(): List<View> = activity.findViewById<RecyclerView>(R.id.fileList_recycler).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
    private fun names() = rows().map { it.findViewById<TextView>(R.id.col_filename).text.toString() }
    private fun row(name: String) = rows().first { it.findViewById<TextView>(R.id.col_filename).text == name }
    private fun dialog() = home.dialog() as AlertDialog
    private fun toast() = home.toast()

    /**
     * Min and max are fixed at 0 and 100, and dot becomes a Byte; the view test expects 100 shown
     * as 100, 100.00 or 0064H depending on dot and attr.
     */
    private fun param(no: String, name: String, value: Double, def: Double, dot: Int, attr: Int) =
        ViewParameterDetails(no, name, 100.0, 0.0, value, def, "", false, false, dot.toByte(), attr, false)

    /** A backup file as the app writes it: group 00 with [speed] as 00-01, group 01 with a read-only hex word. */
    private fun backup(name: String, speed: Double = 50.5, groups: Int = 2, modified: Long = 0) {
        // take(groups) keeps only the first groups, so groups = 1 writes a file with group 00
        // alone, a different shape for compare.
        val list = arrayListOf(
            ViewGroupDetails("00", "00 - Basic", arrayListOf(param("00-00", "Mode", 1.0, 1.0, 0, 0), param("00-01", "Speed", speed, 50.0, 2, 0x0202))),
            ViewGroupDetails("01", "01 - Status", arrayListOf(param("01-00", "Word", 26.0, 26.0, 0, 0x0048))))
        ParamFileParser.fileWrite(folder.path, name, "", "1.07", "S1|M1|V1", ArrayList(list.take(groups)))
        // A fixed modification time sets the list order; 0 leaves the time of writing.
        if (modified != 0L) File(folder, name).setLastModified(modified)
    }

    /** Opens a row's option menu and picks [item] (an id of file_options_menu). */
    private fun option(name: String, item: Int) {
        row(name).findViewById<View>(R.id.file_options).performClick()
        idle()
        // The row's popup menu is not a dialog, so it is found among every window the shadow
        // window manager holds; the last ListView is taken as the newest popup.
        val popup = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.flatMap { Home.views(it.rootView) }.filterIsInstance<ListView>().last()
        // The index is looked up by menu item id, so the order of menu items does not matter to
        // the test.
        val index = (0 until popup.adapter.count).first { (popup.adapter.getItem(it) as MenuItem).itemId == item }
        popup.performItemClick(popup.getChildAt(index), index, popup.adapter.getItemId(index))
        idle()
    }

    @Test
    fun listShowsFilesOldestFirstOrTheNoFileView() {
        openFileManager()
        // The folder is still empty at this point, so no_fileView shows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_fileView).visibility)

        backup("new.txt", modified = 3_000_000)
        backup("old.txt", modified = 1_000_000)
        backup("mid.txt", modified = 2_000_000)
        openFileManager()
        // Rows follow last-modified time, oldest first (1 000 000, 2 000 000, 3 000 000), not the
        // order of writing or the names.
        assertEquals(listOf("old.txt", "mid.txt", "new.txt"), names())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.table_header).visibility)
    }

    @Test
    fun loadFromDeviceCopiesThePickedFileUnderItsName() {
        // The picked file lies outside folderName, and its name contains a space.
        val picked = File(folderName.parentFile, "drive 7.txt").apply { writeText("saved values") }
        openFileManager()
        home.menu(R.id.load)
        // OK with the default source starts ACTION_GET_CONTENT, which the shadow reports as the
        // next activity started for a result.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()

        val nameDialog = dialog()
        // The name dialog is filled with the picked name, space kept, and accepting it copies the
        // content as is.
        assertEquals("drive 7.txt", nameDialog.findViewById<EditText>(R.id.edittext_user_key)!!.text.toString())
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { names() == listOf("drive 7.txt") }
        assertEquals("saved values", File(folder, "drive 7.txt").readText())

        // Android recreates the app with the name dialog open: it closes
        home.menu(R.id.load)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()
        // The dialog must be showing before home.recreate for the check that follows to mean
        // anything.
        assertTrue(home.showsDialogWith(R.id.edittext_user_key))
        home.recreate()
        assertFalse(home.showsDialogWith(R.id.edittext_user_key))
    }

    private fun loadFromInternet(url: String) {
        home.menu(R.id.load)
        val d = dialog()
        // performClick is used, not isChecked, so the radio button's click listener runs before
        // the link is typed.
        d.findViewById<RadioButton>(R.id.internet_btn)!!.performClick()
        d.findViewById<EditText>(R.id.internet_site)!!.setText(url)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun loadFromInternetDownloadsATxtLinkUnderAFreeName() {
        // drive.txt already exists, so the download is saved under the next free name,
        // drive(1).txt; the link is given without a scheme.
        serve("/files/drive.txt", "text/plain", "downloaded values".toByteArray()) { host ->
            backup("drive.txt")
            openFileManager()
            loadFromInternet("$host/files/drive.txt")
            waitFor { names().contains("drive(1).txt") }
            assertEquals("downloaded values", File(folder, "drive(1).txt").readText())
        }
    }

    @Test
    fun loadFromInternetRefusesALinkThatIsNotTxt() {
        openFileManager()
        // The .pdf link is refused by its suffix, with a toast, and the folder stays empty.
        loadFromInternet("http://127.0.0.1:9/files/drive.pdf")
        assertEquals("Only .txt link supported", toast())
        assertTrue(folder.list()!!.isEmpty())
    }

    @Test
    fun viewShowsTheFileByGroupWithTheCodesColours() {
        backup("drive.txt")
        openFileManager()
        row("drive.txt").findViewById<View>(R.id.file_item).performClick()
        waitFor { activity.findViewById<View>(R.id.viewParamList_recycler) != null }
        // ALL is selected at first, so all three parameters are listed: 00-00, 00-01 and 01-00.
        waitFor { activity.findViewById<RecyclerView>(R.id.viewParamList_recycler).childCount == 3 }

        val spinner = activity.findViewById<Spinner>(R.id.spinner)
        // The spinner offers ALL, then each group's name.
        assertEquals(listOf("ALL", "00 - Basic", "01 - Status"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        val table = activity.findViewById<RecyclerView>(R.id.viewParamList_recycler)
        val cells = (0 until table.childCount).map { i ->
            listOf(R.id.viewParamID, R.id.viewParamName, R.id.viewParamVal, R.id.viewParamMin, R.id.viewParamMax)
                .map { table.getChildAt(i).findViewById<TextView>(it) }
        }
        // dot 2 gives two decimals (50.5 shown as 50.50, 0 as 0.00); 01-00 with attr 0x0048 is
        // shown as four hex digits and H (26 shown as 001AH, 100 as 0064H).
        assertEquals(listOf(
            listOf("00-00", "Mode", "1", "0", "100"),
            listOf("00-01", "Speed", "50.50", "0.00", "100.00"),
            listOf("01-00", "Word", "001AH", "0000H", "0064H")), cells.map { row -> row.map { it.text.toString() } })
        // Number: blue writable, green settable while running, black read-only; a value off its default is red.
        assertEquals(listOf(Color.parseColor("#0087DC"), Color.parseColor("#017312"), Color.BLACK), cells.map { it[0].currentTextColor })
        // Only Speed is red, because its 50.5 differs from its default of 50.0; Mode and Word
        // equal their defaults.
        assertEquals(listOf(Color.BLACK, Color.RED, Color.BLACK), cells.map { it[2].currentTextColor })

        // Position 2 is "01 - Status", which leaves only its one parameter.
        spinner.setSelection(2)
        idle()
        assertEquals(1, table.childCount)
    }

    /**
     * Each click on a row's checkbox ticks that file for compare, in the order given.
     */
    private fun tick(vararg names: String) = names.forEach { row(it).findViewById<View>(R.id.checkBox_file).performClick() }
    /**
     * The toast count is taken before the click, so only a toast raised by this compare ends the
     * wait.
     */
    private fun compare() {
        val toasts = ShadowToast.shownToastCount()
        activity.findViewById<View>(R.id.compare_fab).performClick()
        // Compare either opens its own screen, where compare_fab is gone, or refuses with a toast;
        // the wait ends on whichever happens.
        waitFor { activity.findViewById<View>(R.id.compare_fab) == null || ShadowToast.shownToastCount() > toasts }
    }

    @Test
    fun compareShowsTheChangedParametersPerGroup() {
        backup("a.txt")
        backup("b.txt", speed = 42.25)
        openFileManager()
        tick("a.txt", "b.txt")
        compare()

        val list = activity.findViewById<ExpandableListView>(R.id.expand_list)
        // The first file's label is asserted with a leading space.
        assertEquals(" a.txt", activity.findViewById<TextView>(R.id.file1Name).text.toString())
        // Only group 00 differs, because b.txt changes Speed alone, so a single group is listed.
        assertEquals(1, list.expandableListAdapter.groupCount)
        assertEquals("00 - Basic", (list.expandableListAdapter.getGroup(0) as CompareGroupData).groupName)
        val changed = list.getChildAt(2)
        // The changed row shows both files side by side: 50.50 from a.txt and 42.25 from b.txt.
        assertEquals(listOf("00-01", "Speed", "50.50", "42.25"), listOf(R.id.compParamNo, R.id.compParamName, R.id.compParam1Value, R.id.compParam2Value)
            .map { changed.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun compareOfEqualFilesShowsNoDifference() {
        backup("a.txt")
        backup("b.txt")
        openFileManager()
        tick("a.txt", "b.txt")
        compare()
        // With no difference, no_diff is shown instead of the list.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_diff).visibility)
    }

    @Test
    fun compareRefusesAThirdTickAndFilesOfOtherShapes() {
        // The modification times fix the row order, so c.txt is the third tick.
        backup("a.txt", modified = 1_000_000)
        backup("b.txt", groups = 1, modified = 2_000_000)
        backup("c.txt", modified = 3_000_000)
        openFileManager()
        tick("a.txt", "b.txt", "c.txt")
        // The third tick is refused with a toast and its box is left unchecked, while a.txt and
        // b.txt stay ticked.
        assertEquals("Only two files can be selected", toast())
        assertFalse(row("c.txt").findViewById<CheckBox>(R.id.checkBox_file).isChecked)

        // b.txt holds only group 00, so a.txt and b.txt differ in shape and compare is refused.
        compare()
        assertEquals("These files cannot be compared", toast())
    }

    @Test
    fun shareSendsTheFileAndDeleteRemovesItAfterConfirmation() {
        backup("drive.txt")
        openFileManager()
        // Share starts a chooser that wraps an ACTION_SEND intent, whose stream URI comes from the
        // app's FileProvider authority.
        option("drive.txt", R.id.share_file)
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.renbevik.tddrivetool.fileprovider", uri.authority)
        // Reading the shared URI through the content resolver must give the file's exact text.
        assertEquals(File(folder, "drive.txt").readText(), activity.contentResolver.openInputStream(uri)!!.reader().readText())

        option("drive.txt", R.id.delete_file)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { !File(folder, "drive.txt").exists() && names().isEmpty() }
        // Once the last file is deleted, no_fileView shows again.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_fileView).visibility)
    }

    /** The stand-in drive connected with its parameter descriptors; [tdu]: a "TDU" drive whose user role is 99. */
    private fun connect(tdu: Boolean = false): Drive {
        if (!started) home.launch().also { started = true }
        // With tdu, index 0x2110 gets 200 shl 8, which is 51 200 (200 in the high byte), and index
        // 0x9038 gets 99.
        val drive = StandIn.install().apply { if (tdu) { this[0x2110] = 200 shl 8; this[0x9038] = 99 } }
        // drive.params() is called before home.connectStandIn(), so the drive is set up when the
        // app connects.
        drive.params()
        home.connectStandIn()
        return drive
    }

    /**
     * Keeps the frames whose second byte is 6 and reads bytes 2–3 and 4–5 as two big-endian 16-bit
     * numbers, masking each byte with 0xFF so that negative bytes do not sign-extend; the bytes
     * 0x20 0x05 0x00 0x05 give (0x2005, 5).
     */
    private fun Drive.writes() = frames.filter { it[1] == 6.toByte() }
        .map { ((it[2].toInt() and 0xFF) shl 8 or (it[3].toInt() and 0xFF)) to ((it[4].toInt() and 0xFF) shl 8 or (it[5].toInt() and 0xFF)) }

    @Test
    fun backupReadsEveryGroupAndParameterOfTheDriveIntoAFile() {
        connect()
        openFileManager()
        home.menu(R.id.backup)
        val d = dialog()
        val name = d.findViewById<EditText>(R.id.edittext_user_key)!!
        // The name is filled in from the connected drive.
        assertEquals("SN4711-0001.txt", name.text.toString())
        name.setText("")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // An empty name leaves the dialog with this error on its layout; the same dialog is then
        // used again with the name restored.
        assertEquals("Please enter a file name", d.findViewById<TextInputLayout>(R.id.layout_user_key)!!.error)
        name.setText("SN4711-0001.txt")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { names() == listOf("SN4711-0001.txt") }

        val file = File(folder, "SN4711-0001.txt")
        // The header line is compared whole, including every field between the pipes.
        assertEquals("|1.05|4711001|TD4A1|TDRIVE|255|11|2|1|0|0|0|0|0|0|0|0|2|", file.readLines()[0])
        val groups = ParamFileParser.fileRead(file.path)
        // Groups come back in order: 00, 01, then 02 to 09 built by (2..9), then 10.
        assertEquals(listOf("00 - Basic P0", "01 - Terminals P1") + (2..9).map { "0$it - Group P$it" } + "10 - User P10", groups.map { it.groupName })
        // Each parameter becomes one string of number, name, value with unit, integer min, max and
        // a read-only mark, so one assert checks every field; 01-01 shows a negative value, -5.0
        // with min -10.
        assertEquals(listOf("00-00 Control mode 0.0 0-2.0", "00-01 Max frequency 50.0Hz 0-400.0", "00-02 DC bus voltage 540.0V 0-1000.0 read-only",
            "01-00 Terminal inputs 0.0 0-3.0", "01-01 Speed trim -5.0% -10-10.0") + (2..9).map { "0$it-00 Reserved 0.0 0-0.0 read-only" } +
            listOf("10-00 User value 1 10.0 0-100.0", "10-01 User value 2 20.0 0-100.0", "10-02 Check value 1234.0 0-9999.0"), groups.flatMap { it.paramList }.map {
            "${it.paramNo} ${it.paramName} ${it.paramValue}${it.paramUnit} ${it.paramMinVal.toInt()}-${it.paramMaxVal}" + if (it.readOnly) " read-only" else "" })
    }

    /** A file of the stand-in's shape: 00-00 [mode], 00-01 [frequency] Hz, 00-02 read-only, 01-00 [inputs]. */
    private fun driveFile(name: String, mode: Double, frequency: Double, inputs: Double) {
        // Max is 400 and the default equals the value, so no parameter is off its default.
        fun p(no: String, name: String, value: Double, dot: Int, attr: Int) = ViewParameterDetails(no, name, 400.0, 0.0, value, value, "", false, false, dot.toByte(), attr, false)
        // Only groups 00 and 01 are written, with the role field set to TDU.
        ParamFileParser.fileWrite(folder.path, name, "TDU", "1.05", "4711001|TD4A1|TDRIVE", arrayListOf(
            ViewGroupDetails("00", "00 - Basic P0", arrayListOf(p("00-00", "Control mode", mode, 0, 0), p("00-01", "Max frequency", frequency, 2, 0x0200),
                p("00-02", "DC bus voltage", 123.4, 1, 0x0108))),
            ViewGroupDetails("01", "01 - Terminals P1", arrayListOf(p("01-00", "Terminal inputs", inputs, 0, 0)))))
    }

    private fun transfer(name: String) {
        openFileManager()
        option(name, R.id.transfer_file)
        // Confirming the dialog starts the transfer; callers wait on toasts or on drive writes.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun transferWritesTheFilesWritableParametersToTheDrive() {
        val drive = connect(tdu = true)
        driveFile("copy.txt", mode = 0.0, frequency = 45.0, inputs = 3.0)
        transfer("copy.txt")
        waitFor { drive.writes().contains(0x2005 to 5) && toast() == "Parameter transfer completed" }

        // 45.0 with dot 2 is sent as 4500 to 0x0001, and 01-00 goes to 0x0100; read-only 00-02 is
        // not written. The pairs (0x9041, 0) are filtered out, so where they fall is not checked.
        assertEquals(listOf(0x9041 to 1, 0x2005 to 3, 0x0001 to 4500, 0x0100 to 3, 0x2005 to 5), drive.writes().filter { it != (0x9041 to 0) })
        // The drive keeps 5400 at 0x0002, where the read-only parameter was skipped, and ends with
        // 0 at 0x9041.
        assertEquals(listOf(0, 4500, 5400, 3, 0), listOf(drive[0x0000], drive[0x0001], drive[0x0002], drive[0x0100], drive[0x9041]))
    }

    @Test
    fun transferIsRefusedWhileTheDriveRunsOrForAFileOfAnotherRole() {
        val drive = connect(tdu = true)
        driveFile("copy.txt", mode = 1.0, frequency = 45.0, inputs = 3.0)
        // With 0x2101 set to 3 the transfer must be refused with the running toast.
        drive[0x2101] = 0x0003
        transfer("copy.txt")
        // Clearing the value turns the next refusal into the one about the file's role.
        waitFor { toast() == "Unable to transfer as VFD is running" }

        drive[0x2101] = 0
        transfer("copy.txt")
        waitFor { toast() == "File not compatible with this user role" }
        // Neither refusal writes any parameter; only 0x9041 is set to 1 and back to 0.
        assertEquals(listOf(0x9041 to 1, 0x9041 to 0), drive.writes())
    }

    /** A backup of the connected drive under [name], as a user makes it. */
    private fun backupOfTheDrive(name: String) {
        openFileManager()
        home.menu(R.id.backup)
        dialog().findViewById<EditText>(R.id.edittext_user_key)!!.setText(name)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { names() == listOf(name) }
    }

    @Test
    fun transferToADriveThatIsNotATduWritesTheBackupWhenTheCheckValuesMatch() {
        val drive = connect()
        backupOfTheDrive("drive.txt")
        // The backup is taken first and three drive values are changed afterwards, so the transfer
        // must write the file's values back: 6000 becomes 5000, 25 becomes 0xFFCE and 0 becomes
        // 10.
        drive[0x0001] = 6000; drive[0x0101] = 25; drive[0x0A00] = 0
        transfer("drive.txt")
        waitFor { drive.writes().contains(0x2005 to 5) && toast() == "Parameter transfer completed" }

        // Unchanged values such as 0x0100 to 0 and 0x0A02 to 1234 are written too, but 0x0000 is
        // not. 01-01's -5.0 with one decimal is -50, sent as the 16-bit two's complement 0xFFCE.
        // No writes to 0x9041 appear here.
        assertEquals(listOf(0x2005 to 3, 0x0001 to 5000, 0x0100 to 0, 0x0101 to 0xFFCE, 0x0A00 to 10, 0x0A01 to 20, 0x0A02 to 1234, 0x2005 to 5), drive.writes())
        assertEquals(listOf(5000, 0xFFCE, 10), listOf(drive[0x0001], drive[0x0101], drive[0x0A00]))
    }

    @Test
    fun transferToADriveThatIsNotATduIsRefusedWhenTheCheckValuesDifferOrTheFileHasNone() {
        val drive = connect()
        backupOfTheDrive("drive.txt")
        // 0x0A02 holds 10-02 Check value; 4321 on the drive against 1234 in the file refuses the
        // transfer before any write.
        drive[0x0A02] = 4321
        transfer("drive.txt")
        waitFor { toast() == "File not compatible with this user role" }
        assertEquals(emptyList<Pair<Int, Int>>(), drive.writes())
        // The progress indicator is hidden again after the refusal.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_homepage).visibility)

        // A file of two groups holds no group 10 and so no check value.
        driveFile("copy.txt", mode = 0.0, frequency = 45.0, inputs = 3.0)
        // copy.txt gives a different refusal, "Incorrect file format", and still writes nothing.
        transfer("copy.txt")
        waitFor { toast() == "Incorrect file format" }
        assertEquals(emptyList<Pair<Int, Int>>(), drive.writes())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_homepage).visibility)
    }

    @Test
    fun backupNeedsADriveAndStaysWithinTheFileLimit() {
        openFileManager()
        home.menu(R.id.backup)
        // With no drive connected, backup stops at once with a toast.
        assertEquals("Connect to a Drive before Parameter Backup.", toast())

        backup("a.txt")
        // The status and a limit of 1 are set through sharedRepository, and a.txt already fills
        // that limit.
        sharedRepository.setBackupFileStatus(true)
        sharedRepository.setBackupFileLimit(1)
        // The settings are polled until they read back, before the drive is connected.
        waitFor { sharedRepository.getBackupFileStatus() && sharedRepository.getBackupFileLimit() == 1 }
        connect()
        openFileManager()
        home.menu(R.id.backup)
        // With a drive connected and the limit full, backup is refused with limit_reached.
        assertEquals(activity.getString(R.string.limit_reached), toast())
    }
}
