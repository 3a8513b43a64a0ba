/*
 * Shows the stored paired devices, lets the user remove one or find it again by a timed BLE scan,
 * and then pairs with it or opens the dashboard. onCreateView fills the adapter from
 * sharedRepository, builds the scan filter and settings, and registers a bond-state receiver.
 * Clicking an item either removes it and saves the list, or records its address and name and
 * starts a scan. The first scan result whose address matches goes to connectDevice. That method
 * either starts bonding, whose outcome mPairedReceiver handles, or passes the device to the host
 * listener and navigates. The host activity must be a HomePageActivity that implements
 * PairedDeviceFragmentListener.
 */
package com.renbevik.tddrivetool.presentation.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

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
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository

class PairedDeviceFragment : Fragment() {
    //  views
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var deviceList: RecyclerView

    //  adapter
    private var deviceListAdapter: DeviceListAdapter? = null

    //  scan filter
    private lateinit var scanFilter: MutableList<ScanFilter>
    private lateinit var scanSetting: ScanSettings
    /**
     * Holds a Handler only while a timed scan is pending; onPause checks for null to decide
     * whether there is a timeout to cancel.
     */
    private var mHandler: Handler? = null
    private lateinit var mRunnable: Runnable

    //  variable
    private var mLEScanner: BluetoothLeScanner? = null
    /**
     * startScan sets this and stopScan clears it, so onPause stops the scanner only if a scan is
     * running.
     */
    private var mScanning = false
    /**
     * Scan timeout in milliseconds: 20000 ms is 20 seconds.
     */
    private val SCAN_PERIOD: Long = 20000
    /**
     * Reset at the start of each scan and set by the first matching result, so later results are
     * ignored and the timeout shows no "not discoverable" toast.
     */
    private var deviceFound = false

    //  deviceAddress
    private var deviceAddress: String? = null
    private var deviceName: String? = null

    /**
     * Assigned in onCreateView by a cast that throws if the host is not a HomePageActivity.
     */
    lateinit var mainActivity: HomePageActivity

    /**
     * Set in onAttach and cleared in onDetach; the !! calls below expect the fragment to be
     * attached.
     */
    private var listener: PairedDeviceFragmentListener? = null

    /**
     * Read once when the fragment is constructed; removals change this same list and then write it
     * back to the repository.
     */
    private var pairedDeviceList  = sharedRepository.getPairedDevices()

    interface PairedDeviceFragmentListener {
        fun sendPairData(device: BluetoothDevice?, deviceName: String?)
    }

