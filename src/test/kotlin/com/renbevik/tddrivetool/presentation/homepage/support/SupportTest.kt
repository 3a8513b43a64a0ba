package com.renbevik.tddrivetool.presentation.homepage.support

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE
import androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE
import androidx.core.content.FileProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.models.UserInfo
import com.renbevik.tddrivetool.presentation.homepage.folderName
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
import standin.Drive
import standin.StandIn
import standin.datalogger
import standin.params
import standin.support
import java.io.File
import java.util.zip.ZipInputStream

/** The support mail with the stand-in drive: user info and role key, the drive's two files, recipients, attachments, preview, send. */
@RunWith(RobolectricTestRunner::class)
class SupportTest {
    @get:Rule val home = Home()
    /**
     * The user whose fields appear in the preview's From block and in the mail body.
     */
    private val user = UserInfo("Ada Moe", "Crane Co", "+47 555", "ada@crane.no")
    private val param = "SN4711-0001SupportParameter.txt"
    private val logger = "SN4711-0001DataLogger.txt"
    private lateinit var drive: Drive

    private fun screen() = (home.activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .childFragmentManager.fragments.first()
    private fun <T : View> view(id: Int): T = screen().requireView().findViewById(id)
    /**
     * True when a showing dialog has the text anywhere in its views, and false when no dialog is
     * showing.
     */
    private fun dialogText(text: String) = home.dialog()?.let { text in Home.texts(it.window!!.decorView) } == true
    /**
     * Clicks a button of the showing AlertDialog and idles so the result is visible.
     */
    private fun button(which: Int) { (home.dialog() as AlertDialog).getButton(which).performClick(); home.idle() }
    /**
     * The first text of each attachment row, which is the file name.
     */
    private fun attachments() = home.rowTexts(R.id.attachFile_rv).map { it.first() }
    /**
     * Keeps frames whose second byte is 6 and reads bytes 2–3 and 4–5 as big-endian 16-bit
     * numbers, giving a (register, value) pair. For example, bytes 0x90 0x40 0x1D 0x49 give
     * (0x9040, 7497).
     */
    private fun writes() = drive.frames.filter { it[1] == 6.toByte() }.map { (it[2].toInt() and 0xFF shl 8 or (it[3].toInt() and 0xFF)) to (it[4].toInt() and 0xFF shl 8 or (it[5].toInt() and 0xFF)) }

    /**
     * Polls until the getter returns the value; used to let asynchronous repository writes settle.
     */
    private fun <T> stored(value: T, get: () -> T) = home.waitFor("stored") { get() == value }

    /** Connected to the stand-in drive; [info] and the support [mails] stored as earlier sessions left them; the drawer's Support item. */
    private fun open(info: UserInfo? = user, mails: List<String> = listOf("help@td.com", "service@td.com"), role: Int = -1) {
        drive = StandIn.install().apply { params(); datalogger(); support() }
        home.connectStandIn()
        // A null info skips storing, so the screen finds no user details.
        info?.let { sharedRepository.setUserDetails(it); stored(it) { sharedRepository.getUserDetails() } }
        sharedRepository.setSupportMails(ArrayList(mails)); stored(mails) { sharedRepository.getSupportMails() }
        // -1 leaves the role key unset.
        if (role != -1) { sharedRepository.setUserRoleKey(role); stored(role) { sharedRepository.getUserRoleKey() } }
        drawerSupport()
    }

    private fun drawerSupport() {
        home.activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_support, 0)
        home.idle()
    }

    /** The role key dialog answered with [key]. */
    private fun key(key: String) {
        // Waits for a dialog that has the key field, so other dialogs are not mistaken for it.
        home.waitFor("key dialog") { home.dialog()?.findViewById<EditText>(R.id.editText) != null }
        home.dialog()!!.findViewById<EditText>(R.id.editText)!!.setText(key)
        button(BUTTON_POSITIVE)
    }

    /** Support opened with role key [key] entered; returns when the drive's two files are attached. */
    private fun generated(key: String = "61913") {
        open()
        key(key)
        // The files are read from the drive, hence the 30-second limit.
        home.waitFor("the drive's files attached", 30_000) { view<View>(R.id.send).isEnabled }
    }

