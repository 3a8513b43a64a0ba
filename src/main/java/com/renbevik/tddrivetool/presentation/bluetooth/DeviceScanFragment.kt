/*
 * Scans for Bluetooth Low Energy devices, lists the named LE devices whose address is not in the
 * shared repository's paired list, and hands a tapped device to the host once it is bonded.
 * onStart checks the location permission and Bluetooth, builds the list adapter and calls
 * refreshDeviceList, which clears the list and calls scanLeDevice; that starts the scanner and
 * posts a runnable that stops it after SCAN_PERIOD. mScanCallback appends to deviceList and the
 * adapter together, so a clicked position maps to a BluetoothDevice. A tap either navigates at
 * once for a bonded device or starts bonding, and mPairingReceiver finishes the navigation or
 * reports failure when the bond state changes.
 */
package com.renbevik.tddrivetool.presentation.bluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.adapters.DeviceListAdapter
import com.renbevik.tddrivetool.models.BLEDevice
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.getSharedRepository

class DeviceScanFragment : Fragment() {
    private lateinit var mDeviceListRecycler: RecyclerView
    /**
     * Non-null only from scanLeDevice until onPause clears it; onPause stops a scan only while it
     * is non-null.
     */
    private var mHandler: Handler? = null
    private var mLEScanner: BluetoothLeScanner? = null
    private var mLeDeviceListAdapter: DeviceListAdapter? = null
    private lateinit var mainActivity: HomePageActivity
    private lateinit var scanFilter: MutableList<ScanFilter>
    private lateinit var selectedDevice: BluetoothDevice
    /**
     * Only read after scanLeDevice has assigned it, because mHandler is non-null only from that
     * point on.
     */
    private lateinit var mRunnable: Runnable
    /**
     * True between startScan and stopScan; callers check it so that stopScan runs only for a scan
     * that is in progress.
     */
    private var mScanning: Boolean = false
    private lateinit var scanSetting: ScanSettings
    private var listener: ScanDeviceFragmentListener? = null
    /**
     * Taps since the list was last reset. Only the tap that brings it to 1 is handled: first tap
     * 0→1 acts, a second tap 1→2 is ignored until refreshDeviceList or a Bluetooth-off path sets
     * it back to 0.
     */
    private var count: Int = 0
    /**
     * Kept in step with the adapter's rows, so index n here is the device shown at row n.
     */
    private var deviceList: ArrayList<BluetoothDevice> = ArrayList()
    /**
     * Fetched once when the fragment object is constructed; scan results whose address matches an
     * entry are left out of the list.
     */
    val pairedDeviceList = (getSharedRepository().getPairedDevices())
    /**
     * Milliseconds, so each scan runs 20 seconds before the posted runnable stops it.
     */
    private val SCAN_PERIOD: Long = 20000
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_device_scan, container, false)
        // Throws ClassCastException if the host is not a HomePageActivity; the receiver needs it
        // for the progress bar.
        mainActivity = (activity as HomePageActivity)
        swipeRefreshLayout = view.findViewById(R.id.layout_swipeRefresh)
        mDeviceListRecycler = view.findViewById(R.id.deviceList_recycler)
        mDeviceListRecycler.layoutManager = LinearLayoutManager(context)

        swipeRefreshLayout.setOnRefreshListener {
            refreshDeviceList()
        } //For refreshing the scanned device list

        // A single ScanFilter built with no criteria matches every advertisement, so all results
        // reach mScanCallback, which does the filtering.
        scanFilter = ArrayList()
        val mScanFilter = ScanFilter.Builder().build() //create scan filter object
        scanFilter.add(mScanFilter)
        //list of scan filter
        scanSetting = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY) //change the power mode
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES) //change the way call back is sent
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT).build()
        //controls the no of advertisements that need to received before sending matched callback
        //listen for bond or pairing state, also while a pairing dialog covers this screen
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        // Paired with the unregister in onDestroyView, so the receiver is registered exactly while
        // this view exists.
        requireContext().registerReceiver(mPairingReceiver, filter)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireContext().unregisterReceiver(mPairingReceiver)
    }

    /**
     * checkPermissions only shows a dialog and does not wait for an answer. The enable request is
     * asynchronous, so when Bluetooth was off the second check still sees it off and this call
     * sets up no adapter or scan.
     */
    override fun onStart() {
        super.onStart()
        //Check location permission
        checkPermissions()
        //Request for Bluetooth on
        if (!(requireActivity().applicationContext as MainApplication).mBluetoothAdapter.isEnabled) {
            val enbleBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enbleBtIntent, 1)
        }
        //Bluetooth on? then move forward
        if ((requireActivity().applicationContext as MainApplication).mBluetoothAdapter.isEnabled) {
            // A fresh empty adapter is made on each start; refreshDeviceList then clears
            // deviceList so both begin empty together.
            mLeDeviceListAdapter = DeviceListAdapter(false
            ) { bluetoothDevice: BLEDevice, pos: Int, isSelected: Boolean ->
                onDeviceClicked(bluetoothDevice, pos, isSelected)
            }
            mDeviceListRecycler.adapter = mLeDeviceListAdapter
            refreshDeviceList()
        }
    }

    private fun scanLeDevice() {
        // Cancelling the earlier stop runnable keeps an old timeout from stopping the new scan
        // early.
        if (mHandler != null) mHandler!!.removeCallbacks(mRunnable)
        // The no-argument Handler uses the looper of the calling thread, here the main thread of
        // the lifecycle and refresh callbacks.
        mHandler = Handler()
        mLEScanner = (requireActivity().applicationContext as MainApplication).mBluetoothAdapter.bluetoothLeScanner
        // When location is off no scan starts, but the stop runnable is still posted, and stopScan
        // later clears the refresh indicator.
        if (isLocationOn()) //Check whether location is on
            startScan() else
            Toast.makeText(
                    context, "Location cannot be found"
                    , Toast.LENGTH_SHORT
            ).show()

        mRunnable = Runnable { //Stop the scan after scan period
            stopScan()
        }
        mHandler!!.postDelayed(mRunnable, SCAN_PERIOD)
    }

    override fun onPause() {
        super.onPause()
        // Removes the pending stop and stops an active scan so no scan keeps running while the
        // fragment is paused.
        if (mHandler != null) {
            mHandler!!.removeCallbacks(mRunnable)
            mHandler = null
            if (mScanning) {
                stopScan()
            }
        }
    }

    //Stop scanning the bluetooth devices
    private fun stopScan() {
        // With Bluetooth on the scan is stopped; with it off the list, count and rows are reset
        // instead. Both branches clear mScanning and the refresh indicator.
        if ((requireActivity().applicationContext as MainApplication).mBluetoothAdapter.isEnabled) {
            mLEScanner!!.stopScan(mScanCallback)
        } else {
            count = 0 //reset click count
            mLeDeviceListAdapter!!.clear()
            // deviceList.size still equals the adapter's row count here, so it must be read before
            // deviceList.clear() below.
            mLeDeviceListAdapter!!.notifyItemRangeRemoved(0, deviceList.size)
            deviceList.clear()
            Toast.makeText(
                    context, "Turn on bluetooth for connection", Toast.LENGTH_SHORT
            ).show()
        }
        mScanning = false
        swipeRefreshLayout.setRefreshing(false)
    }

    //Start scanning
    private fun startScan() {
        if ((requireActivity().applicationContext as MainApplication).mBluetoothAdapter.isEnabled) {
            // mScanning and the indicator are set before the scan starts; the scanner was fetched
            // in scanLeDevice.
            mScanning = true
            swipeRefreshLayout.setRefreshing(true)
            mLEScanner!!.startScan(scanFilter, scanSetting, mScanCallback)
        } else {
            Toast.makeText(
                    context, "Turn on bluetooth for scanning", Toast.LENGTH_SHORT
            ).show()
        }
    }

    private val mScanCallback = object : ScanCallback() {
        // CALLBACK_TYPE_ALL_MATCHES repeats results for every advertisement, so the contains check
        // keeps one row per device; BluetoothDevice equality compares addresses.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (result.device.name.isNullOrBlank()) return

            if (deviceList.contains(result.device))
                return

            //Creating a device object
            val bleDevice = BLEDevice(result.device.name,
                    result.device.address,
                    result.rssi.toString() + " dBm")

            // Compares by address against the whole paired list; any match excludes the device.
            var checkPair = false
            for (pairedDevice in pairedDeviceList) {
                if (result.device.address == pairedDevice.address) {
                    checkPair = true
                }
            }

            // Only DEVICE_TYPE_LE passes, so classic and dual-mode devices are never listed.
            if (!deviceList.contains(result.device)
                    && result.device.type == BluetoothDevice.DEVICE_TYPE_LE && !checkPair) {
                //Adding the scanned devices to a list
                val position = deviceList.size
                deviceList.add(result.device)
                mLeDeviceListAdapter!!.addDevice(bleDevice)
                mLeDeviceListAdapter!!.notifyItemInserted(position)
            }
        }
    }

    //When the scanned device is being clicked
    private fun onDeviceClicked(bluetoothDevice: BLEDevice, pos: Int, isSelected: Boolean) {
        if ((requireActivity().applicationContext as MainApplication).mBluetoothAdapter.isEnabled) {
            count += 1
            if (count == 1) {

                selectedDevice = deviceList[pos]
                if (mScanning) stopScan()
                when (selectedDevice.bondState) {
                    BluetoothDevice.BOND_BONDED -> {
                        //Pass the selected device object to the listener
                        listener!!.sendData(selectedDevice)
                        //Navigate to monitor fragment
                        findNavController().navigate(R.id.action_deviceScanFragment_to_nav_monitor)
                    }
                    BluetoothDevice.BOND_NONE -> {
                        //Start discovery
                        (requireActivity().applicationContext as MainApplication).mBluetoothAdapter.startDiscovery()
                        (requireActivity().applicationContext as MainApplication).mBluetoothAdapter.cancelDiscovery()
                        selectedDevice.createBond()
                    }
                    else -> {
                        //For any other state of pairing
                        Toast.makeText(
                                activity,
                                "Pairing is in progress",
                                Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        } else { //Bluetooth is off
            // When scanning, stopScan's Bluetooth-off branch performs the same reset that the else
            // branch does inline.
            if (mScanning) stopScan()
            else {
                count = 0 //reset click count
                mLeDeviceListAdapter!!.clear()
                mLeDeviceListAdapter!!.notifyItemRangeRemoved(0, deviceList.size)
                deviceList.clear()
                Toast.makeText(
                        context, "Turn on bluetooth for connection", Toast.LENGTH_SHORT
                ).show()
            }

        }

    }

    private fun refreshDeviceList() {
        // The adapter is null only when Bluetooth was off in every onStart so far; then only the
        // spinner is cleared.
        if (mLeDeviceListAdapter == null) {
            swipeRefreshLayout.setRefreshing(false)
            return
        }
        count = 0 // reset click count
        mLeDeviceListAdapter!!.clear()
        mLeDeviceListAdapter!!.notifyItemRangeRemoved(0, deviceList.size)
        deviceList.clear()
        scanLeDevice()
    }

    /**
     * From API 23 the permission is checked on each start; if it is missing, the explanation
     * dialog requests it when dismissed, by OK or by back.
     */
    private fun checkPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (requireContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED
            ) {
                val builder = AlertDialog.Builder(requireContext())
                builder.setTitle("This app needs location access ")
                builder.setMessage("Please grant location access so this app can detect devices.")
                builder.setPositiveButton(android.R.string.ok, null)
                builder.setOnDismissListener(object : DialogInterface.OnDismissListener {
                    override fun onDismiss(dialog: DialogInterface?) {
                        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
                    }
                })
                builder.show()
            }
        }
    }

    //Interface for sending data to parent activity
    interface ScanDeviceFragmentListener {
        /**
         * Receives the selected device just before navigation to the monitor screen.
         */
        fun sendData(device: BluetoothDevice)
    }

    /**
     * Throws unless the host implements the listener, so listener is non-null from attach to
     * detach, which the !! calls rely on.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ScanDeviceFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Only shows a toast, for any request code; the scan list itself is set up in onStart.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) { //if bluetooth was turned on
            Toast.makeText(context, "Bluetooth is turned on", Toast.LENGTH_SHORT).show()
        }
    }

    //Check whether location is enabled or not
    private fun isLocationOn(): Boolean {
        val locationEnabled: Boolean
        // API 28 and above ask LocationManager; older versions read LOCATION_MODE, whose default
        // LOCATION_MODE_OFF is 0, so any other mode counts as on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lm = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationEnabled = lm.isLocationEnabled
        } else {
            val mode: Int = Settings.Secure.getInt(requireContext().contentResolver, Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF)
            locationEnabled = mode != 0
        }
        return locationEnabled
    }

    //Broadcast receiver for listening the bond state changes
    private val mPairingReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val action = intent.action ?: return
            if (action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                val mDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // Defaults to -1 when the extra is missing, so the failure branch below cannot
                // match.
                val previousBondState = intent.getIntExtra(
                        BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1
                )

                // Bond changes from unnamed devices, or from any device but the tapped one, are ignored.
                if (mDevice != null && this@DeviceScanFragment::selectedDevice.isInitialized &&
                        mDevice == selectedDevice && mDevice.name != null && mDevice.name.isNotEmpty()) {
                    // Bonding finished: the progress bar is hidden, then the device is sent and
                    // the monitor screen is opened, as for a device that was already bonded.
                    if (mDevice.bondState == BluetoothDevice.BOND_BONDED) {

                        mainActivity.hideProgressBar()

                        listener!!.sendData(selectedDevice)
                            findNavController().navigate(R.id.action_deviceScanFragment_to_nav_monitor)
                    }
                    if (mDevice.bondState == BluetoothDevice.BOND_BONDING) {

                        mainActivity.showProgressBar("Pairing in Progress", null)
                    }
                    // Only a fall from BONDING to NONE counts as a failed pairing; a bonded device
                    // losing its bond does not match.
                    if (mDevice.bondState == BluetoothDevice.BOND_NONE &&
                            previousBondState == BluetoothDevice.BOND_BONDING
                    ) {
                        mainActivity.hideProgressBar()
                        Toast.makeText(context, "Not Paired", Toast.LENGTH_SHORT).show()
                        findNavController().navigate(R.id.action_deviceScanFragment_to_bluetoothFragment)
                    }
                }
            }
        }
    }
}
