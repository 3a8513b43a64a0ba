/*
 * Runs the home screen and drives the Bluetooth LE session from device choice to a ready
 * dashboard. It binds the drawer, toolbar and bottom bar to one NavController, and one registered
 * receiver gets every GATT and adapter broadcast. That receiver either handles a broadcast here or
 * passes it to bleUpdateReceiver. Data replies are routed by request address and by the name of
 * the requesting class. After a connect, a chain of label reads decides whether the session is
 * marked connected at once or whether the QIP and firmware version are read first, with the local
 * DDF file then reused or downloaded. Connection state is kept in mConnectState and in companion
 * fields that other screens read, and revertValues resets it. While connected, a scheduled
 * executor polls the active-fault register once a second to update the Events badge and the fault
 * dialog.
 */
package com.renbevik.tddrivetool.presentation.homepage

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.navigation.ui.navigateUp

import com.renbevik.businesslayer.Builder.BLERequestBuilder
import com.renbevik.ddfparserlibrary.DDFDecryptor
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.database.entity.ErrorTB
import com.renbevik.tddrivetool.database.entity.TrendTB
import com.renbevik.tddrivetool.database.entity.WarningTB
import com.renbevik.tddrivetool.factory.HomepageFragmentFactory
import com.renbevik.tddrivetool.models.BLEDevice
import com.renbevik.tddrivetool.models.DDFDataConverter
import com.renbevik.tddrivetool.models.DatabaseRepository
import com.renbevik.tddrivetool.models.EventsModel
import com.renbevik.tddrivetool.models.Parameter
import com.renbevik.tddrivetool.models.Repository
import com.renbevik.tddrivetool.models.UserInfo
import com.renbevik.tddrivetool.presentation.bluetooth.DeviceScanFragment
import com.renbevik.tddrivetool.presentation.bluetooth.DialogModifyBLEName
import com.renbevik.tddrivetool.presentation.bluetooth.PairedDeviceFragment
import com.renbevik.tddrivetool.presentation.homepage.autotuning.AutoTuningFragment
import com.renbevik.tddrivetool.presentation.homepage.datalogger.views.DataloggerFragment
import com.renbevik.tddrivetool.presentation.homepage.datalogger.views.DataloggerSettingsFragment
import com.renbevik.tddrivetool.presentation.homepage.deviceInfo.DeviceInfoFragment
import com.renbevik.tddrivetool.presentation.homepage.events.EventsFragment
import com.renbevik.tddrivetool.presentation.homepage.fileManager.FileListFragment
import com.renbevik.tddrivetool.presentation.homepage.licence.LicenceActivity
import com.renbevik.tddrivetool.presentation.homepage.licence.actualDate
import com.renbevik.tddrivetool.presentation.homepage.licence.expiryDate
import com.renbevik.tddrivetool.presentation.homepage.monitor.MonitorFragment
import com.renbevik.tddrivetool.presentation.homepage.parameters.GroupLayoutFragment
import com.renbevik.tddrivetool.presentation.homepage.parameters.ParamDetailFragment
import com.renbevik.tddrivetool.presentation.homepage.parameters.ParamLayoutFragment
import com.renbevik.tddrivetool.presentation.homepage.support.SupportFragment
import com.renbevik.tddrivetool.presentation.homepage.trend.views.TrendFragment
import com.renbevik.tddrivetool.utils.converters.AddressByteConverter
import com.renbevik.tddrivetool.utils.converters.ResponseByteConverter

import kotlinx.android.synthetic.main.activity_homepage.*

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.collections.first
import kotlin.collections.setOf
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.contains
import kotlin.text.dropLast
import kotlin.text.split
import kotlin.text.takeLast
import kotlin.text.trim

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

/**
 * Activity that is also the listener for the scan and paired-device screens and a coroutine scope
 * on the main thread. Most of its work is reacting to broadcasts and LiveData changes, not direct
 * calls. The companion fields and status are static, so they are shared with other screens and
 * outlive any one instance.
 */