    /** Picked in the file picker: [names] as a picker hands them back (content URIs with their display names). */
    private fun pick(vararg names: String) {
        view<View>(R.id.attachButton).performClick()
        // The launch is recorded in both started-activity lists. Consuming the plain one as well
        // keeps a later peekNextStartedActivity from finding this request instead of the mail
        // chooser.
        val request = shadowOf(home.activity).nextStartedActivityForResult.also { shadowOf(home.activity).nextStartedActivity } // both lists hold it
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val uris = names.map { name ->
            val file = File(folderName, "picked/$name").apply { parentFile!!.mkdirs(); writeText("picked $name") }
            FileProvider.getUriForFile(home.activity, "com.renbevik.tddrivetool.fileprovider", file)
        }
        // The first URI becomes the ClipData's item and the rest are added after it, in the order
        // picked.
        val clip = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // Delivers a RESULT_OK carrying the clip, as a multi-select picker returns it.
        shadowOf(home.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        home.idle()
    }

    /** Recipient [index] ticked in the To dialog, then OK. */
    private fun to(index: Int) {
        view<View>(R.id.editTextTo).performClick()
        home.idle()
        val list = (home.dialog() as AlertDialog).listView
        // Clicks by position with the adapter's item id and no row view.
        list.performItemClick(null, index, list.adapter.getItemId(index))
        button(BUTTON_POSITIVE)
    }

    @Test
    fun withoutUserInfoOrRoleKeyTheScreenAsksFirst() {
        // With no stored user, the screen asks first.
        open(info = null)
        assertTrue(dialogText("Please add user information under Settings->UserInfo Settings"))
        button(BUTTON_POSITIVE)
        // The positive button navigates to the user info screen.
        assertEquals(R.id.userInfoFragment, screen().findNavController().currentDestination!!.id)

        sharedRepository.setUserDetails(user); stored(user) { sharedRepository.getUserDetails() }
        drawerSupport()
        // A blank key is refused like an empty one, and nothing is written to 0x9040.
        key(" ")
        assertEquals("User Role key cannot be empty", home.dialog()!!.findViewById<TextInputLayout>(R.id.layout_password)!!.error)
        assertFalse(writes().any { it.first == 0x9040 })
        key("7497")
        home.waitFor("key set") { home.toast() == "User Role key set" }
        // The key is the first thing written to the drive.
        assertEquals(0x9040 to 7497, writes().first())
        home.waitFor("role 4 stored") { sharedRepository.getUserRoleKey() == 4 }
        // Role 4, stored for key 7497, also gets the drive's files.
        home.waitFor("role 4 gets the drive's files", 30_000) { view<View>(R.id.send).isEnabled }
    }

    @Test
    fun theDrivesParametersAndDataloggerAreAttached() {
        open()
        key("61913")
        // Preview and Send both stay disabled until the files are ready.
        assertFalse(view<View>(R.id.preview).isEnabled || view<View>(R.id.send).isEnabled)
        home.waitFor("the drive's files attached", 30_000) { view<View>(R.id.send).isEnabled }
        assertTrue(view<View>(R.id.preview).isEnabled)
        assertEquals(listOf(param, logger), attachments())

        assertEquals("|1.05|4711001|TD4A1|TDRIVE|255|11|2|1|0|0|0|0|0|0|0|0|2|", File(folderName, param).readLines()[0])
        val lines = File(folderName, logger).readLines()
        assertEquals(listOf("00ECCC\tOutput Frequency", "00ECCC\tMotor Current", "00ECCC\tDC Voltage", "00ECCC\tMotor Voltage"), lines.take(4))
        // The data logger file holds 500 lines ending in " -Inf".
        assertEquals(500, lines.count { it.endsWith(" -Inf") })
        // subList(1, 7) skips the "= SCOPE DATA =" marker itself and takes the six lines after it.
        assertEquals(listOf("Condition1|Output Frequency|>|25.00|O", "TriggerOperator|OR", "Condition2|Motor Current|>|1.50|X",
            "SamplingTime|10", "TimeLog|1250.00", "PoweronTime|293|45"), lines.dropWhile { it != "= SCOPE DATA =" }.subList(1, 7))
        // The login the file reads open is closed again.
        assertEquals(listOf(0x9040 to 61913, 0x9041 to 1, 0x9041 to 0), writes())
    }

    @Test
    fun anotherRoleGetsNoFiles() {
        open()
        key("88")
        // Key 88 is refused with a toast.
        home.waitFor("refused") { home.toast() == "Access denied for this user role key" }
        // A full second of idling gives any late attachment time to appear before checking that
        // none did.
        home.idle(1000)
        assertEquals(emptyList<String>(), attachments())
        assertFalse(view<View>(R.id.send).isEnabled)
    }

    @Test
    fun toOffersTheSupportAddressesOrPointsToSupportSettings() {
        open(role = 1)
        // With a role already stored, To opens straight away. Ticking index 1 gives the second
        // address, followed by a semicolon.
        to(1)
        assertEquals("service@td.com;", view<EditText>(R.id.editTextTo).text.toString())

        // Once no addresses are stored, To shows a dialog pointing to Support Settings instead of
        // a list.
        sharedRepository.setSupportMails(arrayListOf()); stored(emptyList<String>()) { sharedRepository.getSupportMails() }
        view<View>(R.id.editTextTo).performClick()
        home.idle()
        assertTrue(dialogText("Please register support email under Settings -> Support Settings"))
        button(BUTTON_POSITIVE)
        assertEquals(R.id.supportSettingsFragment, screen().findNavController().currentDestination!!.id)
    }

    @Test
    fun pickedFilesAreAddedAndRemovedButNotTheDrivesFiles() {
        generated()
        pick("notes.txt", "photo.png")
        assertEquals(listOf(param, logger, "notes.txt", "photo.png"), attachments())
        // The drive's files have no remove button; picked files do.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.VISIBLE), (0..3).map { home.row(it, R.id.attachFile_rv).findViewById<View>(R.id.removeButton).visibility })

        home.row(2, R.id.attachFile_rv).findViewById<View>(R.id.removeButton).performClick()
        home.idle()
        assertTrue(dialogText("Do you want to remove this attachment?"))
        // The negative answer keeps all four attachments.
        button(BUTTON_NEGATIVE)
        assertEquals(4, attachments().size)
        home.row(2, R.id.attachFile_rv).findViewById<View>(R.id.removeButton).performClick()
        home.idle()
        // The positive answer removes notes.txt, which is row 2.
        button(BUTTON_POSITIVE)
        assertEquals(listOf(param, logger, "photo.png"), attachments())
    }

    @Test
    fun previewShowsTheMail() {
        generated()
        to(0)
        view<EditText>(R.id.editTextSubject).setText("Crane 1 trips")
        view<EditText>(R.id.editTextMessage).setText("E001 at start")
        view<View>(R.id.preview).performClick()
        home.idle()
        assertTrue(screen() is SupportPreviewFragment)
        // From lists name, company and phone but not the e-mail. Attachments are the file names
        // joined by newlines.
        assertEquals(listOf("help@td.com", "Crane 1 trips", "E001 at start", "$param\n$logger", "Ada Moe\nCrane Co\nPh.: +47 555"),
            listOf(R.id.label_to, R.id.label_subject, R.id.label_message, R.id.label_attachments, R.id.label_from).map { view<TextView>(it).text.toString() })
    }

    @Test
    fun sendZipsTheAttachmentsForTheMailApps() {
        val mailApp = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.mail"; name = "org.example.mail.Compose" }
            nonLocalizedLabel = "Mail"
        }
        generated()
        // A mail app is registered for mailto SENDTO, so the screen has an app to target.
        shadowOf(home.activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp)
        pick("notes.txt")
        // Picking the same name twice makes Send refuse with the duplicate toast.
        pick("notes.txt")
        to(1)
        view<EditText>(R.id.editTextSubject).setText("Crane 1 trips")
        view<EditText>(R.id.editTextMessage).setText("E001 at start")
        view<View>(R.id.send).performClick()
        assertEquals("Duplicate files exist", home.toast())

        // Row 3 is the second notes.txt.
        home.row(3, R.id.attachFile_rv).findViewById<View>(R.id.removeButton).performClick()
        home.idle()
        button(BUTTON_POSITIVE)
        view<View>(R.id.send).performClick()
        // Sending builds the zip before starting the chooser, so the test waits for the chooser to
        // be started.
        home.waitFor("the mail chooser") { shadowOf(home.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(home.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.action)
        // The inner intent is aimed at the registered mail app's component.
        assertEquals("org.example.mail.Compose", mail.component!!.className)
        assertEquals(listOf("service@td.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Crane 1 trips", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The body is the message, a blank line, then name, e-mail, company and phone.
        assertEquals("E001 at start\n\nAda Moe\nada@crane.no\nCrane Co\nPh.: +47 555", mail.getStringExtra(Intent.EXTRA_TEXT))
        // All attachments go out as one zip stream.
        val zip = mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        val file = File(folderName, "attachment.zip")
        assertEquals(FileProvider.getUriForFile(home.activity, "com.renbevik.tddrivetool.fileprovider", file), zip)
        // Reads each entry's name and its uncompressed byte count.
        val entries = ZipInputStream(file.inputStream()).use { z ->
            generateSequence { z.nextEntry }.map { it.name to z.readBytes().size }.toList()
        }
        assertEquals(listOf(param, logger, "notes.txt"), entries.map { it.first })
        assertEquals(File(folderName, param).length().toInt(), entries[0].second)
        // "picked notes.txt" is 16 bytes long.
        assertEquals("picked notes.txt".length, entries[2].second)
    }
}
