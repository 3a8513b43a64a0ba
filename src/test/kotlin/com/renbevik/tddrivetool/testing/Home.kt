package com.renbevik.tddrivetool.testing

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.room.RoomDatabase
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.database.DDFRoomDatabase
import com.renbevik.tddrivetool.models.BLEDevice
import com.renbevik.tddrivetool.models.DatabaseRepository
import com.renbevik.tddrivetool.models.Repository
import com.renbevik.tddrivetool.models.TrendRangeData
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.datalogger.views.DataloggerFragment
import com.renbevik.tddrivetool.presentation.homepage.datalogger.views.dataLoggerSettingsList
import com.renbevik.tddrivetool.presentation.homepage.licence.actualDate
import com.renbevik.tddrivetool.presentation.homepage.licence.expiryDate
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.presentation.homepage.trend.views.TrendFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.DdfServer
import standin.StandIn
import java.io.File
import java.time.Duration
import java.util.Date

/**
 * The app started at HomePageActivity (behind the licence) for one test, and its stand-ins:
 * `@get:Rule val home = Home()`, then `home.launch()` or `home.connectStandIn()`. After the test
 * the activity is paused, stopped and destroyed (the app's own code stops its polling), the
 * stand-in dongle goes out of range and the DDF server stops.
 */
class Home : ExternalResource() {
    lateinit var activity: HomePageActivity
    private var controller: ActivityController<HomePageActivity>? = null

    /** A fresh app process (the statics a process start resets), then HomePageActivity as Android starts it. */
    fun launch(): HomePageActivity {
        freshProcess()
        DdfServer.stop()
        controller = Robolectric.buildActivity(HomePageActivity::class.java).setup()
        activity = controller!!.get()
        idle()
        return activity
    }

    /**
     * The stand-in dongle, paired earlier under [name], is connected as a user connects it: the
     * toolbar's connection icon, "Paired dongles", the dongle's row; returns when the app shows
     * "Connected" and the DDF's error, warning, trend and device-info lists are loaded. With
     * [storedDdf] the drive's DDF is already stored (an earlier session's download, built by the
     * app's createDDFDatabase); without it the app downloads it (start DdfServer first; the app
     * waits 15 s for a download) or, offline, falls back to its default DDF.
     */
    fun connectStandIn(name: String = "Crane 1", storedDdf: Boolean = true): HomePageActivity {
        if (!::activity.isInitialized) launch()
        if (!StandIn.owns(StandIn.ADDRESS)) StandIn.install()
        StandIn.bondState = android.bluetooth.BluetoothDevice.BOND_BONDED
        storePairedDongles(BLEDevice(name, StandIn.ADDRESS, ""))
        if (storedDdf) storeDdf()
        menu(R.id.connection)
        clickListItem("Paired dongles")
        row(0).performClick()
        waitFor("Connected", 25_000) { mConnectState.value == true }
        if (activity.qipCode.isNotEmpty()) waitFor("the DDF's lists loaded") {
            HomePageActivity.run { listOf(errorList, warningList, trendParamsList, deviceInfoList).all { it.isNotEmpty() } }
        }
        return activity
    }

    /** The app's stored list of paired dongles is [devices] (as a user's earlier pairings left it). */
    fun storePairedDongles(vararg devices: BLEDevice) {
        sharedRepository.setPairedDevices(arrayListOf(*devices))
        waitFor("paired dongles stored") { sharedRepository.getPairedDevices() == devices.toList() }
    }

    /** The stand-in drive's DDF as an earlier session left it: the file, its Room tables, its firmware version. */
    fun storeDdf() {
        val xml = File("stubs/data/ddf/${StandIn.QIP}.xml").readText()
        File(activity.getDir("DDF", Context.MODE_PRIVATE), "${StandIn.QIP}.ddf").writeText(DdfServer.encode(xml))
        runBlocking { activity.createDDFDatabase(StandIn.QIP) }
        waitFor("DDF stored") { sharedRepository.getFWVersion() == StandIn.FIRMWARE }
    }

    /** The activity is recreated as Android recreates it (a configuration change, or the process restored). */
    fun recreate() {
        activity = controller!!.recreate().get()
        idle()
    }

