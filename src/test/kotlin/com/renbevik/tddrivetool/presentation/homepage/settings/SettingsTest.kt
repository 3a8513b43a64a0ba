/*
 * Runs the three Settings screens reached from the drawer's Settings list. settings(position)
 * launches the home page, opens Settings and taps the entry by its label. dialog(), field() and
 * ok() handle input dialogs, and a 10-second waitFor polls the repository, which stores values
 * asynchronously. The tests cover user info validation, storage, the drawer header and clearing;
 * backup and trend file switches and limits, including the file manager refusing a load at the
 * limit; and the support address list with format checks, duplicate checks, editing and deletion.
 */
package com.renbevik.tddrivetool.presentation.homepage.settings

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.folderName
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.testing.Home
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Settings: the drawer's Settings list and its three screens. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val home = Home()
    private fun idle() = home.idle(100)
    /** The repository writes on background tasks. */
    private fun waitFor(what: String, done: () -> Boolean) = home.waitFor(what, 10_000, done)

    /**
     * Triggers a drawer menu item on the given activity and idles so the new screen is shown.
     */
    private fun drawer(a: HomePageActivity, item: Int) {
        a.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        idle()
    }

    /**
     * The Settings list labels in order; settings() indexes into this list.
     */
    private val entries = listOf("UserInfo Settings", "App Settings", "Support Settings")

    /** The home page with entry [position] of the Settings list open. */
    private fun settings(position: Int): HomePageActivity {
        val a = home.launch()
        drawer(a, R.id.nav_setting)
        home.clickListItem(entries[position])
        return a
    }

    private fun dialog() = home.dialog() as AlertDialog
    /** The dialog's input field [id], which the user must see. */
    private fun field(id: Int) = dialog().findViewById<EditText>(id)!!.also { assertTrue(it.isShown) }
    /**
     * Presses the dialog's positive button and idles so any error or list change is visible.
     */
    private fun ok() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }

    @Test
    fun userInfoIsCheckedStoredShownInTheDrawerAndCleared() {
        val a = settings(0)
        val fields = listOf(R.id.full_name, R.id.email, R.id.phone, R.id.company).map { a.findViewById<EditText>(it) }
        // Submitting with all four fields empty sets a mandatory error on each field, in field
        // order.
        a.findViewById<View>(R.id.submit).performClick(); idle()
        assertEquals(listOf("Name", "E-mail", "Contact", "Company").map { "$it field is mandatory" }, fields.map { it.error?.toString() })
        // "ann@" has no domain part and is refused.
        listOf("Ann Lee", "ann@", "5551234", "ACME").zip(fields).forEach { (text, field) -> field.setText(text) }
        a.findViewById<View>(R.id.submit).performClick(); idle()
        assertEquals("Incorrect E-mail format", fields[1].error)
        // A refused submit stores nothing, so the stored e-mail is still empty.
        assertEquals("", sharedRepository.getUserDetails().email)
        fields[1].setText("ann@acme.com")
        a.findViewById<View>(R.id.submit).performClick()
        // The valid submit is written asynchronously, hence the wait.
        waitFor("user stored") { sharedRepository.getUserDetails().email == "ann@acme.com" }
        assertEquals(listOf("Ann Lee", "ACME"), sharedRepository.getUserDetails().let { listOf(it.fullName, it.company) })
        // The drawer header reflects the stored name and e-mail.
        val header = a.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals("Ann Lee", header.findViewById<TextView>(R.id.userName).text.toString())
        assertEquals("ann@acme.com", header.findViewById<TextView>(R.id.userMailId).text.toString())
        // Clear empties the form fields. What is stored is not checked here.
        a.findViewById<View>(R.id.clear).performClick(); idle()
        assertEquals(listOf("", "", "", ""), fields.map { it.text.toString() })
    }

    @Test
    fun fileLimitsAreStoredAndUsedByTheFileManager() {
        // Two backup files and three trend files give the screen existing counts to enforce as
        // minimum limits.
        File(folderName, "ParameterBackup").apply { mkdirs() }.let { d -> (1..2).forEach { File(d, "p$it.txt").writeText("x") } }
        File(folderName, "TrendData").apply { mkdirs() }.let { d -> (1..3).forEach { File(d, "t$it.txt").writeText("x") } }
        val a = settings(1)
        val groups = a.findViewById<ExpandableListView>(R.id.settings_expand_list)
        // group() and child() turn a group, or its first child, into a flat list position.
        // Subtracting firstVisiblePosition then gives the index among the list's current child
        // views: flat position 3 with 0 visible first is child view 3.
        fun group(i: Int) = groups.getChildAt(groups.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)) - groups.firstVisiblePosition)
        fun child(i: Int) = groups.getChildAt(groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(i, 0)) - groups.firstVisiblePosition)
        // Turning on the trend switch shows a minimum of 3, the number of files written to
        // TrendData.
        group(1).findViewById<SwitchCompat>(R.id.switch1).performClick(); idle()
        assertEquals("(Min. 3)", child(1).findViewById<TextView>(R.id.minSize).text.toString())
        // The backup limit field starts at 2, the number of files in ParameterBackup.
        group(0).findViewById<SwitchCompat>(R.id.switch1).performClick(); idle()
        val limit = child(0).findViewById<EditText>(R.id.fileLimit)
        assertEquals("2", limit.text.toString())
        waitFor("switches stored") { sharedRepository.getBackupFileStatus() && sharedRepository.getTrendFileStatus() && sharedRepository.getTrendFileLimit() == 3 }
        drawer(a, R.id.nav_filemanager)
        // With a backup limit of 2 and two backup files already present, loading in the file
        // manager is refused with the limit_reached toast.
        home.menu(R.id.load)
        assertEquals(a.getString(R.string.limit_reached), home.toast())

        drawer(a, R.id.nav_setting)
        home.clickListItem(entries[1])
        // 100 is refused as it is typed, leaving the field empty. 1 is below the two existing
        // files, so when focus leaves, the field returns to 2.
        child(0).findViewById<EditText>(R.id.fileLimit).apply { requestFocus(); setText("100"); assertEquals("", text.toString()); setText("1"); clearFocus() }
        assertEquals("2", child(0).findViewById<EditText>(R.id.fileLimit).text.toString())
        // 5 is kept, and it is stored when focus leaves the field.
        child(0).findViewById<EditText>(R.id.fileLimit).apply { requestFocus(); setText("5"); clearFocus() }
        waitFor("limit stored") { sharedRepository.getBackupFileLimit() == 5 }
    }

    @Test
    fun supportAddressesAreCheckedAddedEditedAndDeleted() {
        val a = settings(2)
        val list = a.findViewById<RecyclerView>(R.id.supportMails_recycler)
        // Reads the addresses from the rows currently laid out.
        fun mails() = (0 until list.childCount).map { list.getChildAt(it).findViewById<EditText>(R.id.mailText).text.toString() }
        a.findViewById<View>(R.id.btn_new_mail).performClick(); idle()
        // An address without "@" is refused, with the error shown in the dialog.
        field(R.id.editText).setText("help.td.com"); ok()
        assertEquals("Incorrect E-mail format", dialog().findViewById<TextInputLayout>(R.id.layout_password)!!.error)
        // Surrounding spaces are trimmed and the address is lowercased before it is listed.
        field(R.id.editText).setText(" Help@TD.com "); ok()
        assertEquals(listOf("help@td.com"), mails())
        a.findViewById<View>(R.id.btn_new_mail).performClick(); idle()
        field(R.id.editText).setText("HELP@td.com"); ok()
        assertEquals("E-mail ID already exist", dialog().findViewById<TextInputLayout>(R.id.layout_password)!!.error)
        // The error keeps the dialog open, so it is dismissed by hand.
        dialog().dismiss()
        list.getChildAt(0).findViewById<View>(R.id.edit_mail).performClick(); idle()
        field(R.id.editText).setText("Service@TD.com"); ok()
        assertEquals(listOf("service@td.com"), mails())
        waitFor("edit stored") { sharedRepository.getSupportMails() == listOf("service@td.com") }
        // Delete asks for confirmation; ok() confirms, and the empty-list placeholder becomes
        // visible.
        list.getChildAt(0).findViewById<View>(R.id.delete_mail).performClick(); idle()
        ok()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.no_mail_ids).visibility)
        waitFor("delete stored") { sharedRepository.getSupportMails().isEmpty() }
    }
}
