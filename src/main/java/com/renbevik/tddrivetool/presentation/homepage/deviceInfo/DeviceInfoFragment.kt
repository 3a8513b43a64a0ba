/*
 * Shows drive device information in a list and keeps it current by polling the connected device
 * over BLE. When the connection LiveData reports true while the fragment is resumed, a fresh
 * scheduled executor is built and requestData schedules one repeating read task per parameter that
 * has a real address. Each DeviceInfoTask sends its read only while mResume is true. Responses
 * passed to updateData are matched back to a parameter by address, formatted by parameter id and
 * pushed to the adapter. A pause or a disconnect clears mResume and cancels every running future.
 */
package com.renbevik.tddrivetool.presentation.homepage.deviceInfo

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.renbevik.businesslayer.Builder.BLERequestBuilder
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.adapters.DeviceInfoAdapter
import com.renbevik.tddrivetool.models.Parameter
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import com.renbevik.tddrivetool.presentation.homepage.read
import com.renbevik.tddrivetool.utils.Constants
import com.renbevik.tddrivetool.utils.converters.AddressByteConverter
import com.renbevik.tddrivetool.utils.converters.ResponseByteConverter
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class DeviceInfoFragment : Fragment() {
    var TAG = DeviceInfoFragment::class.java.simpleName
    /**
     * Gates both sides of polling: DeviceInfoTask only sends while it is true, and updateData
     * drops responses while it is false. It is set true only when a connected state is observed
     * during resume.
     */
    var mResume = false
    private lateinit var deviceInfoViewModel: DeviceInfoViewModel
    private lateinit var deviceInfoAdapter: DeviceInfoAdapter
    /**
     * Keeps repeated false emissions from stacking dialogs; either dialog button resets it.
     */
    var bluetoothDialogVisible = false
    lateinit var deviceInfoTaskExecutor: ScheduledThreadPoolExecutor
    /**
     * Keyed by paramName, so updateData can find and cancel a single parameter's future by name.
     */
    var mRunningTasks: MutableMap<String, ScheduledFuture<*>> = mutableMapOf()
    lateinit var mainActivity: HomePageActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        deviceInfoViewModel =
            ViewModelProvider(this).get(DeviceInfoViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_device_info, container, false)

        deviceInfoAdapter = DeviceInfoAdapter(deviceInfoViewModel)
        val deviceInfoRecyclerView = root.findViewById<RecyclerView>(R.id.device_info_rv)
        deviceInfoRecyclerView.adapter = deviceInfoAdapter

        // The fragment must be hosted by HomePageActivity, or this cast throws.
        mainActivity = activity as HomePageActivity

        return root
    }

    override fun onResume() {
        super.onResume()

        Log.d(TAG, "onResume() -> mResume = TRUE")

        // onResume can run several times for one view, so the old observer is removed first. A
        // newly added LiveData observer receives the current value, which is what restarts polling
        // after a pause.
        mConnectState.removeObservers(viewLifecycleOwner)
        mConnectState.observe(viewLifecycleOwner, object : Observer<Boolean?> {
            override fun onChanged(t: Boolean?) {
                // A null value throws here. Emissions that arrive while the fragment is not
                // resumed are ignored in both branches.
                if (!t!! && isResumed) {
                    mResume = false
                    if (mRunningTasks.isNotEmpty())
                        cancelAllRequest()


                    // When HomePageActivity.toDisconnect is set, the fragment goes straight to the
                    // dashboard instead of showing the dialog.
                    if (HomePageActivity.toDisconnect) {
                        findNavController().navigate(R.id.from_deviceInfo_to_dashboard)
                    } else if (!bluetoothDialogVisible) {
                        bluetoothDialogVisible = true

                        val dialog =
                            AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme).create()
                        with(dialog) {
                            setTitle("Bluetooth Required")
                            setMessage("Please connect to a Drive for Device Info")
                            setCanceledOnTouchOutside(false)

                            setButton(
                                AlertDialog.BUTTON_POSITIVE,
                                "OK",
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                        bluetoothDialogVisible = false
                                        dialog.dismiss()

                                        // OK checks permissions, starts the BLE service through
                                        // the application and navigates to the Bluetooth screen.
                                        mainActivity.checkPermissions()
                                        (requireActivity().applicationContext as MainApplication).startBLEDeviceService()
                                        findNavController().navigate(R.id.from_deviceInfo_to_bluetooth)
                                    }
                                })

                            setButton(
                                AlertDialog.BUTTON_NEGATIVE,
                                "CANCEL",
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                        bluetoothDialogVisible = false
                                        dialog.dismiss()
                                        findNavController().navigate(R.id.from_deviceInfo_to_dashboard)
                                    }

                                })
                            setCancelable(false)
                            show()
                        }
                    }
                } else if (isResumed) {
                    if (t) {
                        mResume = true
                        Log.d(TAG, "calling request data")
                        mainActivity.showProgressBar("Updating Device Info", null)

                        // A previous executor may still hold periodic tasks, or it may already be
                        // shut down by onDestroyView and so reject new work. It is stopped and
                        // replaced before any scheduling. The pool is sized to the processor
                        // count.
                        if (this@DeviceInfoFragment::deviceInfoTaskExecutor.isInitialized)
                            deviceInfoTaskExecutor.shutdownNow()
                        deviceInfoTaskExecutor = ScheduledThreadPoolExecutor(
                            Runtime.getRuntime().availableProcessors()
                        )
                        // Cancelled futures leave the queue at once, and shutdown drops any
                        // pending periodic or delayed runs instead of letting them fire.
                        deviceInfoTaskExecutor.removeOnCancelPolicy = true
                        deviceInfoTaskExecutor.continueExistingPeriodicTasksAfterShutdownPolicy =
                            false
                        deviceInfoTaskExecutor.executeExistingDelayedTasksAfterShutdownPolicy = false

                        requestData()
                        Log.d(TAG, "request data complete")
                    }
                }
            }

        })
    }

    /**
     * Polling stops whenever the fragment leaves the resumed state. It restarts only through the
     * observer in onResume.
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause() -> mResume = FALSE")
        mResume = false
        if (mRunningTasks.isNotEmpty())
            cancelAllRequest()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (this::deviceInfoTaskExecutor.isInitialized) {
            deviceInfoTaskExecutor.shutdownNow()
        }
    }

    /**
     * This needs deviceInfoTaskExecutor to be initialized. Both callers invoke it only when
     * mRunningTasks is non-empty, which requestData can only fill after the executor exists.
     * cancel(true) interrupts running tasks, purge and queue.clear drop leftovers, and the
     * activity is asked to clear requests queued under this TAG.
     */
    internal fun cancelAllRequest() {
        Log.d(TAG, "Stopping Tasks")
        for (future in mRunningTasks.values) {
            future.cancel(true)
        }
        mRunningTasks.clear()

        deviceInfoTaskExecutor.purge()
        deviceInfoTaskExecutor.queue.clear()
        Log.d(TAG, "Clearing Executor Queue")
        mainActivity.clearRequestQueue(TAG)
    }

    /**
     * Every parameter except those at "0x0000" gets its own task. The first run happens
     * immediately and the task then repeats every 500 ms until it is cancelled.
     */
    fun requestData() {
        for (param in deviceInfoViewModel.paramList) {
            val paramName = param.paramName
            val paramId = param.paramId
            // A parameter with a null address throws here.
            val address = param.paramAddress!!

            // Parameters without a real address are not polled
            if (address == "0x0000") {
                continue
            }

            // This is the two-byte size field of the read, chosen by paramId. For example, id 1
            // sends {0x00, 0x0A}, requesting 10, and any id not listed requests 1.
            val msgSize = when (paramId) {
                0 -> byteArrayOf(0x0, 0x03)
                1 -> byteArrayOf(0x0, 0x0A)
                3 -> byteArrayOf(0x00, 0x05)
                5, 6, 7, 8, 10, 11 -> byteArrayOf(0x00, 0x02)
                else -> byteArrayOf(0x00, 0x01)
            }

            val msgAddress = AddressByteConverter.stringToByteArray(address)

            val task = DeviceInfoTask(msgAddress, msgSize)

            Log.d(TAG, "Sending Periodic Tasks for ${param.paramName}")
            val future = deviceInfoTaskExecutor.scheduleAtFixedRate(task, 0, 500, TimeUnit.MILLISECONDS)
            mRunningTasks[paramName] = future
        }
    }

    /**
     * Responses are ignored while not resumed or when empty. The parameter is found by converting
     * each stored address string to bytes and comparing it with requestAddress. The first match
     * wins, and the method returns if none matches.
     */
    fun updateData(data: ByteArray, requestAddress: ByteArray) {
        if (mResume && data.isNotEmpty()) {
            val param = deviceInfoViewModel.paramList.find {
                AddressByteConverter.stringToByteArray(it.paramAddress!!).contentEquals(requestAddress)
            } ?: return

            Log.d(TAG, param.paramName + " Update")

            // The progress bar shown in onResume is hidden at the first accepted response.
            mainActivity.hideProgressBar()

            var response: String? = ""
            val paramDataTypeMap = Constants.deviceInfoDataTypeMap
            // The type map is looked up by the lowercased address, with an English locale so the
            // result does not depend on the device locale. Ids 2, 4 and 9 force this value with
            // !!, so a missing entry throws for them.
            val dataType = paramDataTypeMap[param.paramAddress!!.lowercase(Locale.ENGLISH)]

            // One-shot parameters: the periodic task is cancelled after the first answer
            if (param.paramId == 5 || param.paramId == 0 || param.paramId == 3 || param.paramId == 1 || param.paramId == 2) {
                if(param.paramId == 2) {
                    response = ResponseByteConverter.numericByteConverter(data, param.paramDecimal, dataType!!)
                }
                else {
                    response = ResponseByteConverter.labelModelByteConverter(data)
                }

                // The snapshot must be taken before setValue, so the adapter receives the prior
                // values alongside the changed list.
                val oldParamList = deviceInfoViewModel.paramList.map { it.copy() }
                Log.d(TAG, "Updating ${param.paramName} with $response on UI")
                param.setValue = "$response ${param.paramUnit}"

                deviceInfoAdapter.updateValue(oldParamList, deviceInfoViewModel.paramList)

                if (mRunningTasks.keys.contains(param.paramName)) {
                    mRunningTasks[param.paramName]!!.cancel(true)
                    mRunningTasks.remove(param.paramName)
                }

                return
            }

            // Periodic parameters keep polling. Id 4 gets a fixed " A" suffix, 6 and 7 use time
            // converters, 9 is a number without a unit, and every other id is read as a long
            // followed by its unit.
            response = when(param.paramId) {
                4   -> ResponseByteConverter.numericByteConverter(data, param.paramDecimal, dataType!!) + " A"
                6   -> ResponseByteConverter.faultTimeByteConverter(data)
                7   -> ResponseByteConverter.runningTimeConverter(data)
                9   -> ResponseByteConverter.numericByteConverter(data, param.paramDecimal, dataType!!)
                else -> ResponseByteConverter.longByteConverter(data, param.paramDecimal) + " " + param.paramUnit
            }

            val oldParamList = deviceInfoViewModel.paramList.map { it.copy() }
            Log.d(TAG, "Updating ${param.paramName} with $response on UI")
            param.setValue = response

            deviceInfoAdapter.updateValue(oldParamList, deviceInfoViewModel.paramList)
        }
    }

    /**
     * Only the first two bytes of request and of size are sent, in a read with function type 0x03.
     * A tick that fires after mResume has dropped sends nothing. If the fragment is detached when
     * it sends, activity!! throws.
     */
    inner class DeviceInfoTask(private val request: ByteArray, private val size: ByteArray) : Runnable {
        override fun run() {
            if (mResume) {
                Log.d(TAG, "Sending Task : ${request[0]} ${request[1]}")
                val reqRead = BLERequestBuilder()
                    .functionType(0x03)
                    .address(byteArrayOf(request[0], request[1]))
                    .dataSize(byteArrayOf(size[0], size[1]))
                    .build()
                reqRead.read((activity!!.applicationContext as MainApplication).BLEService, TAG)
            }
        }
    }
}