    public override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_device_scan, container, false)
        this.swipeRefreshLayout = view.findViewById<View>(R.id.layout_swipeRefresh) as SwipeRefreshLayout
        // Pull-to-refresh is turned off.
        this.swipeRefreshLayout.isEnabled = false
        this.deviceList = view.findViewById<View>(R.id.deviceList_recycler) as RecyclerView
        this.deviceList.layoutManager = LinearLayoutManager(this.context)

        // The lambda sends every item click, with its position and paired flag, to
        // onDeviceClicked.
        this.deviceListAdapter = DeviceListAdapter(
            true,  {device, pos, bool -> onDeviceClicked(device, pos, bool) }
        )

        this.deviceList.adapter = this.deviceListAdapter

        //  scan settings
        this.scanFilter = ArrayList()
        // This filter sets no criteria, so the target device is picked out by address in
        // mScanCallback.
        val scanFilterBuilder = ScanFilter.Builder().build()
        this.scanFilter.add(scanFilterBuilder)

        // Low-latency scanning; every matching advertisement is reported, one advertisement is
        // enough for a match, and matching is aggressive.
        val scanSettingBuilder = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
            .build()

        this.scanSetting = scanSettingBuilder
        // Must run after deviceListAdapter is assigned, because addToList dereferences it with !!.
        addToList()
        mainActivity = (activity as HomePageActivity)
        // Registered while the view exists, also while a pairing dialog covers this screen
        val intent = IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED")
        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the view.
        requireContext().registerReceiver(mPairedReceiver, intent)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireContext().unregisterReceiver(mPairedReceiver)
    }

    private fun connectDevice(device: BluetoothDevice) {
        val bondState = device.bondState
        when (bondState) {
            BluetoothDevice.BOND_NONE -> {
                (requireActivity().applicationContext as MainApplication).mBluetoothAdapter.startDiscovery()
                (requireActivity().applicationContext as MainApplication).mBluetoothAdapter.cancelDiscovery()
                // Bonding runs asynchronously; the result arrives as a broadcast in
                // mPairedReceiver, not here.
                device.createBond()
            }
            // An already bonded device skips pairing and is handed to the host right away.
            BluetoothDevice.BOND_BONDED -> {
                listener!!.sendPairData(device,deviceName)
             findNavController().navigate(R.id.action_pairedDeviceFragment_to_nav_dashboard)
            }
            else -> {
                Toast.makeText(activity, "Pairing is in progress", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun addToList() {
        this.deviceListAdapter!!.addDeviceList(pairedDeviceList)
        // Inserts from position 0; for example, 3 stored devices fill positions 0 to 2.
        this.deviceListAdapter!!.notifyItemRangeInserted(0, pairedDeviceList.size)
    }

    private fun onDeviceClicked(device: BLEDevice, pos: Int, isPaired: Boolean) {
        if (isPaired) {
            pairedDeviceList.remove(device)
            // The adapter drops the row before it is notified, so the item count matches the
            // removal.
            this.deviceListAdapter!!.removeDevice(pos)
            this.deviceListAdapter!!.notifyItemRemoved(pos)
            // Saves the shortened list so the removal persists.
            sharedRepository.setPairedDevices(pairedDeviceList)
            Toast.makeText(this.context, "Device is removed", Toast.LENGTH_SHORT).show()
        } else {
            deviceAddress = device.address
            deviceName = device.name
            scanLeDevice()
        }
    }

    override fun onPause() {
        super.onPause()
        // A null handler means no scan was started since the last pause, so there is nothing to
        // cancel.
        if (mHandler != null) {
            mHandler!!.removeCallbacks(mRunnable)
            mHandler = null
            if (mScanning) {
                stopScan()
            }
        }
    }

    private fun scanLeDevice() {
        deviceFound = false
        mHandler = Handler()
        // The scanner must be fetched before startScan, which dereferences mLEScanner.
        mLEScanner = (requireActivity().applicationContext as MainApplication).mBluetoothAdapter.bluetoothLeScanner
        mainActivity.showProgressBar("Scanning for the Device",null)
        startScan()
        // Timeout action: it hides the progress bar, stops the scan, and reports the device only
        // if nothing matched.
        mRunnable = Runnable {
            mainActivity.hideProgressBar()
            stopScan()
            if (!deviceFound)
                Toast.makeText(this.context,deviceName + " is not discoverable", Toast.LENGTH_SHORT).show()
        }
        mHandler!!.postDelayed(mRunnable, SCAN_PERIOD)
    }

    fun stopScan() {
        mScanning = false
        mLEScanner!!.stopScan(mScanCallback)
        mainActivity.hideProgressBar()
    }

    private fun startScan() {
        mScanning = true
        mLEScanner!!.startScan(scanFilter, scanSetting, mScanCallback)
    }

    //  scan callback
    private val mScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results can still arrive after stopScan, so only the first match acts.
            if (deviceFound) return
            if (result.device.address == deviceAddress) {
                deviceFound = true
                stopScan()
                connectDevice(result.device)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PairedDeviceFragmentListener) {
            listener = context
        } else {
            // Attaching to a host that does not implement the listener fails immediately.
            throw RuntimeException(
                "$context must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    //  bluetooth setup
    private val mPairedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without an action is ignored.
            val action = intent.action ?: return
            if (action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                val receiveDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                val previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)
                // Events for devices with a null or empty name are ignored.
                if (receiveDevice != null && receiveDevice.name != null && receiveDevice.name.isNotEmpty()) {
                    if (receiveDevice.bondState == BluetoothDevice.BOND_BONDED) {
                        mainActivity.hideProgressBar()
                        // Sends deviceName from the clicked entry, not the name in the broadcast.
                        listener!!.sendPairData(receiveDevice, deviceName)
                        try {
                            // Both connectDevice and this receiver can navigate; an
                            // IllegalArgumentException from navigate is shown as a toast instead
                            // of propagating.
                            findNavController().navigate(R.id.action_pairedDeviceFragment_to_nav_dashboard)
                        } catch (e: IllegalArgumentException) {
                            Toast.makeText(activity, "Navigating Twice", Toast.LENGTH_LONG).show()
                        }
                    }
                    if (receiveDevice.bondState == BluetoothDevice.BOND_BONDING) {
                        mainActivity.showProgressBar("Pairing in Progress",null)
                    }
                    // Counts as a failed pairing only when the state falls from BONDING to NONE;
                    // other moves into NONE are ignored.
                    if (receiveDevice.bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDING) {
                        mainActivity.hideProgressBar()
                        Toast.makeText(context, "Not Paired", Toast.LENGTH_SHORT).show()
                        findNavController().navigate(R.id.action_pairedDeviceFragment_to_bluetoothFragment)
                    }
                }
            }
        }
    }
}
