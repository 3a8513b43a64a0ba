/*
 * Covers the licence flow from launch: the splash screen handing over to LicenceActivity, and the
 * key prompt with its four fields. It also covers the three ways a stored licence is taken away
 * again: the home page sending the user back, a boot broadcast and the repeating alarm. Most tests
 * start from Home.freshProcess() and build activities by hand with Robolectric, following each
 * started intent through the application's shadow. Settings in the shared Repository are polled
 * with home.waitFor after being written, because the tests read them back once the app has acted.
 */
package com.renbevik.tddrivetool.presentation.homepage.licence

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.models.Repository
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.presentation.splash.SplashActivity
import com.renbevik.tddrivetool.testing.Home
import com.renbevik.tddrivetool.utils.AlarmReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    @get:Rule val home = Home()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is made, before any activity of the test runs.
     */
    private val startExpiry = expiryDate

    /** LicenceActivity sets the fixed expiry date in this class loader; the home-page tests that follow begin without it. */
    @After fun restoreExpiryDate() { expiryDate = startExpiry }

    /**
     * Throws if no dialog fragment tagged "Licence" is up.
     */
    private fun prompt(activity: LicenceActivity) =
        (activity.supportFragmentManager.findFragmentByTag("Licence") as DialogFragment).dialog as AlertDialog
    private fun AlertDialog.field(id: Int) = findViewById<EditText>(id)!!
    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun openPrompt(): Pair<LicenceActivity, AlertDialog> {
        Home.freshProcess()
        val activity = Robolectric.buildActivity(LicenceActivity::class.java).setup().get()
        home.idle()
        return activity to prompt(activity)
    }

    @Test
    fun startShowsSplashThenLicencePrompt() {
        Home.freshProcess()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Exactly one launcher activity is declared, and it is the splash screen.
        assertEquals(SplashActivity::class.java.name, app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Idling 2000 ms lets the splash screen move on before its started intent is read.
        home.idle(2000)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(LicenceActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        // The licence activity is built from the intent the splash screen started.
        val dialog = prompt(Robolectric.buildActivity(LicenceActivity::class.java, next).setup().get().also { home.idle() })
        assertTrue(dialog.isShowing)
        // The counter goes down per character across all four fields: 16 at the start, then 12
        // after the four characters of AB12.
        assertEquals("Remaining: 16/16", dialog.text(R.id.remainingText))
        dialog.field(R.id.licence1Input).setText("AB12")
        assertEquals("Remaining: 12/16", dialog.text(R.id.remainingText))
        dialog.field(R.id.licence2Input).setText("C-D!")
        // "C-D!" holds characters other than letters and digits, and the field ends up empty
        // rather than holding CD, so the counter stays at 12.
        assertEquals("", dialog.field(R.id.licence2Input).text.toString())
        assertEquals("Remaining: 12/16", dialog.text(R.id.remainingText))
        listOf(R.id.licence3Input, R.id.licence4Input).forEach { assertTrue(dialog.field(it).isShown) }
    }

    @Test
    fun okWithEveryFieldEmptyAsksForTheKey() {
        val (activity, dialog) = openPrompt()
        // OK with no key shows the empty-key error and keeps the prompt open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        home.idle()
        assertEquals(activity.getString(R.string.empty_license), dialog.text(R.id.errorText))
        assertTrue(dialog.isShowing)
    }

    /** No key passes: the licence resource holds none and the fixed expiry date stays. */
    @Test
    fun aKeyThatIsNotTheLicenceIsRefused() {
        ShadowPausedAsyncTask.overrideExecutor { } // the date check asks time-a.nist.gov: no network in a test
        val (activity, dialog) = openPrompt()
        listOf(R.id.licence1Input to "ABCD", R.id.licence2Input to "1234", R.id.licence3Input to "EFGH", R.id.licence4Input to "5678")
            .forEach { (id, part) -> dialog.field(id).setText(part) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        home.idle()
        assertEquals(activity.getString(R.string.incorrect_license_key), dialog.text(R.id.errorText))
        assertTrue(dialog.isShowing)
        // A refused key starts no activity and stores no licence.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(Repository.getSharedRepository(activity)!!.isLicenseSet())
        assertEquals("", activity.getString(R.string.licence_key))
        // The expiry date is still the fixed one LicenceActivity sets.
        assertEquals(SimpleDateFormat("dd/MM/yyyy").parse("28/02/2023"), expiryDate)
    }

    @Test
    fun exitClosesTheApp() {
        val (activity, dialog) = openPrompt()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        home.idle()
        // Exit finishes the activity and dismisses the prompt.
        assertTrue(activity.isFinishing)
        assertFalse(dialog.isShowing)
    }

    /** A licence entered in an earlier session; the tests below check that the app takes it away. */
    private fun licenceSetEarlier(repository: Repository) {
        repository.setLicense()
        // Polling until the flag reads back as set keeps the later checks from racing the write.
        home.waitFor("licence set") { repository.isLicenseSet() }
    }

    @Test
    fun pastTheExpiryDateTheHomePageResetsTheLicenceAndReturnsToThePrompt() {
        Home.freshProcess()
        // The activity is created but not set up, so the licence can first be stored through its
        // context. setup then finds a licence and starts the home page instead of prompting.
        val licence = Robolectric.buildActivity(LicenceActivity::class.java)
        val repository = Repository.getSharedRepository(licence.get())!!
        licenceSetEarlier(repository)
        licence.setup()
        home.idle()
        val toHome = shadowOf(app).nextStartedActivity
        assertEquals(HomePageActivity::class.java.name, toHome.component!!.className)
        // The home page finishes itself at once, starts LicenceActivity and clears the stored
        // licence.
        val homePage = Robolectric.buildActivity(HomePageActivity::class.java, toHome).setup().get()
        home.idle()
        assertTrue(homePage.isFinishing)
        assertEquals(LicenceActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        home.waitFor("licence reset") { !repository.isLicenseSet() }
    }

    @Test
    fun bootCompletedResetsTheLicence() {
        home.launch()
        licenceSetEarlier(sharedRepository)
        // A boot broadcast clears the licence but starts no activity.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        home.waitFor("licence reset") { !sharedRepository.isLicenseSet() }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** The repeating alarm: online it zeroes the offline time; offline it adds to it and, past the limit, asks for the licence again. */
    @Test
    fun alarmResetsTheLicenceOnlyAfterLongOfflineTime() {
        home.launch()
        ShadowPausedAsyncTask.overrideExecutor { it.run() } // the app's settings writes, in the order the app makes them
        licenceSetEarlier(sharedRepository)
        val alarm = Intent(app, AlarmReceiver::class.java)
        // An hour of offline time, 3,600,000 ms, is set so that the online run can be seen zeroing
        // it.
        sharedRepository.setElapsedTime(3_600_000)
        app.sendBroadcast(alarm)
        home.idle()
        assertEquals(0L, sharedRepository.getElapsedTime())
        // From here the default network reports inactive, so the alarm counts as offline.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(false)
        app.sendBroadcast(alarm)
        home.idle()
        // The offline run adds to the zeroed time. The bound of 600,000 ms, ten minutes, stays
        // below the limit, since the licence is kept.
        assertTrue(sharedRepository.getElapsedTime() in 0L..600_000L)
        assertTrue(sharedRepository.isLicenseSet())
        assertNull(shadowOf(app).nextStartedActivity)
        // Two days, 2 × 24 × 3,600,000 = 172,800,000 ms, is past the limit, so the next offline
        // run clears the licence and reopens the prompt.
        sharedRepository.setElapsedTime(2 * 24 * 3_600_000L)
        app.sendBroadcast(alarm)
        home.idle()
        assertFalse(sharedRepository.isLicenseSet())
        assertEquals(LicenceActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
