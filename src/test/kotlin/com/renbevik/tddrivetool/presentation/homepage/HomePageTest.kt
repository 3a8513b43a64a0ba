/*
 * Checks the home activity's navigation. Every drawer item and bottom tab must open its
 * destination and return to the monitor, and back must close the drawer before asking whether to
 * leave. The helpers open the drawer as a user would and pump frames so its slide finishes before
 * any assertion.
 */
package com.renbevik.tddrivetool.presentation.homepage

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.testing.Home
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomePageTest {
    @get:Rule val home = Home()

    private fun drawer() = home.activity.findViewById<DrawerLayout>(R.id.drawer_layout)
    /**
     * Gives the text "null" when there is no dialog or no title view, because toString runs on a
     * nullable value.
     */
    private fun title(dialog: AlertDialog?) = dialog?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

    /** Lets the drawer's slide run: each frame draws the window, which moves the drawer on. */
    private fun settle() {
        val decor = home.activity.window.decorView
        // Each side is at least one pixel, since a window that has not been laid out has size 0
        // and createBitmap rejects that.
        val canvas = Canvas(Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))
        // Forty frames of 16 ms give the slide about 640 ms of looper time.
        repeat(40) { home.idle(16); decor.draw(canvas) }
    }

    /** Opens the drawer as a user does: the toolbar's navigation button. */
    private fun openDrawer() {
        // The first ImageButton in the toolbar's view tree is taken to be the navigation button.
        Home.views(home.activity.findViewById<Toolbar>(R.id.toolbar)).filterIsInstance<ImageButton>().first().performClick()
        settle()
        assertTrue(drawer().isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun everyDrawerAndBottomItemOpensItsScreenOffline() {
        val activity = home.launch()
        val nav = activity.findNavController(R.id.nav_host_fragment)
        val bottom = activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        assertEquals(View.VISIBLE, bottom.visibility)
        assertEquals(activity.getString(R.string.disconnected), home.subtitle())
        // Offline, these screens ask for a drive ("Bluetooth Required"); CANCEL returns to the monitor.
        val needDrive = setOf(R.id.nav_groupLayoutFragment, R.id.nav_datalogger, R.id.nav_deviceinfo, R.id.nav_autotuning, R.id.nav_support)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // Each pass reopens the drawer, because selecting an item closes it.
        for (item in (0 until menu.size()).map { menu.getItem(it) }) {
            openDrawer()
            menu.performIdentifierAction(item.itemId, 0)
            settle()
            // The action bar title must equal the item's title and the current destination its
            // item id, so menu ids and navigation ids must match.
            assertEquals(item.title.toString(), activity.supportActionBar!!.title.toString())
            assertEquals(item.itemId, nav.currentDestination!!.id)
            assertFalse(drawer().isDrawerOpen(GravityCompat.START))
            val dialog = home.dialog() as AlertDialog?
            if (item.itemId in needDrive) {
                // The item title is used as the failure message, naming the item that broke.
                assertEquals(item.title.toString(), "Bluetooth Required", title(dialog))
                dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            } else {
                assertNull(item.title.toString(), dialog)
                // Screens without the prompt are left with back. Either way, the monitor must be
                // current after idling.
                activity.onBackPressed()
            }
            home.idle()
            assertEquals(R.id.nav_monitor, nav.currentDestination!!.id)
        }
        // Bottom tabs are switched through selectedItemId, without the drawer.
        bottom.selectedItemId = R.id.nav_events
        home.idle()
        assertEquals(activity.getString(R.string.MENU_EVENTS), activity.supportActionBar!!.title.toString())
        bottom.selectedItemId = R.id.nav_monitor
        home.idle()
        assertEquals(activity.getString(R.string.MENU_MONITOR), activity.supportActionBar!!.title.toString())
    }

    @Test
    fun backClosesTheDrawerAndAsksBeforeLeavingTheMonitor() {
        val activity = home.launch()
        openDrawer()
        // The first back only closes the open drawer and shows no dialog.
        activity.onBackPressed()
        settle()
        assertFalse(drawer().isDrawerOpen(GravityCompat.START))
        assertNull(home.dialog())
        activity.onBackPressed()
        home.idle()
        val ask = home.dialog() as AlertDialog
        assertEquals(activity.getString(R.string.app_exit), title(ask))
        // Declining the exit prompt keeps the activity running. Accepting it on the next back
        // finishes the activity.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        home.idle()
        assertNull(home.dialog())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        home.idle()
        (home.dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        home.idle()
        assertTrue(activity.isFinishing)
    }
}
