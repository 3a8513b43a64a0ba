/*
 * Shows drive events in a three-group expandable list: the active event, total fault counters and
 * log records. A refresh can come from the button, from a connection change seen in onResume, or
 * from clearFunction. Each refresh empties the view model lists and, while connected, sends BLE
 * reads for 0x2100, the fault counter addresses and the log addresses. Replies passed to
 * updateLogData fill the view model. The reply for 0x9045 ends the cycle and rebuilds the list.
 * The static HomePageActivity.isBackgroundTaskOngoing flag is shared state: the tasks send nothing
 * and updateLogData ignores replies while it is false.
 */
package com.renbevik.tddrivetool.presentation.homepage.events

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.renbevik.businesslayer.Builder.BLERequestBuilder
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.adapters.EventFirstLevelAdapter
import com.renbevik.tddrivetool.models.EventsModel
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import com.renbevik.tddrivetool.presentation.homepage.read
import com.renbevik.tddrivetool.utils.converters.AddressByteConverter
import java.util.ArrayList
import java.util.Arrays
import java.util.LinkedHashMap

class EventsFragment : Fragment() {

    private val TAG = EventsFragment::class.java.simpleName

    private lateinit var eventsViewModel: EventsViewModel
    private lateinit var root : View
    lateinit var mainActivity: HomePageActivity
    /**
     * Comes from the "actionName" argument, or "default" if there is none; "Detail" makes
     * setAdapter expand the first group. A manual refresh sets it to "", so later list rebuilds
     * leave that group collapsed.
     */
    private var selectedAction: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_events, container, false)

        mainActivity = activity as HomePageActivity
        eventsViewModel = ViewModelProvider(this).get(EventsViewModel::class.java)

        val refreshData = root.findViewById<Button>(R.id.refreshButton)
        refreshData.setOnClickListener {
            // The !! throws if the connection LiveData has never been given a value.
            if(mConnectState.value!!){
                mainActivity.showProgressBar("Updating Events", null)
                selectedAction= ""
                // The flag must be set before refreshData, because EventTask.run sends nothing
                // while it is false.
                HomePageActivity.isBackgroundTaskOngoing = true
                refreshData()
            } else {
                Toast.makeText(context, "Connect to drive for Events", Toast.LENGTH_SHORT).show()
            }
        }

        selectedAction = arguments?.getString("actionName") ?: "default"
        return root
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume() -> mResume = TRUE")
        // Drops the observer added by an earlier resume, so each state change triggers only one
        // refresh.
        mConnectState.removeObservers(viewLifecycleOwner)
        mConnectState.observe(viewLifecycleOwner, { it ->
            if (it == false && isResumed) {
                HomePageActivity.activeFault = null
                refreshData()
                setAdapter()
            } else if(isResumed) {
                if(it == true){
                    mainActivity.showProgressBar("Updating Events", null)
                    Log.d(TAG, "Calling requestData() in EventsFragment")
                    HomePageActivity.isBackgroundTaskOngoing = true
                    refreshData()
                }
            }
        })
    }

    private fun refreshData(){
        // Cleared first so replies from this cycle are not mixed with stale records.
        eventsViewModel.removeFaultCounterData()
        eventsViewModel.removeLogData()
        // Requests go out in list order, active fault first, so the reply that ends the cycle is
        // the one for 0x9045.
        if(mConnectState.value!!){
            //Queue Active Fault Data

            addRequest("0x2100",1)
            //Queue Fault Counter Request
            eventsViewModel.faultCounterRequestList.forEach {
                // The count is converted to Int; only the value 1 selects a one-unit read size in
                // addRequest.
                addRequest(it.first, it.second.toInt())
            }
            //Queue Log Request
            eventsViewModel.logRequestDataList.forEach {
                addRequest(it.address, it.length.toInt())
            }
        }
    }

    fun clearFunction(){
        if(mConnectState.value!!){
            HomePageActivity.isBackgroundTaskOngoing = true

            //Send Log Data Clear request to the drive
            val size = byteArrayOf(0x00, 0x01)
            // Requests a size of 0x0001 at 0x903F as a write-type request; see ClearLogsTask.
            val request = AddressByteConverter.stringToByteArray("0x903F")
            ClearLogsTask(request, size).run()

            mainActivity.showProgressBar("Clearing the LogRecords", null)
            // The reads are queued 100 ms after the clear request is sent. Handler() binds to the
            // calling thread's looper.
            Handler().postDelayed({
                refreshData()
            }, 100L)

        } else {
            Toast.makeText(context, "Connect to drive for Events", Toast.LENGTH_SHORT).show()
        }
    }

    private fun addRequest(address: String, length: Int){
        // Entries with address "0x0000" are skipped and send no request.
        if (address != "0x0000") {
            // A length of 1 gives size bytes 00 01. Any other length, such as 2 or 4, gives 00 02.
            val size = if(length == 1) byteArrayOf(0x00, 0x01) else byteArrayOf(0x00, 0x02)
            val request = AddressByteConverter.stringToByteArray(address)
            EventTask(request, size).run()
        }
    }

    /**
     * Replies that arrive while no refresh is in progress are dropped.
     */
    fun updateLogData(data: ByteArray, requestAddress: ByteArray){
        if(HomePageActivity.isBackgroundTaskOngoing){
            eventsViewModel.updateData(data, requestAddress)
            // The last log address marks the end of the queued requests
            if(Arrays.equals(AddressByteConverter.stringToByteArray("0x9045"),requestAddress)){
                HomePageActivity.isBackgroundTaskOngoing = false
                setAdapter()
                mainActivity.hideProgressBar()
            }
        }
    }

    /**
     * Builds three lists kept index-aligned: group titles, row texts per group, and maps from row
     * text to model. Index 0 is active events, 1 is fault counters and 2 is the log.
     */
    private fun setAdapter(){
        val expandableListView = root.findViewById<ExpandableListView>(R.id.expandible_listview)
        val parentList = arrayListOf("Active Events", "Total Faults Counter", "Event log")
        val faultCounterData : ArrayList<EventsModel> = eventsViewModel.faultCounterData
        val logData : ArrayList<EventsModel> = eventsViewModel.logData

        val activeEventsList: ArrayList<String> = ArrayList()
        val totalFaultCounterEventsList: ArrayList<String> = ArrayList()
        val logEventsList: ArrayList<String> = ArrayList()

        val childList : ArrayList<ArrayList<String>> = ArrayList()

        val eventDetailsList: MutableList<Map<String, EventsModel>> = ArrayList()

        var eventDetailsActiveEventList : MutableMap<String, EventsModel> = LinkedHashMap()
        var eventDetailsFaultCounterEventList : MutableMap<String, EventsModel> = LinkedHashMap()
        var eventDetailsLogEventList : MutableMap<String, EventsModel> = LinkedHashMap()

        // The active fault is read from static state on HomePageActivity, not from the view model.
        if(HomePageActivity.activeFault != null ){
            val data = HomePageActivity.activeFault
            activeEventsList.add(data!!.descrName)
            eventDetailsActiveEventList[data.descrName] = data
        } else {
            activeEventsList.add("No Data")
        }

        if(faultCounterData.isNotEmpty()){
            for (data in faultCounterData){
                totalFaultCounterEventsList.add(data.descrName)
                // If two counters share a descrName, the list shows both rows but the
                // LinkedHashMap keeps only the later model.
                eventDetailsFaultCounterEventList[data.descrName] = data
            }
        } else {
            totalFaultCounterEventsList.add("No Data")
        }

        if(logData.isNotEmpty()){
            for(data in logData){
                // Log rows are keyed by id, not by descrName as in the other groups.
                logEventsList.add(data.id)
                eventDetailsLogEventList[data.id] = data
            }
        } else {
            logEventsList.add("No Data")
        }

        childList.add(activeEventsList)
        childList.add(totalFaultCounterEventsList)
        childList.add(logEventsList)

        eventDetailsList.add(eventDetailsActiveEventList)
        eventDetailsList.add(eventDetailsFaultCounterEventList)
        eventDetailsList.add(eventDetailsLogEventList)

        val adapter = EventFirstLevelAdapter(requireContext(),
            this@EventsFragment, parentList, childList, eventDetailsList, selectedAction)
        expandableListView.setAdapter(adapter)

        if(selectedAction == "Detail"){
            expandableListView.expandGroup(0)
        }

    }

    /**
     * Sends a function-type-3 read built from the first two address bytes and both size bytes,
     * through the application's BLE service.
     */
    inner class EventTask(private val request : ByteArray, private val size : ByteArray) : Runnable {
        override fun run() {
            if (HomePageActivity.isBackgroundTaskOngoing) {
                Log.d(TAG, "Sending Task : ${request[0].toInt()} ${request[1].toInt()}")
                // activity!! throws if the fragment has been detached when the task runs.
                BLERequestBuilder().functionType(3).address(byteArrayOf(request[0], request[1])).dataSize(byteArrayOf(size[0], size[1])).build().read((activity!!.applicationContext as MainApplication).BLEService, TAG)
            }
        }
    }

    /**
     * Same as EventTask but uses function type 6, which clearFunction uses for the log clear
     * request.
     */
    inner class ClearLogsTask(private val request : ByteArray, private val size : ByteArray) : Runnable {
        override fun run() {
            if (HomePageActivity.isBackgroundTaskOngoing) {
                Log.d(TAG, "Sending Task : ${request[0].toInt()} ${request[1].toInt()}")
                BLERequestBuilder().functionType(6).address(byteArrayOf(request[0], request[1])).dataSize(byteArrayOf(size[0], size[1])).build().read((activity!!.applicationContext as MainApplication).BLEService, TAG)
            }
        }
    }
}
