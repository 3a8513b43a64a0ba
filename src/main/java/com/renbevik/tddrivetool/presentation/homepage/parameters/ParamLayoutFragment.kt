/*
 * Loads and live-updates the parameter list of one group over BLE. On connect, onResume builds an
 * executor, sets updateState to "ParameterDesc" and calls requestParameters, which reads one
 * description at groupId/paramIterator. Each response passed to updateData is stored and triggers
 * the next request until the count is reached. loadParameters then binds the list and switches to
 * "ParamUpdate", and requestData schedules a periodic value read per parameter whose responses
 * update rows. The mResume flag gates both sending and response handling; disconnect or pause
 * cancels the tasks.
 */
package com.renbevik.tddrivetool.presentation.homepage.parameters

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renbevik.businesslayer.Builder.BLERequestBuilder
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.adapters.ParamLayoutAdapter
import com.renbevik.tddrivetool.database.entity.GroupTB
import com.renbevik.tddrivetool.database.entity.ParamTB
import com.renbevik.tddrivetool.interfaces.SelectedParamListener
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import com.renbevik.tddrivetool.presentation.homepage.read
import com.renbevik.tddrivetool.utils.converters.AddressByteConverter
import com.renbevik.tddrivetool.utils.converters.ResponseByteConverter

import java.util.Arrays
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

//Fragment to request and show all the parameters for a group
class ParamLayoutFragment : Fragment(), SelectedParamListener {
    /**
     * Used both for logging and as the tag passed to read and clearRequestQueue.
     */
    private val TAG = ParamLayoutFragment::class.java.simpleName

    lateinit var mainActivity: HomePageActivity
    private lateinit var paramAdapter: ParamLayoutAdapter
    private lateinit var paramLayoutViewModel: ParamLayoutViewModel
    /**
     * Index of the description currently requested; it forms the low address byte and the first
     * ParamTB field.
     */
    var paramIterator = 0
    /**
     * Recreated on every reconnect; the previous instance is shut down first.
     */
    private lateinit var parameterTaskExecutor: ScheduledThreadPoolExecutor
    /**
     * Either "ParameterDesc" while descriptions are fetched one by one or "ParamUpdate" while
     * values are polled; it picks the branch in updateData.
     */
    private lateinit var updateState: String
    /**
     * Keeps repeated disconnected emissions from stacking several reconnect dialogs; reset by
     * either dialog button.
     */
    var isDialogVisible = false
    /**
     * True only while resumed and connected; ParameterLayoutTask sends nothing and updateData
     * ignores responses while false.
     */
    var mResume = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        paramLayoutViewModel = ViewModelProvider(this).get(ParamLayoutViewModel::class.java)
        // Arguments must hold a serializable GroupTB under "selGroup" and an int under
        // "paramCount"; without arguments requireArguments throws.
        paramLayoutViewModel.selectedGroup = requireArguments().getSerializable("selGroup") as GroupTB
        paramLayoutViewModel.setParamCount(requireArguments().getInt("paramCount"))
        // The host activity must be a HomePageActivity or this cast throws.
        mainActivity = activity as HomePageActivity

