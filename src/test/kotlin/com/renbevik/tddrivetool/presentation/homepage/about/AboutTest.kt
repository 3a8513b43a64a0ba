/*
 * Launches the home activity, triggers the About item through the menu, lets the looper run, then
 * reads the version line and the description text.
 */
package com.renbevik.tddrivetool.presentation.homepage.about

import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.factory.HomepageFragmentFactory
import com.renbevik.tddrivetool.testing.Home
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** About: the drawer's About item, through the activity's fragment factory. */
@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @get:Rule val home = Home()

    @Test
    fun drawerOpensAboutWithVersionAndText() {
        val a = home.launch()
        // The factory check comes first, so a fragment manager built without
        // HomepageFragmentFactory fails before the screen is read.
        assertTrue(a.supportFragmentManager.fragmentFactory is HomepageFragmentFactory)
        a.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_about, 0)
        home.idle()
        // The version text is matched exactly, so this line must change whenever the version shown
        // changes.
        assertEquals("App version: 1.2.0", a.findViewById<TextView>(R.id.appVersion).text.toString())
        assertTrue(a.findViewById<TextView>(R.id.aboutAPP).text.startsWith("TD Drive Tool connects"))
    }
}