    /** The user leaves the app and comes back to it. */
    fun pauseAndResume() {
        controller!!.pause().resume()
        idle()
    }

    /** Runs the main looper's due tasks; with [ms], advances its clock that far. */
    fun idle(ms: Long = 0) {
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) else shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper (10 ms of its clock at a time) while background threads work, until [condition] holds. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle(10)
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for: $what")
            Thread.sleep(5)
        }
    }

    /** Taps the toolbar's menu item [id]. */
    fun menu(id: Int) {
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        idle()
    }

    /** The toolbar's subtitle ("Connected    <dongle>    <label>" or "Disconnected"). */
    fun subtitle() = activity.supportActionBar?.subtitle?.toString()

    /** Taps the row of the shown ListView whose text is [text]. */
    fun clickListItem(text: String) {
        val list = views(activity.window.decorView).filterIsInstance<ListView>().first { it.isShown }
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        idle()
    }

    /** Row [position] of the shown RecyclerView with [id] (the device lists by default). */
    fun row(position: Int, id: Int = R.id.deviceList_recycler): View {
        val list = views(activity.window.decorView).filterIsInstance<RecyclerView>().first { it.id == id && it.isShown }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The texts of the shown RecyclerView with [id]'s rows' TextViews, row by row. */
    fun rowTexts(id: Int = R.id.deviceList_recycler): List<List<String>> {
        val list = views(activity.window.decorView).filterIsInstance<RecyclerView>().first { it.id == id && it.isShown }
        return (0 until (list.adapter?.itemCount ?: 0)).map { p -> texts(row(p, id)) }
    }

    /** The latest dialog shown, if it still shows. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Whether a shown dialog shows a view with [id]. */
    fun showsDialogWith(id: Int) = ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(id)?.isShown == true }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    override fun after() {
        runCatching { controller?.pause()?.stop()?.destroy() }
        StandIn.outOfRange()
        DdfServer.stop()
    }

    companion object {
        fun views(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

        /** The texts of the shown TextViews in [view]. */
        fun texts(view: View) = views(view).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

        /**
         * Resets what a new app process starts without: the app's statics outlive a test under
         * Robolectric (one class loader for many tests). Add your area's statics here.
         */
        fun freshProcess() {
            mConnectState = MutableLiveData<Boolean?>().apply { value = false }
            // A fresh process sets both licence dates to now; their two initialisers may straddle a millisecond.
            Date().let { expiryDate = it; actualDate = it }
            HomePageActivity.apply {
                isSaved = true; driveSerialNumber = ""; toDisconnect = false; isDynamicATOn = false; isStaticATOn = false
                trendScreenOrientation = Configuration.ORIENTATION_PORTRAIT; status = ""; previousScreen = ""
                trendOrientationState = false; trendSwitchState = false; isBackgroundTaskOngoing = false
                errorList.clear(); warningList.clear(); trendParamsList.clear(); deviceInfoList.clear()
                activeFault = null; userRole = -1
            }
            dataLoggerSettingsList = arrayListOf()
            (static(FileProvider::class.java, "sCache") as HashMap<*, *>).clear() // its roots are the last test's folders
            DataloggerFragment.apply { fileLoaded = null; offlineChannelData.clear(); offlineRangeSettingData = TrendRangeData(0.0, 120.0, 0.0, 50.0, 0.0, 50.0, 0.0, 50.0, 0.0, 50.0) }
            TrendFragment.apply { offlineChannelData.clear(); currentChannelData.clear(); trendData.clear(); parameterChangeFlag = false; offlineRangeSettingData = TrendRangeData(0.0, 120.0, 0.0, 50.0, 0.0, 50.0, 0.0, 50.0, 0.0, 50.0) }
            (static(DDFRoomDatabase::class.java, "INSTANCE") as RoomDatabase?)?.close()
            for ((owner, field) in listOf(DDFRoomDatabase::class.java to "INSTANCE", DatabaseRepository::class.java to "dataRepository",
                    Repository::class.java to "sharedRepository", Repository::class.java to "sharedPref", Repository::class.java to "spEditor"))
                owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }

        private fun static(owner: Class<*>, field: String) = owner.getDeclaredField(field).apply { isAccessible = true }.get(null)
    }
}