@Suppress("NAME_SHADOWING")
class HomePageActivity : AppCompatActivity(), DeviceScanFragment.ScanDeviceFragmentListener,
    PairedDeviceFragment.PairedDeviceFragmentListener, CoroutineScope {
    val TAG = HomePageActivity::class.java.simpleName
    /**
     * Parent job for coroutines launched from this scope. coroutineContext adds Dispatchers.Main
     * to it, so a launch with no dispatcher runs on the main thread.
     */
    private val job: CompletableJob = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
    /**
     * Gate that HomeTask checks before each poll. It is cleared on pause, on disconnect and on a
     * lost link, and set again once a connection is ready. It is written through the synchronized
     * setHomeResume but read through getHomeResume without a lock.
     */
    private var mHomeResume = false
    /**
     * Holds the rename dialog while it is shown. promptForDiscoverableName(false) dismisses it and
     * sets it to null, and onSetDeviceName also clears it after the user answers.
     */
    var promptDialog: DialogModifyBLEName? = null
    /**
     * True when the link came from the paired list (sendPairData) or after a rename. On
     * ACTION_GATT_CONNECTED it decides which device-name test is used for the rename prompt.
     */
    var isPaired = false
    lateinit var navHeaderName: TextView
    lateinit var navHeaderEmail: TextView
    private lateinit var navHeaderImage: View
    private lateinit var currentUser: UserInfo
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var navController: NavController
    /**
     * Created anew each time mConnectState turns true in the onResume observer, after any earlier
     * instance is shut down. Because it is lateinit, onResume and onDestroy check isInitialized
     * before touching it.
     */
    private lateinit var homePageTaskExecutor : ScheduledThreadPoolExecutor
    /**
     * Futures of the periodic tasks, keyed by name, so cancelAllRequest can cancel them all.
     * requestData stores its one poll under "Active Warning".
     */
    private var mRunningTasks: MutableMap<String, ScheduledFuture<*>> = mutableMapOf()
    /**
     * Result flag for the DDF download, watched by the QipDownloadObserver that parseQIPResponse
     * registers. downloadDDF posts false when offline, and revertValues removes every observer and
     * resets it to false.
     */
    var downloadFile: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * Set by createDDFDatabase to the Job of the launch that parses the decrypted DDF.
     */
    lateinit var homeTask:Job
    /**
     * Set true when a DDF download is started and false again by revertValues.
     */
    var startListening = false
    /**
     * True while the progress overlay is shown. onBackPressed does nothing at all while it is set.
     */
    private var disableBack = false
    /**
     * Process-wide state read and written by other screens. Since it lives outside the activity
     * instance, revertValues clears the connection-related parts on every disconnect.
     */
    companion object {
        /**
         * Read in onBackPressed on the data logger settings screen. When false, leaving that
         * screen asks the user to confirm the loss of unsaved data.
         */
        var isSaved = true
        var driveSerialNumber = ""
        /**
         * Marks the next ACTION_GATT_DISCONNECTED as expected. If it is false, the receiver treats
         * the disconnect as a lost link and tries one reconnect.
         */
        var toDisconnect = false
        var isDynamicATOn = false
        var isStaticATOn = false
        var trendScreenOrientation = Configuration.ORIENTATION_PORTRAIT
        /**
         * Connection phase string written through setStatus. Values set in this class are
         * Connecting, Connected, Disconnected, DriveLabel, CreateDDFDB and FetchDDFData, and
         * StaticAT and DynamicAT are tested in the disconnect branch.
         */
        var status = ""
        var previousScreen = ""
        var trendOrientationState = false
        var trendSwitchState = false
        /**
         * True from the moment a connect is started in sendData or sendPairData until onConnect.
         * While it is set, a GATT connect does not start the label read, and a true mConnectState
         * does not hide the overlay.
         */
        var isBackgroundTaskOngoing = false
        /**
         * Lookup tables filled from the DDF. updateActiveFaultData searches errorList and
         * warningList by code number. fetchingDDFData clears all four lists before a load and
         * revertValues clears them on disconnect.
         */
        var errorList = arrayListOf<ErrorTB>()
        var warningList = arrayListOf<WarningTB>()
        var trendParamsList: ArrayList<TrendTB> = arrayListOf()
        var deviceInfoList = arrayListOf<Parameter>()
        const val MAX_MTU = 500
        /**
         * REQUEST_ENABLE_BT and PERMISSION_REQUEST_COARSE_LOCATION both equal 1, so a result
         * handler cannot tell them apart by request code alone.
         */
        const val REQUEST_ENABLE_BT = 1
        const val PERMISSION_REQUEST_COARSE_LOCATION = 1
        const val REQUEST_CODE_OPEN_FILE_BROWSER = 3
        var activeFault: EventsModel? = null
        /**
         * Custom actions added to the filter in onCreate. A broadcast reaches mBleUpdateReceiver
         * only if its action string matches one of these exactly.
         */
        const val ACTION_GATT_CONNECTED =
            "com.renbevik.bluetooth.le.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED =
            "com.renbevik.bluetooth.le.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED =
            "com.renbevik.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE =
            "com.renbevik.bluetooth.le.ACTION_DATA_AVAILABLE"
        /**
         * Reset to -1 on every onCreate and written to the shared repository as well, so the two
         * agree on a fresh start.
         */
        var userRole = -1
    }
    /**
     * Last active-fault reply seen by isSameFault. revertValues replaces it with a new seven-byte
     * array, so each connection compares against a fresh baseline.
     */
    private var oldResult = ByteArray(7)
    /**
     * Run of digits taken from the QIP reply. It names the local file <qipCode>.ddf and is passed
     * to the download task.
     */
    var qipCode = ""
    /**
     * Firmware version taken from the QIP reply. checkVersion compares it with the version stored
     * for the local DDF.
     */
    private var firmVersion = ""

    /**
     * Handler on the main looper whose callback ignores the message content and shows a
     * download-failure toast. downloadingAndFetching sends it an empty message when starting the
     * download throws, so the toast is raised on the UI thread.
     */
    private val mHandler = Handler(Looper.getMainLooper(), Handler.Callback {
        Log.d(TAG,"Downloading failed...!!")
        Toast.makeText(applicationContext,"Downloading failed...",Toast.LENGTH_LONG).show()
        true
    })

    /**
     * Builds the screen, forces an English locale, resets the user role and registers the
     * broadcast receiver that the whole connection flow depends on. onDestroy unregisters that
     * receiver.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so that fragments restored from savedInstanceState are also
        // created by HomepageFragmentFactory.
        supportFragmentManager.fragmentFactory = HomepageFragmentFactory()
        super.onCreate(savedInstanceState)
        // The !! makes a missing repository fail at startup. The result is stored in
        // databaseRepos, and the shared repository in sharedRepository, for use by the rest of the
        // class.
        val repos = DatabaseRepository.getDatabaseRepository(applicationContext)!!
        databaseRepos = repos
        val sPReposiitory = Repository.getSharedRepository(this as Activity)!!
        sharedRepository = sPReposiitory
        setContentView(R.layout.activity_homepage)
        // Sets English as the default Locale of the process, which any locale-sensitive formatting
        // that passes no locale then uses.
        val locale = Locale("en")
        Locale.setDefault(locale)
        val resources = applicationContext.resources
        val configuration = resources.configuration
        val newConfig = Configuration(configuration)
        newConfig.setLocale(locale)
        applicationContext.createConfigurationContext(newConfig)
        Log.d(TAG, "Calling initView()")
        // Must run after setContentView, because it looks up nav_view, the toolbar and the nav
        // host in the inflated layout.
        initView()
        // Comes after initView because navHeaderImage is a lateinit that initView assigns.
        navHeaderImage.setBackgroundResource(R.color.Black)
        nav_view.inflateMenu(R.menu.kronecrane_settings_menu)

        // A null tint list keeps each menu icon in its own colours instead of the default tint, in
        // both the drawer and the bottom bar.
        nav_view.itemIconTintList = null
        bottom_nav_view.inflateMenu(R.menu.bottom_navigation_kc)
        bottom_nav_view.itemIconTintList = null
        userRole = -1
        sharedRepository.setUserRoleKey(userRole)
        Log.d(TAG,"Adding Filters in onCreate()")
        // Takes the four custom GATT actions plus adapter state changes. The adapter action lets a
        // Bluetooth switch-off end the session through bluetoothTurnOff.
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_GATT_CONNECTED)
        intentFilter.addAction(ACTION_GATT_DISCONNECTED)
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED)
        intentFilter.addAction(ACTION_DATA_AVAILABLE)
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        Log.d(TAG, "Register Receiver")
        // Registered here and unregistered only in onDestroy, so broadcasts are still handled
        // while the activity is paused.
        registerReceiver(mBleUpdateReceiver,intentFilter)

    }

    /**
     * Runs the licence check first (it may finish the activity), then fills the drawer header from
     * the stored user and binds the toolbar, drawer and bottom bar to the NavController.
     */
    private fun initView() {
        checkForAppExpiry()
        currentUser = sharedRepository.getUserDetails()
        navHeaderImage = nav_view.getHeaderView(0)
        navHeaderName = navHeaderImage.findViewById(R.id.userName)
        navHeaderEmail = navHeaderImage.findViewById(R.id.userMailId)
        // The user is shown only when both name and email are non-empty. Otherwise a guest
        // greeting appears and the email line is removed.
        if (currentUser.fullName != "" && currentUser.email != "") {
            navHeaderName.text = "Welcome ".plus(currentUser.fullName)
            navHeaderEmail.text = currentUser.email
        } else {
            navHeaderName.text = "Welcome Guest"
            navHeaderEmail.visibility = View.GONE

        }
        navController = findNavController(R.id.nav_host_fragment)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        // nav_events and nav_monitor are top-level destinations, so the toolbar shows the drawer
        // icon on them and an up arrow on every other screen.
        appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.nav_events, R.id.nav_monitor
            ), drawerLayout)
        setSupportActionBar(toolbar)
        setupActionBarWithNavController(
            navController, appBarConfiguration
        )
        nav_view.setupWithNavController(navController)
        bottom_nav_view.setupWithNavController(navController)
        // Runs on every destination change. invalidateOptionsMenu makes onPrepareOptionsMenu apply
        // its per-screen visibility again, and the branches set the bottom bar and drawer lock.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            invalidateOptionsMenu()
            when (destination.id) {
                R.id.nav_monitor, R.id.nav_events -> {
                    bottom_nav_view.visibility = View.VISIBLE
                    setDrawerEnabled(true)
                }
                // On the three Bluetooth selection screens the bottom bar is hidden and the drawer
                // is locked closed, so swiping cannot open it there.
                R.id.nav_bluetoothFragment, R.id.nav_pairedDeviceFragment, R.id.nav_deviceScanFragment -> {
                    bottom_nav_view.visibility = View.GONE
                    setDrawerEnabled(false)
                }
                else -> {
                    bottom_nav_view.visibility = View.GONE
                    setDrawerEnabled(true)
                }
            }
        }
        // Ignores a tap on the tab that is already shown. Monitor is reached through onBackPressed
        // and Events through navigate. For example, on Events a tap on Monitor calls
        // onBackPressed, which pops Events off the back stack. Returning true lets the tapped item
        // show as selected.
        bottom_nav_view.setOnNavigationItemSelectedListener {
            if (!((navController.currentDestination!!.id == R.id.nav_monitor && it.title == resources.getString(
                    R.string.MENU_MONITOR
                )) || (navController.currentDestination!!.id == R.id.nav_events && it.title == resources.getString(
                    R.string.MENU_EVENTS
                )))
            ) {
                if (it.title == resources.getString(R.string.MENU_MONITOR)) {
                    onBackPressed()
                } else {
                    navController.navigate(R.id.nav_events)
                }
            }
            true
        }
    }

    /**
     * Returns true only when the active network has cellular or Wi-Fi transport, so other
     * transports such as Ethernet count as offline. A null active network gives false, and so does
     * any exception, including a null capabilities object hitting !!.
     */
    private fun isOnline(context: Context): Boolean {
        Log.d(TAG,"isOnline() called")
        return try {
            val connManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connManager.activeNetwork
            if (activeNetwork != null) { // connected to the internet
                val connection = connManager.getNetworkCapabilities(activeNetwork)
                Log.d(TAG,"isOnline() exiting")
                connection!!.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || connection.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
                )
            } else {
                Log.d(TAG,"isOnline() exiting with false")
                false
            }
        } catch (e: Exception) {
            Log.d(TAG, "isOnline: " + e.message)
            Log.d(TAG,"isOnline() exiting with false Exception")
            false
        }
    }

    /**
     * Starts DownloadDdf on the AsyncTask thread pool when online, so the UI thread is not
     * blocked. When offline it posts false to downloadFile, where the observer registered in
     * parseQIPResponse receives it.
     */
    private fun downloadDDF(qipCode:String){
        startListening = true
        if(isOnline(this))
            DownloadDdf(this,qipCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        else {
            Log.d(TAG, "Not connected to Internet")
            downloadFile.value = false
        }
    }

    /**
     * Compares actualDate with expiryDate. Once past expiry, it resets the stored licence, opens
     * LicenceActivity and finishes this activity. FLAG_ACTIVITY_NEW_TASK is needed because the
     * start goes through the application context rather than an activity.
     */
    private fun checkForAppExpiry() {
        if (actualDate.after(expiryDate)) {
            sharedRepository.resetLicense()
            val expiredIntent = Intent()
            expiredIntent.setClassName(applicationContext.packageName, LicenceActivity::class.java.name)
            expiredIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            applicationContext.startActivity(expiredIntent)
            finish()
        }
    }

    /**
     * Opens <fileName>.ddf from the private DDF directory, or the bundled default.ddf asset when
     * fileName is null, and decrypts it into memory with DDFDecryptor. It then launches
     * fetchDdfData on IO with the decrypted stream. withContext waits for its child launch, so
     * this returns only after parsing ends, and homeTask receives the launched Job.
     */
    suspend fun createDDFDatabase(fileName:String?){
        Log.d(TAG,"createDDFDatabase called")
        // getDir creates the app-private DDF directory if it does not exist yet, so the path is
        // valid even before the first download.
        val filePath = this.getDir("DDF",Context.MODE_PRIVATE)
       homeTask = withContext(Dispatchers.IO){
            val inputFile: InputStream = if (fileName != null) {
                FileInputStream(File(filePath, fileName + ".ddf"))
            } else {
                val manager = assets
                manager.open("default.ddf")
            }
            val decrypted = DDFDecryptor().ddfConverter(inputFile)
            val decryptedInputStream: ByteArrayInputStream = ByteArrayInputStream(decrypted)
            val converter = DDFDataConverter()
           // Records the phase before parsing starts, so code that reads the status can tell a DDF
           // build is running.
           setStatus("CreateDDFDB")
           launch(Dispatchers.IO) {
               fetchDdfData(converter, decryptedInputStream)
           }
        }

    }
    /**
     * Runs again whenever the menu is invalidated, which happens on destination changes and on
     * every mConnectState change. The connection icon and toolbar subtitle therefore follow the
     * current state. When connected, the subtitle shows the device name and the drive label.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.action_menu, menu)
        // mConnectState must already hold a value here, because !! throws on null.
        if (mConnectState.value!!) {
            menu.findItem(R.id.connection).setIcon(R.mipmap.bluetooth_connected)
            if (supportActionBar != null) {
                supportActionBar!!.subtitle = "Connected" + "    " + (applicationContext as MainApplication).deviceName + "    " + (applicationContext as MainApplication).driveLabel
            }
            Log.d(TAG,"Bluetooth Connect Icon Set")
        } else {
            menu.findItem(R.id.connection).setIcon(R.mipmap.bluetooth_disconnected)
            if (supportActionBar != null) {
                supportActionBar!!.subtitle = resources.getString(R.string.disconnected)
            }
            Log.d(TAG,"Bluetooth Disconnect Icon Set")
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * On the Bluetooth bluetoothFragment, pairedDeviceFragment and deviceScanFragment screens
     * every action item is hidden. Elsewhere, backup and load stay visible only on the file
     * manager screen.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        return if (navController.currentDestination!!.id == R.id.nav_bluetoothFragment
            || navController.currentDestination!!.id == R.id.nav_pairedDeviceFragment || navController.currentDestination!!.id == R.id.nav_deviceScanFragment
        ) {
            for (i in 0 until menu!!.size()) {
                menu.getItem(i).isVisible = false
            }
            super.onPrepareOptionsMenu(menu)
        } else {
            if (navController.currentDestination!!.id != R.id.nav_filemanager) {
                menu!!.findItem(R.id.backup).isVisible = false
                menu.findItem(R.id.load).isVisible = false
            }
            super.onPrepareOptionsMenu(menu)
        }
    }


    /**
     * The connection item either asks to confirm a disconnect or starts the connect flow. That
     * flow checks GPS, requests location permissions, starts the BLE service and opens the
     * Bluetooth screen. The icon set here lasts only until the next menu rebuild.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val rc: Boolean
        when (item.itemId) {
            R.id.connection -> {
                rc = true
                if (mConnectState.value!!) {
                    Log.d(TAG,"Bluetooth disconnect Icon Pressed")
                    Log.d(TAG,"Calling HomePageActivity disconnect()")
                    disconnect()
                    item.setIcon(R.mipmap.bluetooth_connected)

                } else {
                    Log.d(TAG,"Bluetooth connect Icon Pressed")
                    item.setIcon(R.mipmap.bluetooth_disconnected)
                    checkGPSState()
                    checkPermissions()
                    Log.d(TAG,"Calling startBLEDeviceService()")
                    (applicationContext as MainApplication).startBLEDeviceService()
                    navController.navigate(R.id.nav_bluetoothFragment)
                }
            }
            R.id.backup -> {
                // The cast takes the first child of the nav host as the FileListFragment. This
                // matches onPrepareOptionsMenu, which shows backup and load only on the file
                // manager screen.
                val navHostFragment =
                    supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
                val navFragment =
                    navHostFragment.childFragmentManager.fragments[0] as FileListFragment
                rc = true
                navFragment.onBackupFile()
            }
            R.id.load -> {
                val navHostFragment =
                    supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
                val navFragment =
                    navHostFragment.childFragmentManager.fragments[0] as FileListFragment
                rc = true
                navFragment.onFileLoad()
            }
            else -> rc =
                super.onOptionsItemSelected(item)
        }
        return rc
    }

    /**
     * Hides the soft keyboard before going up, so it does not stay open over the previous screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    /**
     * Shows a dialog only when activeFault has eventState "Error". Warnings update the badge
     * without a dialog. The Details button opens Events with the button's label under actionName.
     */
    @SuppressLint("InflateParams", "InflateParams", "InflateParams")
    private fun showFaultDialog() {
        if (activeFault != null) {
            if (activeFault!!.eventState == "Error") {
                val alert: androidx.appcompat.app.AlertDialog
                val mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_fault_alert, null)
                val actionName = resources.getString(R.string.FAULT)
                mDialogView.findViewById<Toolbar>(R.id.toolbar_fault_dialog).title = actionName
                val mBuilder = AlertDialog.Builder(this, R.style.CustomDialogTheme)
                    .setView(mDialogView)
                mDialogView.findViewById<Toolbar>(R.id.toolbar_fault_dialog)
                    .setBackgroundColor(Color.parseColor("#ff0000"))
                mDialogView.findViewById<ImageView>(R.id.FaultImage)
                    .setBackgroundResource(R.drawable.ic_warning_red_24dp)
                // The dialog is shown before its texts are set, because FaultName and
                // fault_description are found through the shown dialog's findViewById.
                alert = mBuilder.show()
                alert.findViewById<TextView>(R.id.FaultName)!!.text = activeFault!!.descrName
                alert.findViewById<TextView>(R.id.fault_description)!!.text =
                    activeFault!!.contentName
                mDialogView.findViewById<Button>(R.id.dialogCancelBtn)
                    .setOnClickListener { alert.dismiss() }
                mDialogView.findViewById<Button>(R.id.dialogDetailsBtn).setOnClickListener {
                    val action =
                        bundleOf("actionName" to mDialogView.findViewById<Button>(R.id.dialogDetailsBtn).text)
                    navController.navigate(R.id.nav_events, action)
                    alert.dismiss()
                }
            }
        }
    }

    /**
     * The Events tab badge shows the number 1 while a fault or warning is active and is removed
     * when activeFault is null.
     */
    private fun setBadge(activeFault: EventsModel?) {
        if (activeFault != null) {
            val badgeDrawable = bottom_nav_view.getOrCreateBadge(R.id.nav_events)
            badgeDrawable.number = 1
        } else {
            bottom_nav_view.removeBadge(R.id.nav_events)
        }
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED also closes an open drawer and blocks swipe opening.
     * LOCK_MODE_UNLOCKED restores normal behaviour.
     */
    private fun setDrawerEnabled(enabled: Boolean) {
        val lockMode = if (enabled) {
            DrawerLayout.LOCK_MODE_UNLOCKED
        } else {
            DrawerLayout.LOCK_MODE_LOCKED_CLOSED
        }
        drawer_layout.setDrawerLockMode(lockMode)
    }

    /**
     * Checks only GPS_PROVIDER. When it is off, it offers to open location settings. The dialog
     * does not block, so the caller goes straight on to checkPermissions.
     */
    fun checkGPSState() {
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            val alertDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)

            alertDialog.setTitle("Alert")
            alertDialog.setMessage("Your GPS seems to be disabled, do you want to enable it?")
            alertDialog.setPositiveButton("Yes") { dialog_interface, _ ->
                dialog_interface.dismiss()
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            alertDialog.setNegativeButton("") { _, _ ->
            }
            val dialog: Dialog = alertDialog.create()
            if (!dialog.isShowing) dialog.show()
        }
    }

    /**
     * If fine location is granted, it asks only for background location, and only when that is
     * missing. Otherwise it asks for both at once. Both requests use request code 786.
     */
    fun checkPermissions() {
        when {
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED -> {
                if (ActivityCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 786
                    )
                }
            }
            else -> ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ), 786
            )
        }
    }

    /**
     * Called by the receiver when the adapter turns off while connected. It stops polling and sets
     * toDisconnect so a later GATT disconnect counts as expected. onDisconnect then resets state
     * and hides the overlay just shown, and finally the BLE service is stopped.
     */
    fun bluetoothTurnOff() {
        Log.d(TAG, "Bluetooth Turned Off")
        Log.d(TAG, "Setting mPause = TRUE in HomePageActivity disconnect()")
        setHomeResume(false)
        toDisconnect = true
        showProgressBar("Bluetooth turned off...",null)
        setStatus("Disconnected")
        Log.d(TAG, "Calling onDisconnect()")
        onDisconnect()
        Log.d(TAG, "Calling stopBLEDeviceService()")
        (applicationContext as MainApplication).stopBLEDeviceService()
    }

    /**
     * Asks for confirmation before disconnecting. On Yes, toDisconnect is set before
     * BLEService.disconnect, so the resulting ACTION_GATT_DISCONNECTED takes the final branch
     * instead of reconnecting.
     */
    private fun disconnect() {
        Log.d(TAG, "HomePageActivity disconnect() called")
        val alertDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        alertDialog.setTitle("Disconnect dongle")
        alertDialog.setMessage("Are you sure to disconnect ${(applicationContext as MainApplication).deviceName}?")
        alertDialog.setPositiveButton("Yes") { dialog_interface, _ ->
            dialog_interface.dismiss()
            toDisconnect = true
            Log.d(TAG, "Setting mPause = TRUE in HomePageActivity disconnect()")
            setHomeResume(false)
            showProgressBar("Disconnecting from the device...", null)
            Log.d(TAG, "Calling BLEService disconnect()")
            (applicationContext as MainApplication).BLEService.disconnect()
        }
        alertDialog.setNegativeButton(resources.getString(R.string.no)) { _, _ ->
        }
        val dialog = alertDialog.create()
        dialog.show()
    }

    /**
     * Common end of any disconnect: resets state through revertValues, removes the progress
     * overlay and tells the user.
     */
    fun onDisconnect() {
         revertValues()
        hideProgressBar()
        Toast.makeText(this, getString(R.string.DISCONNECTED_TO_DEVICE), Toast.LENGTH_SHORT).show()
    }

    /**
     * Final step of a successful connect. Clearing isBackgroundTaskOngoing lets the mConnectState
     * observer hide the overlay, and setting mConnectState to true makes it open the menus and
     * start polling.
     */
    private fun onConnect() {
        Log.d(TAG, "onConnect() Called")
        isBackgroundTaskOngoing = false
        Toast.makeText(this, getString(R.string.CONNECTED_TO_DEVICE), Toast.LENGTH_SHORT).show()
        Log.d(TAG, "Setting mConnectState = TRUE")
        mConnectState.value = true
    }

    /**
     * Returns true when the reply equals the previous one. Otherwise it stores the reply and
     * returns false, so each change is handled once. For example, replies A, A, B give false,
     * true, false.
     */
    private fun isSameFault(new: ByteArray): Boolean {
        if (!new.contentEquals(oldResult)) {
            oldResult = new
            return false
        }
        return true
    }

    /**
     * Posts a function-type-3 read tagged DriveSerialRequest after 200 ms on the current thread's
     * looper. The reply comes back as an ACTION_DATA_AVAILABLE broadcast.
     */
    private fun readDriveSerial() {
        Log.d(TAG, "readDriveSerial() Called")
        Handler().postDelayed({
            val serialRequest = BLERequestBuilder().functionType(3)
                .address(byteArrayOf(0x90.toByte(), 0x7B)).dataSize(byteArrayOf(0x00, 0x0A))
                .build()
            serialRequest.read((applicationContext as MainApplication).BLEService, "DriveSerialRequest")
        }, 200)
    }

    /**
     * Posts, 200 ms later, a function-type-43 request built with qipBuild and tagged QIPRequest.
     * The receiver sends a reply for this address with that tag to parseQIPResponse.
     */
    private fun readQip() {
        Log.d(TAG, "readQIP() Called")
        Handler().postDelayed({
            val serialRequest = BLERequestBuilder()
                .address(byteArrayOf(0x20, 0x80.toByte())).dataSize(byteArrayOf(0x00)).functionType(43)
                .qipBuild()
            serialRequest.read((applicationContext as MainApplication).BLEService, "QIPRequest")
        }, 200)
    }


    /**
     * First read of the drive check, posted 200 ms later and tagged DriveLabelRequest.
     * parseDriveLabel recognises the reply by this request's address. It runs after a GATT connect
     * when no connect flow is pending, and from onSetDeviceName.
     */
    fun readAMDCode() {
        Log.d(TAG, "read AMD Code called")
        Handler().postDelayed({
            val serialRequest = BLERequestBuilder().functionType(3)
                .address(byteArrayOf(0x21, 0x10)).dataSize(byteArrayOf(0x00, 0x01))
                .build()
            serialRequest.read(
                (applicationContext as MainApplication).BLEService,
                "DriveLabelRequest"
            )
        }, 200)
    }

    /**
     * Second read of the drive check. parseDriveLabel requests it when the first reply has byte 3
     * equal to 255.
     */
    private fun readODMCode() {
        Log.d(TAG, "read ODM Code called")
        Handler().postDelayed({
            val serialRequest = BLERequestBuilder().functionType(3)
                .address(byteArrayOf(0x21, 0x40)).dataSize(byteArrayOf(0x00, 0x01))
                .build()
            serialRequest.read(
                (applicationContext as MainApplication).BLEService,
                "DriveLabelRequest"
            )
        }, 200)
    }

    /**
     * Third read of the drive check. parseDriveLabel requests it when the second reply decodes to
     * 4.
     */
    private fun readSeriesCode() {
        Log.d(TAG, "read Series Code called")
        Handler().postDelayed({
            val serialRequest = BLERequestBuilder().functionType(3)
                .address(byteArrayOf(0x21, 0x41)).dataSize(byteArrayOf(0x00, 0x01))
                .build()
            serialRequest.read(
                (applicationContext as MainApplication).BLEService,
                "DriveLabelRequest"
            )
        }, 200)
    }

    fun getDriveLabel():String{
        return  (applicationContext as MainApplication).driveLabel
    }


    /**
     * Three-stage drive check keyed on the address each reply is for. First address: byte 3 of 200
     * connects with a fixed label, 255 moves to the second read, and anything else disconnects.
     * Second address: 4 moves to the series read, and anything else disconnects. Any other address
     * is the series reply: 0 connects with an empty label, 1 starts the serial and QIP reads, and
     * other values disconnect. Example: 255, then 4, then 1 ends in readDriveSerial and readQip.
     */
    fun parseDriveLabel(data: ByteArray, requestAddress: ByteArray) {
        if (data.isNotEmpty()) {
            Log.d(TAG, "parseDriveLabel() called")
            // These strings must stand for the same bytes as the addresses used in readAMDCode and
            // readODMCode, or contentEquals never matches.
            val adc1 =
                AddressByteConverter.stringToByteArray("0x2110")
            val adc2 =
                AddressByteConverter.stringToByteArray("0x2140")
            if (requestAddress.contentEquals(adc1)) {
                // toUByte is needed because 200 stored in a signed byte reads as -56, so without
                // it the case would never match.
                when (data[3].toUByte().toInt()) {
                    200 -> {
                        setStatus("Connected")
                        (applicationContext as MainApplication).driveLabel = "TDU"
                        driveSerialNumber = "TDNParameter"
                        onConnect()
                        Log.d(TAG, "driveLabel = ${(applicationContext as MainApplication).driveLabel}")
                    }
                    255 -> {
                        readODMCode()
                    }
                    else -> {
                        Log.d(TAG, "Calling BLEService disconnect()")
                        (applicationContext as MainApplication).BLEService.disconnect()
                        Toast.makeText(this, "Not a valid TD Drive", Toast.LENGTH_SHORT).show()
                    }
                }

            } else if (requestAddress.contentEquals(adc2)) {
                if (Integer.parseInt(ResponseByteConverter.numericByteConverter(data, 0x00, "UINT")) == 4) {
                    readSeriesCode()
                } else {
                    Log.d(TAG, "Calling BLEService disconnect()")
                    (applicationContext as MainApplication).BLEService.disconnect()
                    Toast.makeText(this, "Not a valid TD Drive", Toast.LENGTH_SHORT).show()
                }
            } else {
                when (Integer.parseInt(ResponseByteConverter.numericByteConverter(data, 0x00, "UINT"))) {
                    0 -> {
                        setStatus("Connected")
                        (applicationContext as MainApplication).driveLabel = ""
                        driveSerialNumber = "TDNParameter"
                        onConnect()
                        Log.d(TAG, "driveLabel = ${(applicationContext as MainApplication).driveLabel}")
                    }
                    1 -> {
                        // An empty drive label is what the mConnectState observer later takes to
                        // open the full menu and start polling.
                        Log.d(TAG, "driveLabel = ${(applicationContext as MainApplication).driveLabel}")
                        (applicationContext as MainApplication).driveLabel = ""
                        // Both reads are posted with the same 200 ms delay, so they are queued one
                        // right after the other.
                        readDriveSerial()
                        readQip()
                    }
                    else -> {
                        Log.d(TAG, "Calling BLEService disconnect()")
                        (applicationContext as MainApplication).BLEService.disconnect()
                        Toast.makeText(this, "Unsupported TD Drive", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } else {
                (applicationContext as MainApplication).BLEService.disconnect()
                Toast.makeText(this, "Unable to read Drive Label", Toast.LENGTH_SHORT)
                    .show()

        }
    }

     /**
      * Decodes the reply as UTF-8 and splits it on ';'. Characters other than letters, digits, dot
      * and space are removed from the first two parts. The first letters and first digits of part
      * one give the device name and qipCode, and the first run of digits and dots in part two
      * gives firmVersion. For example, "AB 123;v1.2.3" gives AB, 123 and 1.2.3. Then a matching
      * local DDF is loaded, or a new one is downloaded.
      */
     fun parseQIPResponse(data : ByteArray){
        if(data.isNotEmpty()){
            val deviceQIP = String(data, Charsets.UTF_8).split(';')
            val removeOBL = "[^A-Za-z0-9. ]".toRegex()
            val removeBI = deviceQIP[0].replace(removeOBL, "")
            val qipDev = deviceQIP[1].replace(removeOBL, "")
            val regexString = "[A-Za-z]+".toRegex()
            val regexInt = "[0-9]+".toRegex()
            val regexDouble = "[0-9.]+".toRegex()
            val qipDeviceName = regexString.find(removeBI)!!
            Log.d("Device name is: ", qipDeviceName.value)
            val qip = regexInt.find(removeBI)!!
            qipCode = qip.value
            Log.d(TAG, "" + qipCode)
            val qipVersion = regexDouble.find(qipDev)!!
            firmVersion  = qipVersion.value
            Log.d("version name is: ", firmVersion)
             // The observer is registered before any download can start, so the downloadFile
             // result is delivered to it.
             downloadFile.observe(this, QipDownloadObserver<Boolean>(this))
            val isPresent = checkDDF(qipCode)
            if (isPresent){
                Log.d(TAG,"DDF Present , getting FW version from it")
                val ddfVersion = sharedRepository.getFWVersion()
                if (ddfVersion != null) {
                    val isSame = checkVersion(ddfVersion, firmVersion)
                    if (isSame){
                        Log.d(TAG,"Both Version Matched so fetching data from existing database")
                        // Skips loading when a disconnect happened while the QIP reply was being
                        // handled.
                        if (getStatus() != "Disconnected"){ // Indicates that disconnect didn't happen
                            fetchingDDFData()
                        }
                        }else{
                        Log.d(TAG,"both versions vary, so downloading new DDF and fetching from it")
                       downloadingAndFetching()
                    }
                }else {
                    Log.d(TAG,"DDF present but of unknown version, so downloading new DDF and fetching from it")
                    downloadingAndFetching()
            }
            }else{
                Log.d(TAG,"DDF not present, so downloading and fetching from it")
                downloadingAndFetching()
            }
        }else {
            (applicationContext as MainApplication).BLEService.disconnect()
            Toast.makeText(this, "Device not responding", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Starts the download unless the session is already disconnected. An exception while starting
     * it becomes a failure toast through mHandler.
     */
    private fun downloadingAndFetching(){
        try {
            Log.d(TAG,"Calling downloadDDF() to download DDF for $qipCode")
            if (getStatus() != "Disconnected"){
                downloadDDF(qipCode)
            }
        } catch (e: Exception) {
                Log.d(TAG,"downloading failed due to "+e.message)
            mHandler.obtainMessage().sendToTarget()
            }
    }

    /**
     * Clears the four lists, then, unless disconnected, blocks the calling thread with runBlocking
     * until fetchingDdfData returns. The session is marked connected only if no disconnect
     * happened during the load.
     */
    fun fetchingDDFData(){
        Log.d(TAG,"fetchingDDFData() called")
        deviceInfoList.clear()
        errorList.clear()
        warningList.clear()
        trendParamsList.clear()
        if (getStatus() != "Disconnected") {
            runBlocking {
                fetchingDdfData(this@HomePageActivity)
            }
            Log.d(TAG, "onConnect() called, finally connecting after reading database")
            if (getStatus() != "Disconnected"){
                setStatus("Connected")
                onConnect()
            }
        }
                }

    /**
     * Compares dot-separated parts as integers, so "1.02" matches "1.2". "1.2" does not match
     * "1.2.0" because the part counts differ. A part that is not a number throws
     * NumberFormatException.
     */
    private fun checkVersion(ddfVer:String,driveVer:String):Boolean{
        val removeDM = ddfVer.split('.')
        val removeDM2 = driveVer.split('.')
        return if(removeDM2.size == removeDM.size){
            for(i in removeDM.indices){
                val x = Integer.parseInt(removeDM[i])
                val y = Integer.parseInt(removeDM2[i])
                if (x!=y)
                    return false
            }
            true
        }else
            false
    }
    /**
     * Looks for exactly <qipCode>.ddf in the private DDF directory, so a qipCode of 123 needs the
     * file 123.ddf. The name must match exactly, with case.
     */
    private fun checkDDF(qipCode : String):Boolean{
        val filePath = this.getDir("DDF",Context.MODE_PRIVATE)
        val fileName = "${qipCode}"+".ddf"
        val files = filePath.listFiles()
        for (file in files!!) {
            // Check if the file name matches the desired file name
            if (file.name == fileName) {
                Log.d(TAG,"DDF file present")
                return true
            }
        }
        Log.d(TAG,"DDF file not present")
        return false
    }

    /**
     * Puts connection-related fields, companion lists and flags back to their pre-connection
     * values, so the next connection starts fresh. Setting mConnectState to false runs the
     * observer from onResume, which stops polling and hides connected-only drawer items. Any open
     * rename prompt is also dismissed.
     */
    private fun revertValues(){
        isBackgroundTaskOngoing = false
        mConnectState.value = false
        qipCode = ""
        // Observers are removed before the value is reset, so the reset false does not reach a
        // QipDownloadObserver from the old session.
        downloadFile.removeObservers(this)
        downloadFile.value = false
        startListening = false
        firmVersion = ""
        driveSerialNumber = ""
        isPaired = false
        sharedRepository.setUserRoleKey(-1)
        oldResult = ByteArray(7)

        deviceInfoList.clear()
        errorList.clear()
        warningList.clear()
        trendParamsList.clear()
        activeFault = null
        isDynamicATOn = false
        isStaticATOn = false
        setBadge(activeFault)
        promptForDiscoverableName(false)
    }

    /**
     * Dispatch point for data replies. First, a non-empty active-fault reply that differs from the
     * last one, and was not requested by TrendFragment, refreshes the active fault. Then the reply
     * goes to the shown fragment, but only if that fragment's simple class name equals
     * requestClass. Replies meant for another screen are dropped.
     */
    fun updateData(data: ByteArray, requestClass: String, requestAddress: ByteArray) {
        val navHostFragment = supportFragmentManager.primaryNavigationFragment
        var navFragment: Fragment? = null
        if (navHostFragment != null) {
            navFragment = navHostFragment.childFragmentManager.fragments.first()
        }

            // The TrendFragment check keeps trend replies for the same address out of the fault
            // lookup.
            if (data.isNotEmpty()  && requestAddress.contentEquals(byteArrayOf(0x21, 0x00)) && !isSameFault(
                    data
                ) && !requestClass.contains("TrendFragment")
            ) {
                updateActiveFaultData(data)
            }

            // HomeTask tags its polls with MonitorFragment's name, so poll replies also reach
            // MonitorFragment's updateParameters whenever it is the shown screen.
            if (navFragment!!::class.java.simpleName == requestClass) {
                if (navFragment is DeviceInfoFragment) {
                    Log.d(TAG, "Updating Device Info Fragment")
                    Log.d(
                        TAG,
                        "Data received for: " + requestAddress[0].toInt() + " " + requestAddress[1].toInt()
                    )
                    navFragment.updateData(data, requestAddress)
                } else if (navFragment is MonitorFragment) {
                    Log.d(TAG, "Updating Monitor Fragment")
                    Log.d(
                        TAG,
                        "Data received for: " + requestAddress[0].toInt() + " " + requestAddress[1].toInt()
                    )
                    navFragment.updateParameters(data, requestAddress)
                } else if (navFragment is GroupLayoutFragment) {
                    Log.d(TAG, "Updating Group Fragment")
                    Log.d(
                        TAG,
                        "Data received for: " + requestAddress[0].toInt() + " " + requestAddress[1].toInt()
                    )
                    navFragment.updateData(data, requestAddress)
                } else if (navFragment is ParamLayoutFragment) {
                    Log.d(TAG, "Updating ParamLayout Fragment")
                    Log.d(
                        TAG,
                        "Data received for: " + requestAddress[0].toInt() + " " + requestAddress[1].toInt()
                    )
                    navFragment.updateData(data, requestAddress)
                } else if (navFragment is ParamDetailFragment) {
                    Log.d(TAG, "Updating ParamDetail Fragment")
                    Log.d(
                        TAG,
                        "Data received for: " + requestAddress[0].toInt() + " " + requestAddress[1].toInt()
                    )
                    navFragment.updateData(data, requestAddress)
                } else if (navFragment is DataloggerFragment) {
                    Log.d(TAG, "Updating DataLogger Fragment")
                    Log.d(
                        TAG,
                        "Data received for: " + requestAddress[0].toInt() + " " + requestAddress[1].toInt()
                    )
                    navFragment.updateDataLoggerData(data, requestAddress)
                } else if (navFragment is DataloggerSettingsFragment) {
                    Log.d(TAG, "Updating DataloggerSettings Fragment")
                    Log.d(
                        TAG,
                        "Data received for: " + requestAddress[0].toInt() + " " + requestAddress[1].toInt()
                    )
                    navFragment.updateData(data, requestAddress)
                } else if (navFragment is FileListFragment) {
                    Log.d(TAG, "Updating FileList Fragment")
                    Log.d(
                        TAG,
                        "Data received for: " + requestAddress[0].toInt() + " " + requestAddress[1].toInt()
                    )
                    navFragment.updateParameters(data, requestAddress)
                } else if (navFragment is SupportFragment) {
                    Log.d(TAG, "Updating Support Fragment")
                    Log.d(
                        TAG,
                        "Data received for: " + requestAddress[0].toInt() + " " + requestAddress[1].toInt()
                    )
                    navFragment.updateParameters(data, requestAddress)
                } else if (navFragment is EventsFragment) {
                    Log.d(TAG, "Updating Events Fragment")
                    Log.d(
                        TAG,
                        "Data received for: " + requestAddress[0].toInt() + " " + requestAddress[1].toInt()
                    )
                    navFragment.updateLogData(data, requestAddress)
                } else if (navFragment is TrendFragment) {
                    Log.d(TAG, "Updating Trend Fragment")
                    Log.d(
                        TAG,
                        "Data received for: " + requestAddress[0].toInt() + " " + requestAddress[1].toInt()

                    )
                    navFragment.updateTrendData(data, requestAddress)
                } else if (navFragment is AutoTuningFragment) {
                    Log.d(TAG, "Updating Autotuning Fragment")
                    Log.d(
                        TAG,
                        "Data received for: " + requestAddress[0].toInt() + " " + requestAddress[1].toInt()
                    )
                    navFragment.updateAutoTuningData(data, requestAddress)
                }
            }
        }

    /**
     * The lookup runs on the AsyncTask pool, and the badge and dialog are applied in onPostExecute
     * on the main thread. A nonzero fault code is searched only in errorList, and if no entry
     * matches, the warning is not checked. Each name's last four characters are moved to the
     * front, so "Overcurrent F012" becomes "F012 : Overcurrent".
     */
    private fun updateActiveFaultData(data: ByteArray) {
        // Looks up the active fault (byte 4) or, failing that, the active warning (byte 3)
        class UpdateActiveFault : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void): Void? {
                val activeFaultCode = data[4].toUByte().toInt()
                val activeWarningCode = data[3].toUByte().toInt()
                // Reset first, so that zero codes or a code with no match leave activeFault null
                // and onPostExecute removes the badge.
                activeFault = null
                if (activeFaultCode != 0) {
                    for (error in errorList) {
                        if (error.errorCodeNum == activeFaultCode) {
                            val code = error.errorName.takeLast(4).trim()
                            val name = error.errorName.dropLast(4).trim()
                            activeFault = EventsModel(
                                activeFaultCode.toString(), error.errorCode, "$code : $name",
                                error.errorContent, error.errorDetailName, error.errorSolution,
                                "Error", "", "", "", "", "", "", "", "", ""
                            )
                            return null
                        }
                    }
                    return null
                }
                if (activeWarningCode != 0) {
                    for (warning in warningList) {
                        if (warning.warningCodeNum == activeWarningCode) {
                            val code = warning.warningName.takeLast(4).trim()
                            val name = warning.warningName.dropLast(4).trim()
                            activeFault = EventsModel(
                                activeWarningCode.toString(), warning.warningCode, "$code : $name",
                                warning.warningDetailName, warning.warningDetailName, warning.warningSolution,
                                "Warning", "", "", "", "", "", "", "", "", ""
                            )
                            return null
                        }
                    }
                    return null
                }
                return null
            }

            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)
                setBadge(activeFault)
                if (activeFault != null) {
                    showFaultDialog()
                }
            }
        }
        UpdateActiveFault().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Receives every broadcast that the wrapper below does not fully handle itself. It is built
     * with this activity as its argument.
     */
    private val bleUpdateReceiver = BleUpdateReceiver(this)
    /**
     * The only registered receiver. It switches on the action and, for most actions, also forwards
     * the intent to bleUpdateReceiver.
     */
    private val mBleUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @RequiresApi(Build.VERSION_CODES.O)
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_GATT_SERVICES_DISCOVERED -> bleUpdateReceiver.onReceive(context, intent)
                // Needs both requestClass and data to be non-null. The QIP address tagged
                // QIPRequest goes to parseQIPResponse. The second fixed address tagged QIPRequest
                // only logs a serial number and model. Every other address, including a null one
                // (which falls through to else), goes to bleUpdateReceiver.
                ACTION_DATA_AVAILABLE -> {
                    val data = intent.getByteArrayExtra("data")
                    data?.let { Log.d(TAG, "ACTION_DATA_AVAILABLE" + Arrays.toString(it)) }
                    val requestAddress = intent.getByteArrayExtra("requestAdd")
                    val requestClass = intent.getStringExtra("requestClass")
                    Log.d(TAG, "Request Class : $requestClass")
                    if (requestClass != null) {
                        if (data != null) {
                            if (requestAddress != null) {
                                Log.d(
                                    TAG,
                                    "Updating Data Received for " + requestAddress[0].toInt() + " " + requestAddress[1].toInt()
                                )
                            }
                            when (requestAddress?.let {
                                AddressByteConverter.byteArrayToString(it)
                            }) {
                                AddressByteConverter.byteArrayToString(
                                    byteArrayOf(
                                        0x20,
                                        0x80.toByte()
                                    )
                                ) -> {
                                    if (requestClass == "QIPRequest") {
                                        parseQIPResponse(data)
                                    }
                                }
                                AddressByteConverter.byteArrayToString(
                                    byteArrayOf(
                                        0x00,
                                        0xFF.toByte()
                                    )
                                ) -> {
                                    if (requestClass == "QIPRequest" && data.isNotEmpty()) {
                                        val digi = ResponseByteConverter.numericByteConverter(
                                            data,
                                            0x00,
                                            "UINT"
                                        )
                                        val model =
                                            ResponseByteConverter.stringByteConverter(data, 0x03)
                                        Log.d(TAG, "Serial number : $digi model : $model")

                                    }
                                }
                                else -> {
                                    bleUpdateReceiver.onReceive(context, intent)
                                }
                            }
                        }
                    }
                }
                // Forwards the intent first, then decides on the rename prompt. For a paired link
                // it is shown when the device name differs from the fixed name literal, and for a
                // scanned link when the name equals it. The label read starts here only when no
                // connect flow is pending. After sendData or sendPairData, isBackgroundTaskOngoing
                // is still true, so that happens only on later reconnects.
                ACTION_GATT_CONNECTED -> {
                    bleUpdateReceiver.onReceive(context, intent)
                    Log.d(
                        TAG,
                        "************** Bluetooth Connected ************** "
                    )
                    val device: BluetoothDevice? =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    if (isPaired) {
                        if (!(device!!.name.contentEquals("TD_Drive"))) {
                            Log.d(
                                TAG,
                                "Calling prompt for discoverable name"
                            )
                            promptForDiscoverableName(true)

                        } else {
                            promptForDiscoverableName((false))
                        }
                    } else if (device!!.name.contentEquals("TD_Drive")) {
                        promptForDiscoverableName(true)
                    }
                    if (!isBackgroundTaskOngoing) {
                        Log.d(TAG, "No background task, so calling readAMD Code")
                       setHomeResume(true)
                        if(getStatus() != "DriveLabel") //Hiding this progress bar to avoid invalid state of cant prepare dashboard progress bar issue if above dialog is not handled immediately
                        {
                            hideProgressBar()
                            changeProgressBar("Preparing Dashboard...",null)
                        }
                        readAMDCode()
                    }
                }
                // toDisconnect tells an expected disconnect from a lost link. On a lost link,
                // polling is paused, an overlay is shown, the device is re-fetched by its stored
                // address and one reconnect is tried. toDisconnect is then set, so a second
                // disconnect broadcast is treated as final. On a final disconnect the flag is
                // cleared and the intent is forwarded, unless the status is StaticAT or DynamicAT.
                ACTION_GATT_DISCONNECTED -> {
                    Log.d(TAG, "ACTION_GATT_DISCONNECTED")
                    if (!toDisconnect) {
                        Log.d(TAG, "Setting mPause = TRUE in HomePageActivity disconnect()")
                        setHomeResume(false)
                        val adapter:BluetoothAdapter? = applicationContext.bluetoothManager(this@HomePageActivity).adapter
                        showProgressBar(
                            "Connecting..",
                            "Connection lost !! Trying to connect again"
                        )
                        val btDevice = adapter!!.getRemoteDevice(((applicationContext as MainApplication).bleDevice).address)
                        (applicationContext as MainApplication).bleDevice = btDevice
                        Log.d(TAG, "Calling BLEService connect() from HomePageActivity")
                        (applicationContext as MainApplication).BLEService.connect()
                        toDisconnect = true
                    } else {
                        toDisconnect = false
                        Log.d(TAG, "Calling onDisconnect()")
                        if (getStatus() != "StaticAT"
                            && getStatus() != "DynamicAT"
                        ) {
                            bleUpdateReceiver.onReceive(context, intent)
                        }
                    }
                }
                // Forwards every state change. Only STATE_OFF while connected ends the session
                // through bluetoothTurnOff, and STATE_ON is just logged.
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    bleUpdateReceiver.onReceive(context, intent)
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                    when (state) {
                        BluetoothAdapter.STATE_OFF -> {
                            Log.d(TAG, "BLUETOOTH IS OFF")
                            Log.d(TAG, "Bluetooth disconnect Icon Pressed")
                            if (mConnectState.value!!) {
                                bluetoothTurnOff()
                            }
                        }
                        BluetoothAdapter.STATE_ON -> Log.d(TAG, "BLUETOOTH IS ON")
                    }
                }
            }
        }
    }

    /**
     * Runs from onResume. If the screen still shows connected but the application reports the
     * service unbound, it marks the session disconnected, resets it, and shows an alert that
     * cannot be dismissed by tapping outside.
     */
    private fun checkBluetoothStatus() {
        if (mConnectState.value!!) {
            if (!(applicationContext as MainApplication).mServiceConnected) {
                setStatus("Disconnected")
                onDisconnect()
                val alertDialog: androidx.appcompat.app.AlertDialog? =
                    androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialogTheme)
                        .setTitle("Connection Error")
                        .setMessage("Application has been disconnected. Please connect to the device again!!")
                        .setPositiveButton("", null).create()
                alertDialog?.setCanceledOnTouchOutside(false)
                alertDialog?.setCancelable(true)
                alertDialog?.setOnShowListener {
                    alertDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(resources.getColor(R.color.daynight_icon_drawer))
                    alertDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(resources.getColor(R.color.daynight_icon_drawer))
                }
                alertDialog!!.show()
            }
        }
    }

    /**
     * Checks the licence and a stale connection, then re-attaches the mConnectState observer, with
     * earlier observers removed first so only one is active. LiveData delivers the current value
     * once the observer becomes active, so a connected session restarts polling on every resume
     * after onPause stopped it.
     */
    override fun onResume() {
        super.onResume()
        checkForAppExpiry()
        startTime = System.currentTimeMillis()
        checkBluetoothStatus()
        val navMenu = nav_view.menu
        mConnectState.removeObservers(this)
        mConnectState.observe(this, Observer {
            invalidateOptionsMenu()
            // On false: stop polling, cancel queued tasks and hide the connected-only drawer
            // items.
            if (!it!!) {
                Log.d(TAG, "mConnectState is FALSE in HomePageActivity")
                setHomeResume(false)
                if(mRunningTasks.isNotEmpty()){
                    cancelAllRequest()
                }
                navMenu.findItem(R.id.nav_datalogger).isVisible = false
                navMenu.findItem(R.id.nav_deviceinfo).isVisible = false
                navMenu.findItem(R.id.nav_groupLayoutFragment).isVisible = false
                navMenu.findItem(R.id.nav_autotuning).isVisible = false
                navMenu.findItem(R.id.nav_support).isVisible = false
            } else if (it) {
                if (!isBackgroundTaskOngoing) {
                    setHomeResume(true)
                    hideProgressBar()
                }
                // An empty drive label opens the full menu and starts polling on a new executor. A
                // non-empty label disables Events and hides the trend, settings and documents
                // items, and no polling is started.
                if ((applicationContext as MainApplication).driveLabel == "") {
                    bottom_nav_view.menu.findItem(R.id.nav_events).isEnabled = true
                    navMenu.findItem(R.id.nav_datalogger).isVisible = true
                    navMenu.findItem(R.id.nav_deviceinfo).isVisible = true
                    navMenu.findItem(R.id.nav_groupLayoutFragment).isVisible = true
                    navMenu.findItem(R.id.nav_autotuning).isVisible = true
                    navMenu.findItem(R.id.nav_support).isVisible = true
                    if (::homePageTaskExecutor.isInitialized) homePageTaskExecutor.shutdownNow()
                    // Pool size equals the number of available processors.
                    homePageTaskExecutor = ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors())
                    // Cancelled futures leave the queue at once, and neither delayed nor periodic
                    // tasks keep running after a shutdown.
                    homePageTaskExecutor.removeOnCancelPolicy = true
                    homePageTaskExecutor.executeExistingDelayedTasksAfterShutdownPolicy = false
                    homePageTaskExecutor.continueExistingPeriodicTasksAfterShutdownPolicy = false
                    requestData()
                } else {
                    bottom_nav_view.menu.findItem(R.id.nav_events).isEnabled = false
                    navMenu.findItem(R.id.nav_groupLayoutFragment).isVisible = true
                    navMenu.findItem(R.id.nav_trend).isVisible = false
                    navMenu.findItem(R.id.nav_setting).isVisible = false
                    navMenu.findItem(R.id.nav_documents).isVisible = false

                }
            }
        })
    }

    /**
     * Stops polling while in the background. The onResume observer starts it again when the state
     * is still connected.
     */
    override fun onPause() {
        super.onPause()
        setHomeResume(false)
        if(mRunningTasks.isNotEmpty()){
            cancelAllRequest()
        }

    }

    /**
     * The executor is shut down before the receiver is unregistered and before super.onDestroy.
     */
    override fun onDestroy() {
        if (::homePageTaskExecutor.isInitialized) {
            homePageTaskExecutor.shutdownNow()
        }
        Log.d(TAG, "Unregister Receiver")
        unregisterReceiver(mBleUpdateReceiver)
        super.onDestroy()
    }

    /**
     * Called from the paired-device list. It marks a connect flow as pending, sets isPaired,
     * stores the device and name on the application and connects, but only if the BLE service is
     * already bound. The !! makes a null device throw.
     */
    override fun sendPairData(device: BluetoothDevice?, deviceName: String?) {
        showProgressBar("Connecting to $deviceName",null)
        setStatus("Connecting")
        isBackgroundTaskOngoing = true
        isPaired = true
        (applicationContext as MainApplication).bleDevice = device!!
        (applicationContext as MainApplication).deviceName = deviceName
        if ((applicationContext as MainApplication).mServiceConnected) {
            (applicationContext as MainApplication).BLEService.connect()
        }
    }

    /**
     * Called from the scan list. It works like sendPairData but clears isPaired and takes the name
     * from the device itself.
     */
    override fun sendData(device: BluetoothDevice) {
        Log.d(TAG, "HomePageActivity sendData() Called")
        setStatus("Connecting")
        isBackgroundTaskOngoing = true
        isPaired = false
        (applicationContext as MainApplication).bleDevice = device!!
        (applicationContext as MainApplication).deviceName = device.name
        showProgressBar("Connecting to ${(applicationContext as MainApplication).deviceName}",null)
        if ((applicationContext as MainApplication).mServiceConnected) {
            Log.d(TAG, "Calling BLEService connect() from HomePageActivity")
            (applicationContext as MainApplication).BLEService.connect()
        }
    }

    /**
     * Does nothing while the overlay is shown. Otherwise it closes an open drawer first. On
     * Monitor it asks before exiting the whole task, disconnecting first if connected. On data
     * logger settings with unsaved changes it asks before leaving, and anywhere else it goes back
     * normally.
     */
    override fun onBackPressed() {
        if (!disableBack) {
            if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
                drawer_layout.closeDrawer(GravityCompat.START)
            } else {
                if (navController.currentDestination!!.id == R.id.nav_monitor) {
                    val alertDialog =
                        AlertDialog.Builder(this, R.style.CustomDialogTheme).create()
                    alertDialog.setTitle(resources.getString(R.string.app_exit))
                    alertDialog.setCancelable(true)
                    alertDialog.setCanceledOnTouchOutside(false)
                    alertDialog.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        resources.getString(R.string.yes)
                    ) { dialog, _ ->
                        dialog.dismiss()
                        if (mConnectState.value!!) {
                            (applicationContext as MainApplication).BLEService.disconnect()
                        }
                        finishAffinity()
                    }
                    alertDialog.setButton(
                        AlertDialog.BUTTON_NEGATIVE,
                        resources.getString(R.string.no)
                    ) { dialog, _ ->
                        dialog.dismiss()
                    }
                    alertDialog.show()
                } else if (navController.currentDestination!!.id == R.id.nav_datalogger_settings
                        &&!isSaved ) {
                    val exitAlert = AlertDialog.Builder(this, R.style.CustomDialogTheme).create()
                    exitAlert.setTitle("Unsaved Data")
                    exitAlert.setMessage("Unsaved Data will get lost. Do you want to continue?")
                    exitAlert.setCanceledOnTouchOutside(false)
                    exitAlert.setButton(AlertDialog.BUTTON_POSITIVE, "YES") { _, _ ->
                        exitAlert.dismiss()
                        super.onBackPressed()
                    }
                    exitAlert.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.no)) { _, _ ->
                        exitAlert.dismiss()
                    }
                    exitAlert.setCancelable(false)
                    exitAlert.show()
                } else {
                    super.onBackPressed()
                }
            }
        }
    }
    /**
     * Runnable for the executor thread that sends a function-type-3 read for the given two-byte
     * address and size. It sends only while mHomeResume is true. The MonitorFragment tag makes
     * updateData forward the replies to MonitorFragment when that screen is shown.
     */
    inner class HomeTask(private val request:ByteArray,private val size:ByteArray) : Runnable
    {
        override fun run() {
            if(getHomeResume()){
                Log.d(TAG,"Sending Task : "+request[0].toInt()+" "+request[1].toInt())
                val activeFaultRequest = BLERequestBuilder().functionType(3)
                    .address(byteArrayOf(request[0],request[1])).dataSize(byteArrayOf(size[0],size[1]))
                    .build()
                (activeFaultRequest).read((applicationContext as MainApplication).BLEService, MonitorFragment::class.java.simpleName)
              }
        }
    }
    /**
     * Polls the active-fault address with a one-register read, starting at once and then every
     * 1000 ms. The future is stored so cancelAllRequest can stop it.
     */
    private fun requestData(){
        Log.d(TAG,"requestData() Called in HomePageActivity()")
        val task = HomeTask(byteArrayOf(0x21, 0x00), byteArrayOf(0x00, 0x01))
        Log.d(TAG,"Sending Periodic Tasks for Active Fault/Active Warning")
        val taskFeature = homePageTaskExecutor.scheduleAtFixedRate(task, 0, 1000, TimeUnit.MILLISECONDS)
        Log.d(TAG,"Adding Active Warning task to the list")
        mRunningTasks["Active Warning"] = taskFeature
    }

    /**
     * Cancels each future with interruption, empties the map and the executor queue, then sends
     * the clearRequestQueue request under MonitorFragment's tag. It uses homePageTaskExecutor,
     * which onResume creates.
     */
    private fun cancelAllRequest(){
        Log.d(TAG,"Stopping Tasks")
        for(mRunningTasks in mRunningTasks.values){
            mRunningTasks.cancel(true)
        }
        mRunningTasks.clear()
        homePageTaskExecutor.purge()
        homePageTaskExecutor.queue.clear()
        clearRequestQueue(MonitorFragment::class.java.simpleName)

    }
    /**
     * true shows a new rename dialog that cannot be cancelled. false dismisses the current one, if
     * any, and sets promptDialog to null.
     */
    fun promptForDiscoverableName(toShow : Boolean){
        if(toShow) {
            promptDialog = DialogModifyBLEName.newInstance(this)
            promptDialog!!.isCancelable = false
            promptDialog!!.show(supportFragmentManager, "Discoverable Name")
        }else{
            if (promptDialog!= null) {
                promptDialog!!.dismiss()
                promptDialog = null
            }
        }
    }

    /**
     * Called after the rename dialog. The DriveLabel status stops the connect handler from
     * replacing this overlay. A non-null name is stored as the device name and added with the
     * device address to the paired list. The drive check then starts with readAMDCode.
     */
    fun onSetDeviceName(name:String?){
        setStatus("DriveLabel")
        isPaired=true
        if(name!=null){
            (applicationContext as MainApplication).deviceName = name
            val pairedDevices = sharedRepository.getPairedDevices()
            pairedDevices.add(BLEDevice(name,(applicationContext as MainApplication).bleDevice.address,""))
            sharedRepository.setPairedDevices(pairedDevices)
        }
        promptDialog = null
        showProgressBar("Preparing Dashboard...",null)
        readAMDCode()
    }
    /**
     * Sets the status, then runs the four loaders at the same time on IO. withContext waits for
     * all four to finish. The returned Job is the last launch, for the trend parameters.
     */
    suspend fun processAllPages(): Job = withContext(Dispatchers.IO) {
        setStatus("FetchDDFData")
        launch(Dispatchers.IO) {
            DeviceInfoLoader().load()
        }
        launch(Dispatchers.IO) {
            ErrorLoader().load()
        }
        launch(Dispatchers.IO) {
            WarningLoader().load()
        }
        launch(Dispatchers.IO) {
            TrendParamLoader().load()
        }
    }
    /**
     * Shows the overlay with a title and an optional message. It blocks all touches on the window
     * with FLAG_NOT_TOUCHABLE and disables back, and hideProgressBar undoes both. It touches
     * views, so it must run on the main thread.
     */
    fun showProgressBar(title : String, mess : String?){
        val progressBar = findViewById<ConstraintLayout>(R.id.progress_homepage)
        val titleView = progressBar.findViewById<TextView>(R.id.loadingText)
        val messageView =progressBar.findViewById<TextView>(R.id.loading_message)
        titleView.text = title
        if(mess!=null){
            messageView.text = mess
            messageView.visibility = View.VISIBLE
        }else{
            messageView.visibility = View.GONE
        }
        progressBar.visibility = View.VISIBLE
        disableBack = true
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
    /**
     * Changes only the overlay texts. It neither shows the overlay nor blocks touch, so the
     * receiver's hide-then-change leaves the overlay hidden with the new title set.
     */
    fun changeProgressBar(title : String, mess : String?){
        val progressBar = findViewById<ConstraintLayout>(R.id.progress_homepage)
        val titleView = progressBar.findViewById<TextView>(R.id.loadingText)
        val messageView =progressBar.findViewById<TextView>(R.id.loading_message)
        titleView.text = title
        if(mess!=null){
            messageView.text = mess
            messageView.visibility = View.VISIBLE
        }else{
            messageView.visibility = View.GONE
        }
    }
    /**
     * Acts only while the overlay is visible, so extra calls, as in onDisconnect after
     * bluetoothTurnOff, do nothing.
     */
    fun hideProgressBar(){
        val progressBar = findViewById<ConstraintLayout>(R.id.progress_homepage)
        if (progressBar.visibility == View.VISIBLE) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            disableBack = false
            progressBar.visibility = View.GONE
        }
    }
    /**
     * Sends a function-type-3 read at the zero address with size 0xFFFF under the given class tag.
     * cancelAllRequest uses it with MonitorFragment's tag.
     */
    fun clearRequestQueue(reqClass: String){
        val clearRequest =
            BLERequestBuilder().functionType(3).address(byteArrayOf(0x00,0x00))
                .dataSize(byteArrayOf(0xFF.toByte(),0xFF.toByte()))
                .build()
        clearRequest.read((applicationContext as MainApplication).BLEService,reqClass)
    }

   @Synchronized fun setHomeResume(resume:Boolean){
        mHomeResume = resume
    }

    private fun getHomeResume():Boolean{
        return mHomeResume
    }


    /**
     * Writes the companion status, so every screen that reads it sees the same phase. Writes are
     * synchronized, but getStatus reads without a lock.
     */
    @Synchronized fun setStatus(state:String){
        status = state
    }

    fun getStatus():String{
        return status
    }
}