        val actionBar = mainActivity.supportActionBar
        if (actionBar != null) {
            // For example groupShowId "P1" and groupName "Motor" give the title "P1 Motor".
            actionBar.title =
                "${paramLayoutViewModel.selectedGroup.groupShowId} ${paramLayoutViewModel.selectedGroup.groupName}"
        }
        return inflater.inflate(R.layout.fragment_param_layout, container, false)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume() -> mResume = TRUE")
        // Registered on each resume and removed in onPause, so only one observer is active at a
        // time.
        mConnectState.observe(viewLifecycleOwner, Observer {
            if (it != true) {
                // A false or null state counts as disconnected and stops response handling at
                // once.
                this.mResume = false
                // With HomePageActivity.toDisconnect set, the screen goes straight to the monitor
                // without prompting; otherwise the user is asked to reconnect.
                if (HomePageActivity.toDisconnect) {
                    if (isResumed) findNavController().navigate(R.id.from_paramlayout_to_monitor)
                } else {
                    //Navigation to BluetoothFragment
                    //Scan and Connect, Continue to Parameter when resume
                    if (isResumed && !isDialogVisible) {
                        // Set before the dialog shows so later emissions skip this block.
                        isDialogVisible = true
                        val builder = AlertDialog.Builder(
                            requireContext(),
                            R.style.CustomDialogTheme
                        )
                        val dialog = builder.create()
                        dialog.setTitle("Bluetooth Required")
                        dialog.setMessage("Please connect to a Drive for Parameters")
                        dialog.setCanceledOnTouchOutside(false)
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { _, _ ->
                            isDialogVisible = false
                            dialog.dismiss()
                            // OK checks permissions, starts the BLE service and opens the
                            // bluetooth screen.
                            mainActivity.checkPermissions()
                            (requireActivity().applicationContext as MainApplication).startBLEDeviceService()
                            findNavController().navigate(R.id.from_paramlayout_to_bluetooth)
                        }
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL") { _, _ ->
                            isDialogVisible = false
                            dialog.dismiss()
                            findNavController().navigate(R.id.from_paramlayout_to_monitor)
                        }
                        // With both cancel options off, only the two buttons close the dialog.
                        dialog.setCancelable(false)
                        dialog.show()
                    }
                }
                // Any periodic reads still scheduled are cancelled on disconnect.
                if (paramLayoutViewModel.getRunningTaskList().isNotEmpty()) {
                    cancelAllRequest()
                }
            } else {
                if (isResumed) {
                    if (it == true) {
                        mResume = true
                        // Shutting down the old executor keeps tasks from a previous connection
                        // from polling alongside the new ones.
                        if (::parameterTaskExecutor.isInitialized) parameterTaskExecutor.shutdownNow()
                        parameterTaskExecutor = ScheduledThreadPoolExecutor(
                            Runtime.getRuntime().availableProcessors()
                        )
                        // remove task immediately if task is cancel
                        parameterTaskExecutor.removeOnCancelPolicy = true
                        // periodic tasks do not keep running after shutdown
                        parameterTaskExecutor.continueExistingPeriodicTasksAfterShutdownPolicy =
                            false
                        // delayed tasks are not executed after shutdown
                        parameterTaskExecutor.executeExistingDelayedTasksAfterShutdownPolicy =
                            false
                        // Set false while loading; loadParameters sets it back to true.
                        mainActivity.setHomeResume(false)
                        mainActivity.showProgressBar("Getting parameters", null)
                        // Every reconnect restarts the description sequence from index 0.
                        paramIterator = 0
                        updateState = "ParameterDesc"
                        // Launched from Main, but requestParameters moves its work onto
                        // Dispatchers.Default.
                        CoroutineScope(Dispatchers.Main).launch {
                            requestParameters()
                        }
                    }
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause() -> mResume = FALSE")
        // Cleared first so in-flight tasks stop sending and late responses are dropped before the
        // list is cleared.
        this.mResume = false
        mConnectState.removeObservers(viewLifecycleOwner)
        // The list is rebuilt from scratch on the next connected resume.
        paramLayoutViewModel.clearParamList()
        if (paramLayoutViewModel.getRunningTaskList().isNotEmpty()) {
            cancelAllRequest()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<RecyclerView>(R.id.param_recyclerView).let {
            it.adapter = null
        }
        // shutdownNow drops queued tasks and interrupts running ones.
        if (::parameterTaskExecutor.isInitialized) parameterTaskExecutor.shutdownNow()
    }

    //Requesting for parameters
    suspend fun requestParameters() {
        withContext(Dispatchers.Default) {
            // Group id and paramIterator are each written as lowercase hex padded to two digits,
            // e.g. groupId 3 and paramIterator 10 give "030a"; values above 255 give more than two
            // digits.
            val strMsgAdd = ("${
                String.format("%2s", Integer.toHexString(paramLayoutViewModel.selectedGroup.groupId)).replace(" ", "0")
            }${
                String.format("%2s", Integer.toHexString(paramIterator)).replace(" ", "0")
            }")

            val reqAdd: ByteArray = AddressByteConverter.stringToByteArray(strMsgAdd)
            // A description read asks for size 0x000F, against 0x0001 for a value read.
            val reqSize = byteArrayOf(0x00.toByte(), 0x0F.toByte())
            // Run directly on the current thread as a one-shot request rather than through the
            // executor.
            ParameterLayoutTask(
                request = reqAdd,
                size = reqSize
            ).run()
        }
    }

    //Loading into the adapter
    private fun loadParameters() {
        // Reached when all descriptions arrived or a description response came back empty.
        mainActivity.setHomeResume(true)
        val list: ArrayList<ParamTB> = paramLayoutViewModel.getParamList()
        paramAdapter = ParamLayoutAdapter(list, this)
        requireView().findViewById<RecyclerView>(R.id.param_recyclerView).let {
            it.adapter = paramAdapter
            it.layoutManager = LinearLayoutManager(context)
            it.setHasFixedSize(true)
        }
        mainActivity.hideProgressBar()
        // Switched before requestData so the poll responses reach the "ParamUpdate" branch.
        updateState = "ParamUpdate"
        requestData()
    }

    //Requesting All data in recyclerview
    fun requestData() {
        if (this.mResume) {
            for (param: ParamTB in paramLayoutViewModel.getParamList()) {
                // Unlike requestParameters this string has a "0x" prefix, e.g. "0x030a"; it is
                // stored in param.address so responses can be matched back to their row.
                val strMsgAdd = "0x${
                    String.format("%2s", Integer.toHexString(paramLayoutViewModel.selectedGroup.groupId)).replace(" ", "0")
                }${
                    String.format("%2s", Integer.toHexString(param.paramId)).replace(" ", "0")
                }"
                param.address = strMsgAdd
                val reqAdd: ByteArray = AddressByteConverter.stringToByteArray(strMsgAdd)
                val reqSize = byteArrayOf(0x00.toByte(), 0x01.toByte())
                // One task per parameter, first run immediately and then every 600 ms; the future
                // is kept under the parameter name so cancelAllTask can stop it.
                val runTask: ScheduledFuture<*> =
                    parameterTaskExecutor.scheduleAtFixedRate(
                        ParameterLayoutTask(
                            request = reqAdd,
                            size = reqSize
                        ), 0, 600, TimeUnit.MILLISECONDS
                    )
                paramLayoutViewModel.setRunningTask(param.name, runTask)
            }
        }
    }

    //Parameter List update for parameter update
    fun updateData(data: ByteArray, requestAddress: ByteArray) {
        if (this.mResume) {
            when (updateState) {
                "ParameterDesc" -> run {
                    // An empty response ends description loading early: the rows collected so far
                    // are shown with a toast.
                    if (data.isNotEmpty()) {
                        val parameter = ResponseByteConverter.parameterDetailConverter(
                            data,
                            paramLayoutViewModel.selectedGroup.groupId,
                            paramIterator
                        )
                        // Parsed fields fill the ParamTB slots; the remaining text fields are left
                        // blank.
                        paramLayoutViewModel.addParamList(
                            ParamTB(
                                paramIterator,
                                parameter.paramNo,
                                parameter.paramName,
                                "",
                                parameter.decimalPoint.toString(),
                                "",
                                parameter.paramUnit,
                                "",
                                parameter.attribute.toString(),
                                "",
                                parameter.paramMinVal,
                                parameter.paramMaxVal,
                                parameter.paramDefVal,
                                "",
                                parameter.paramValue
                            )
                        )
                        // The check comes before the increment, so with a count of 3 indices 0
                        // through 3 are requested before loading.
                        if (paramIterator < paramLayoutViewModel.getParamCount()) {
                            paramIterator++
                            CoroutineScope(Dispatchers.Main).launch {
                                requestParameters()
                            }
                        } else {
                            loadParameters()
                        }
                    } else {
                        loadParameters()
                        Toast.makeText(
                            activity,
                            "Unable to retrieve all parameters",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                "ParamUpdate" -> {
                    if (data.isNotEmpty()) {
                        try {
                            // Matches the response address against each row's stored address;
                            // first throws when no row matches, which the catch below logs.
                            val paramToFind = paramLayoutViewModel.getParamList().first {
                                Arrays.equals(
                                    requestAddress,
                                    AddressByteConverter.stringToByteArray(it.address)
                                )
                            }
                            val paramIndex = paramLayoutViewModel.getParamList().indexOf(paramToFind)
                            // Bit 7 of cmdAttr selects signed decoding, e.g. 0x85 gives 1 and
                            // "INT", 0x05 gives 0 and "UINT".
                            val attribute =
                                (paramToFind.cmdAttr.toInt() and 0x80) shr 7
                            val cmdAttr = if (attribute == 1) "INT" else "UINT"
                            val byteVal = ResponseByteConverter.numericByteConverter(
                                data,
                                paramToFind.size.toByte(),
                                cmdAttr
                            )
                            paramToFind.addressValue = byteVal.toDouble()
                            val bundle = Bundle()
                            bundle.putString("newValue", byteVal)
                            bundle.putString("unit", paramToFind.unitName)
                            // The bundle is a change payload, so the adapter can update only the
                            // value and unit of that row.
                            paramAdapter.notifyItemChanged(paramIndex, bundle)
                        } catch (ex: Exception) {
                            Log.d(TAG, "onParameterUpdate: ${ex.message}")
                        }
                    }
                }
            }
        }
    }

    //Stopping all running tasks
    fun cancelAllRequest() {
        Log.d(TAG, "Stopping Tasks")
        // Cancels the stored futures, then purge and clear empty the executor queue, then the
        // activity's request queue for this TAG is cleared.
        paramLayoutViewModel.cancelAllTask()
        parameterTaskExecutor.purge()
        parameterTaskExecutor.queue.clear()
        Log.d(TAG, "Clearing Executor Queue")
        mainActivity.clearRequestQueue(TAG)
    }

    //Selection of parameter to update
    override fun onParamSelection(selectedParam: ParamTB) {
        // Bit 3 (value 8) of cmdAttr marks read-only: 0x08 shows the toast, while 0x80 opens the
        // detail screen.
        if ((selectedParam.cmdAttr.toInt() and 8) == 0) {
            val bundle = Bundle()
            bundle.putSerializable("selParam", selectedParam)
            findNavController().navigate(
                R.id.action_paramLayoutFragment_to_paramDetailFragment,
                bundle
            )
        } else {
            Toast.makeText(
                activity,
                "Read-only parameter",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    //Parameter Layout Task
    inner class ParameterLayoutTask(private val request: ByteArray, private val size: ByteArray) : Runnable {
        /**
         * Builds a function type 0x03 read from the first two request bytes and two size bytes;
         * activity is asserted non-null, so the fragment must be attached when a task runs.
         */
        override fun run() {
            if (mResume) {
                Log.d(TAG, "Sending Task : ${request[0]} ${request[1]}")
                val paramBLERequest = BLERequestBuilder()
                    .functionType(0x03)
                    .address(byteArrayOf(request[0], request[1]))
                    .dataSize(byteArrayOf(size[0], size[1]))
                    .build()
                paramBLERequest.read(
                    (activity!!.applicationContext as MainApplication).BLEService,
                    TAG
                )
            }
        }
    }
}
