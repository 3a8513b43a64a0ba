/*
 * Tests the home page's Documents screen under Robolectric by working its real views: the drawer
 * item, the add dialog, the picker result, downloads from a local server started by serve, the
 * viewer fragment and each row's option menu. Each test puts files into the DocumentBackup folder
 * under folderName, or adds them through the app. It then opens the screen with documents() and
 * finds RecyclerView rows by their col_filename text. Steps the UI finishes at once are followed
 * by idle(). Work the app does in the background, such as copying, downloading or storing the
 * order, is awaited with waitFor. The list order is checked on screen, through
 * sharedRepository.getDocumentFileList() and again after the screen is opened a second time.
 */
package com.renbevik.tddrivetool.presentation.homepage.documents

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.folderName
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.testing.Home
import com.renbevik.tddrivetool.testing.serve
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

/** Documents, from the drawer of the home page. */
@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    @get:Rule val home = Home()
    /**
     * Called after each click or navigation step, before the test reads views again; the 100 is
     * passed to Home.idle unchanged.
     */
    private fun idle() = home.idle(100)
    /**
     * Used where the result arrives later, such as a copy, a download or a stored order; Home gets
     * a label for the wait, a 10 000 ms limit and the condition to poll.
     */
    private fun waitFor(what: String, done: () -> Boolean) = home.waitFor(what, 10_000, done)

    /**
     * A getter, so every use creates the folder again if it is missing; mkdirs simply returns
     * false when the folder already exists.
     */
    private val dir get() = File(folderName, "DocumentBackup").apply { mkdirs() }

    /** The home page with the Documents screen open from the drawer. */
    private fun documents(): HomePageActivity {
        // Selecting nav_documents on the drawer menu opens the Documents screen; calling
        // documents() again goes through home.launch once more, which is how tests check what
        // survives reopening.
        val a = home.launch()
        a.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_documents, 0)
        idle()
        return a
    }

    /**
     * Every helper reads the list again through findViewById, so it sees the rows as they are now
     * rather than a copy held from earlier.
     */
    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.docfileList_recycler)
    /**
     * Only attached children are read, so a row scrolled off screen would be missing; the tests
     * keep to at most three rows.
     */
    private fun rows(a: Activity) = list(a).let { l -> (0 until l.childCount).map { l.getChildAt(it).findViewById<TextView>(R.id.col_filename).text.toString() } }
    /**
     * first() throws NoSuchElementException when no attached row shows exactly that name.
     */
    private fun row(a: Activity, name: String) = list(a).let { l -> (0 until l.childCount).map { l.getChildAt(it) }.first { it.findViewById<TextView>(R.id.col_filename).text == name } }
    /**
     * The primary fragment inside the nav host; after a row click the tests expect a
     * ViewDocumentFragment here.
     */
    private fun viewer(a: HomePageActivity) = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment
    private fun dialog() = home.dialog() as AlertDialog

    /** Opens the add dialog, picks the internet source, types [url] and presses OK. */
    private fun addFromInternet(a: Activity, url: String) {
        // Each following step calls dialog() again rather than holding on to the first dialog it
        // returned.
        a.findViewById<View>(R.id.fabDocument).performClick(); idle()
        dialog().findViewById<RadioButton>(R.id.internet_btn)!!.isChecked = true
        dialog().findViewById<EditText>(R.id.internet_site)!!.setText(url)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun listsInStoredOrderAndKeepsADraggedOrder() {
        // c.txt checks that only the .pdf and .html files are listed; the order of a and b is not
        // assumed, only kept after the drag.
        File(dir, "a.pdf").writeText("x"); File(dir, "b.html").writeText("<html/>"); File(dir, "c.txt").writeText("x")
        val a = documents()
        val before = rows(a)
        assertEquals(setOf("a.pdf", "b.html"), before.toSet())
        // The touch point is the centre of the first row's doc_handle, in the RecyclerView's
        // coordinates: the row's offset plus the handle's offset plus half its size.
        val row = list(a).getChildAt(0)
        val handle = row.findViewById<View>(R.id.doc_handle)
        val x = row.left + handle.left + handle.width / 2f
        val y = row.top + handle.top + handle.height / 2f
        val down = SystemClock.uptimeMillis()
        // Down on the handle, then moves to 0.6 and 1.2 row heights below it, then up at 1.2; for
        // a 100 px row that is y, y+60, y+120, y+120, which carries the first row past the second.
        for ((action, dy) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.6f, MotionEvent.ACTION_MOVE to 1.2f, MotionEvent.ACTION_UP to 1.2f)) {
            // Every event shares the same down time, so together they form a single gesture; the
            // idle() between them lets the list react to each step.
            list(a).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y + dy * row.height, 0))
            idle()
        }
        // With two rows, dragging the first below the second gives the reverse of the earlier
        // order.
        assertEquals(before.reversed(), rows(a))
        // The stored order is polled rather than read once; reopening the screen must then show
        // that same order.
        waitFor("order stored") { sharedRepository.getDocumentFileList().map { it.fileName } == before.reversed() }
        assertEquals(before.reversed(), rows(documents()))
    }

    @Test
    fun addsAPickedFileUnderTheNameGiven() {
        // The picker's answer is given as a file: URI to this cache file, which holds the text
        // %PDF-1.4.
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "picked.pdf").apply { writeText("%PDF-1.4") }
        val a = documents()
        a.findViewById<View>(R.id.fabDocument).performClick(); idle()
        // OK with no source chosen starts ACTION_GET_CONTENT, which the shadow reports as the next
        // activity started for a result.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // After RESULT_OK with the URI, the name field appears filled with the picked file's own
        // name.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))); idle()
        val name = dialog().findViewById<EditText>(R.id.userKeyName)!!.also { assertTrue(it.isShown) }
        assertEquals("picked.pdf", name.text.toString())
        // An empty name sets empty_filename as the field's error, and the dialog stays open.
        name.setText("")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(a.getString(R.string.empty_filename), dialog().findViewById<TextInputLayout>(R.id.layoutUserKeyName)!!.error)
        assertTrue(dialog().isShowing)
        name.setText("Handbook.pdf")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("copied") { rows(a).contains("Handbook.pdf") }
        // The copy keeps the picked file's bytes under the new name.
        assertEquals("%PDF-1.4", File(dir, "Handbook.pdf").readText())

        // Android recreates the app with the name dialog open: it closes
        a.findViewById<View>(R.id.fabDocument).performClick(); idle()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))); idle()
        assertTrue(home.showsDialogWith(R.id.userKeyName))
        // After home.recreate the name dialog must no longer be showing.
        home.recreate()
        assertFalse(home.showsDialogWith(R.id.userKeyName))
    }

    @Test
    fun downloadsAPdfNamedByItsTitleAndRefusesOtherLinks() {
        // PDFBox-Android needs its resource loader set up with a Context before documents are
        // built or read.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        // A one-page PDF whose document title is Pump Manual; the saved name is expected to come
        // from that title, not from manual.pdf in the link.
        val pdf = ByteArrayOutputStream().also { out -> PDDocument().use { it.addPage(PDPage()); it.documentInformation.title = "Pump Manual"; it.save(out) } }.toByteArray()
        serve("/files/manual.pdf", "application/pdf", pdf) { host ->
            val a = documents()
            // A .txt link is refused with a toast, and the test goes on without waiting.
            addFromInternet(a, "http://$host/files/notes.txt")
            assertEquals("Only .pdf & .html link supported", home.toast())
            addFromInternet(a, "http://$host/files/manual.pdf")
            waitFor("downloaded") { rows(a).contains("Pump Manual.pdf") }
            assertTrue(pdf.contentEquals(File(dir, "Pump Manual.pdf").readBytes()))
            // After the download, no extraKCFile.pdf may be left in the folder.
            assertFalse(File(dir, "extraKCFile.pdf").exists())
            // Clicking the row's file_item opens the viewer, and the action bar title becomes the
            // file name.
            row(a, "Pump Manual.pdf").findViewById<View>(R.id.file_item).performClick(); idle()
            assertTrue(viewer(a) is ViewDocumentFragment)
            assertEquals("Pump Manual.pdf", a.supportActionBar!!.title)
        }
    }

    /** A link without a scheme gets http://; a page is named by its <title>, a repeat gets a counter. */
    @Test
    fun namesAPageByItsTitleAndNumbersARepeat() {
        serve("/guide.html", "text/html", "<html><head><title>Guide</title></head><body>x</body></html>".toByteArray()) { host ->
            val a = documents()
            addFromInternet(a, "$host/guide.html")
            waitFor("downloaded") { rows(a).contains("Guide.html") }
            addFromInternet(a, "$host/guide.html")
            // The second download of the same title gets (1) before the extension, so Guide.html
            // is kept and a second row appears.
            waitFor("downloaded again") { rows(a).contains("Guide(1).html") }
        }
    }

    /** An HTML file opens in a WebView; a PDF shows one drawn image per page. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun opensTheChosenDocumentInTheViewer() {
        // Native graphics mode makes Robolectric draw real bitmaps, which the pixel checks below
        // depend on.
        File(dir, "first.html").writeText("<html/>"); File(dir, "second.html").writeText("<html/>")
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        // Each of the two pages gets "Page n" in 48-point Times at (72, 600), so each page has
        // some dark pixels on a blank background.
        PDDocument().use { pdf ->
            for (n in 1..2) pdf.addPage(PDPage().also { page ->
                PDPageContentStream(pdf, page).use { it.beginText(); it.setFont(PDType1Font.TIMES_ROMAN, 48f); it.newLineAtOffset(72f, 600f); it.showText("Page $n"); it.endText() }
            })
            pdf.save(File(dir, "manual.pdf"))
        }
        val a = documents()
        row(a, "second.html").findViewById<View>(R.id.file_item).performClick(); idle()
        assertTrue(viewer(a) is ViewDocumentFragment)
        // An HTML document is loaded into a WebView from the file: URI of the stored file.
        assertEquals(Uri.fromFile(File(dir, "second.html")).toString(), shadowOf(viewer(a)!!.requireView() as WebView).lastLoadedUrl)

        // The list is opened again with documents() before the PDF row is picked.
        val b = documents()
        row(b, "manual.pdf").findViewById<View>(R.id.file_item).performClick(); idle()
        // A PDF is shown as a ScrollView whose single child holds one ImageView per page, so two
        // pages give two children.
        val pages = (viewer(b)!!.requireView() as ScrollView).getChildAt(0) as ViewGroup
        assertEquals(2, pages.childCount)
        for (i in 0 until pages.childCount) {
            val page = ((pages.getChildAt(i) as ImageView).drawable as BitmapDrawable).bitmap
            val pixels = IntArray(page.width * page.height).also { page.getPixels(it, 0, page.width, 0, 0, page.width, page.height) }
            // More than half the pixels being exactly white shows that the page background was
            // filled.
            assertTrue("page ${i + 1} has a white background", pixels.count { it == Color.WHITE } > pixels.size / 2)
            // White has red 255 and never counts here, so more than 50 pixels with red below 128
            // means the text was drawn.
            assertTrue("page ${i + 1} shows its text", pixels.count { Color.red(it) < 128 } > 50)
        }
    }

    /** Three documents added through the app (picked, a PDF and a page from links): deleting one leaves the other two. */
    @Test
    fun deletesAfterConfirmationAndKeepsTheOthers() {
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "old.pdf").apply { writeText("x") }
        val a = documents()
        a.findViewById<View>(R.id.fabDocument).performClick(); idle()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))); idle()
        // The picked file's own name, old.pdf, is accepted unchanged.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("picked") { rows(a) == listOf("old.pdf") }
        val pdf = ByteArrayOutputStream().also { out -> PDDocument().use { it.addPage(PDPage()); it.save(out) } }.toByteArray()
        serve("/keep.pdf", "application/pdf", pdf) { host ->
            addFromInternet(a, "http://$host/keep.pdf")
            waitFor("pdf downloaded") { rows(a).size == 2 }
        }
        serve("/guide.html", "text/html", "<html><head><title>Guide</title></head></html>".toByteArray()) { host ->
            addFromInternet(a, "http://$host/guide.html")
            // Documents are listed in the order they were added; keep.pdf has no title, so its
            // name comes from the link.
            waitFor("page downloaded") { rows(a) == listOf("old.pdf", "keep.pdf", "Guide.html") }
        }
        row(a, "old.pdf").findViewById<View>(R.id.doc_options).performClick(); idle()
        // doc_options opens a popup, and the newest PopupWindow's ListView is that menu; position
        // 1 is the entry that leads to the confirm_delete dialog.
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        menu.performItemClick(menu, 1, 1); idle()
        assertEquals(a.getString(R.string.confirm_delete), dialog().findViewById<TextView>(android.R.id.message)!!.text)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Only old.pdf goes, both from the list and from the folder; the other two keep their
        // order.
        waitFor("deleted") { rows(a) == listOf("keep.pdf", "Guide.html") }
        assertFalse(File(dir, "old.pdf").exists())
    }
}
