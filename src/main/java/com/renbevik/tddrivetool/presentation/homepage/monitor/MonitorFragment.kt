package com.renbevik.tddrivetool.presentation.homepage.monitor

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.renbevik.businesslayer.Builder.BLERequestBuilder
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.adapters.MonitorAdapter
import com.renbevik.tddrivetool.interfaces.ListChangedListener
import com.renbevik.tddrivetool.interfaces.OnStartDragListener
import com.renbevik.tddrivetool.models.Parameter
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import com.renbevik.tddrivetool.presentation.homepage.read
import com.renbevik.tddrivetool.utils.CustomGridLayoutManager
import com.renbevik.tddrivetool.utils.SimpleItemTouchHelperCallback
import com.renbevik.tddrivetool.utils.converters.AddressByteConverter
import com.renbevik.tddrivetool.utils.converters.ResponseByteConverter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class MonitorFragment : Fragment(), OnStartDragListener, SimpleItemTouchHelperCallback.OnRecyclerViewItemClickListener,
    ListChangedListener {
    //Variable needed for Fragment things
    private var TAG = MonitorFragment::class.java.simpleName

    //View Model
    private lateinit var monitorViewModel: MonitorViewModel
    private lateinit var dashAdapter: MonitorAdapter
    private lateinit var monitorTaskExecutor: ScheduledThreadPoolExecutor

    //States Observer
    private lateinit var mConnectStateObserver: Observer<Boolean?>

    //The layout
    private var root: View? = null

    //RecyclerView Drag & Drop Observer
    private lateinit var mItemTouchHelper: ItemTouchHelper
    private lateinit var recyclerObserver: RecyclerView.OnItemTouchListener

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        //For the latest modification of View, overriding by the ViewModel
        monitorViewModel =
            ViewModelProvider(this)[MonitorViewModel::class.java]

        //Inflate the layout
        root = inflater.inflate(R.layout.fragment_monitor, container, false)

        //Check for empty parameter fab_list, if yes then show no parameters text
        if (monitorViewModel.getParamList().isEmpty()) {
            // The placeholder text shows only while the card list is empty. onParamListChanged
            // keeps it in sync afterwards.
            root!!.findViewById<TextView>(R.id.no_parameter).visibility = View.VISIBLE
        } else {
            root!!.findViewById<TextView>(R.id.no_parameter).visibility = View.GONE
        }

        //Define the custom layout manager to grid layout with span 2 (2 columns) and when scroll
        //is enabled (2 children per row adjust properly based on the spancount SpanSizeLookup in Adapter
        val spanCount = 2
        // Scrolling is toggled through this manager's isScrollEnabled while a card overlay is
        // open.
        val manager = CustomGridLayoutManager(context, spanCount)

        //Set the layout manager to RecyclerView
        root!!.findViewById<RecyclerView>(R.id.dash_recycler).layoutManager = manager

        //Initialize the adapter
        dashAdapter = MonitorAdapter(monitorViewModel, this, this, this)

        //Span lookup for the grid, view type 3 takes the whole row
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                when (dashAdapter.getItemViewType(position)) {
                    // View type 3 fills both columns of the two-column grid. Every other type
                    // takes one column.
                    3 -> return 2
                    else -> return 1
                }
            }
        }

        //Set adapter to RecyclerView
        root!!.findViewById<RecyclerView>(R.id.dash_recycler).adapter = dashAdapter
        root!!.findViewById<RecyclerView>(R.id.dash_recycler).setHasFixedSize(true)

        //Floating Action Button onClick for Adding Parameters
        root!!.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View) {
                fabClick()
            }
        })

        //Reset Parameter onClick event
        root!!.findViewById<Button>(R.id.resetButton).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View) {
                resetParameters()
            }
        })

        //Keep track of the previous fragment
        HomePageActivity.previousScreen = TAG

        //Return the view
        return root
    }

    override fun onResume() {
        super.onResume()

        Log.d(TAG, "onResume() -> mResume = TRUE")

        //Create on Press and drag
        if (::recyclerObserver.isInitialized) requireView().findViewById<RecyclerView>(R.id.dash_recycler).removeOnItemTouchListener(recyclerObserver)
        if (::mItemTouchHelper.isInitialized) mItemTouchHelper.attachToRecyclerView(null)
        recyclerObserver = SimpleItemTouchHelperCallback(dashAdapter, this)
        // The touch listener and ItemTouchHelper are attached on every resume, in place of the
        // previous ones. mItemTouchHelper exists only after the first onResume, so onStartDrag
        // depends on it.
        requireView().findViewById<RecyclerView>(R.id.dash_recycler).addOnItemTouchListener(recyclerObserver)
        mItemTouchHelper = ItemTouchHelper((recyclerObserver as ItemTouchHelper.Callback))
        mItemTouchHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.dash_recycler))

        //Whenever the state is changed
        mConnectStateObserver = Observer<Boolean?>{
            //Reset UI when it is not connected
            if(it == false && isResumed){
                monitorViewModel.mResume = false
                Log.d(TAG, "mConnectState is FALSE in MonitorFragment")
                if(monitorViewModel.runningTasks.isNotEmpty()){
                    cancelAllRequest()
                }
                // The copy is taken before every card is set to "..." so the adapter can compare
                // old against new values.
                val beforeReset = monitorViewModel.getParamList().map { it.copy() }
                monitorViewModel.getParamList().forEach{
                    it.setValue = "..."
                }
                dashAdapter.updateCardValue(beforeReset, monitorViewModel.getParamList())
            }else if(isResumed){
                //If the state is connected
                if(it == true){
                    Log.d(TAG, "mConnectState is TRUE in Monitor")
                    Log.d(TAG, "Calling requestData() in MonitorFragment")
                    monitorViewModel.mResume = true
                    //Create an Executor that runs the number of processors available as multiple parallel threads
                    if (::monitorTaskExecutor.isInitialized) {
                        monitorTaskExecutor.shutdownNow()
                    }
                    monitorTaskExecutor = ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors())
                    monitorTaskExecutor.apply {
                        removeOnCancelPolicy = true
                        // These two policies make shutdown() drop delayed and periodic tasks that
                        // have not run yet. They have no effect on shutdownNow().
                        continueExistingPeriodicTasksAfterShutdownPolicy = false
                        executeExistingDelayedTasksAfterShutdownPolicy = false
                    }
                    //Get the selected device by checking the drive label
                    val parentActivity = activity as HomePageActivity
                    // Values are requested only when the drive label is "TDU". For any other label
                    // the executor is created but nothing is scheduled.
                    when(parentActivity.getDriveLabel()){
                        "TDU" -> {
                            //Request the parameter values when it is a TDU
                            requestData()
                        }
                    }
                }
            }
        }
        // Because the observer is bound to viewLifecycleOwner, LiveData delivers the current value
        // as soon as the view is started. That lets an already connected state start the requests
        // without waiting for a change.
        mConnectState.observe(viewLifecycleOwner, mConnectStateObserver)
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        mItemTouchHelper.startDrag(viewHolder)
    }

    //OnPause occurs when the application is not fully occupying the screen
    //It can occur for ever even when the popups occur so layout is still visible
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause() -> mResume = FALSE")
        // Clearing the resume flag first makes any task run or response already on its way a
        // no-op, even before the futures are cancelled.
        monitorViewModel.mResume = false
        if(monitorViewModel.runningTasks.isNotEmpty()) {
            cancelAllRequest()
        }
        mConnectState.removeObserver(mConnectStateObserver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        //Remove onPress and Drag
        requireView().findViewById<RecyclerView>(R.id.dash_recycler).removeOnItemTouchListener(recyclerObserver)

        //Remove observer and shutdown the executor
        mConnectState.removeObserver(mConnectStateObserver)
        // The executor exists only after a connected emission.
        if(::monitorTaskExecutor.isInitialized) {
            monitorTaskExecutor.shutdownNow()
        }
    }

    private fun fabClick(){
        //Enable Scrolling
        (root!!.findViewById<RecyclerView>(R.id.dash_recycler).layoutManager as CustomGridLayoutManager).isScrollEnabled = true
        //Dismiss all longpress
        if(monitorViewModel.longPressedCard!=null){
            val prevCard = monitorViewModel.longPressedCard!!
            prevCard.findViewById<RelativeLayout>(R.id.overlayCard).visibility = View.GONE
            monitorViewModel!!.longPressedCard = null
        }
        //This array contains the parameters to be added
        //Get all default parameters
        val DEFAULT_MONITOR = monitorViewModel.getDefaultMonitorCards()
        //Convert it to names only
        val checked = ArrayList<Parameter>()
        val allParameter = ArrayList<String>()
        for(param in DEFAULT_MONITOR){
            allParameter.add(param.paramName)
        }
        val dispParameter =  ArrayList<String>()
        for(param in monitorViewModel.getParamList()){
            dispParameter.add(param.paramName)
        }
        //Filter out parameters that are already displayed
        allParameter.removeAll(dispParameter)
        //If there are no more additional parameter that can be shown
        //do not prompt the user with parameters to add
        if(allParameter.isEmpty()){
            Toast.makeText(context, resources.getString(R.string.all_parameters), Toast.LENGTH_LONG).show()
        }else{
            //List all the parameters that can be viewed
            val array: Array<CharSequence?> = arrayOfNulls(allParameter.size)
            for (j in allParameter.indices) {
                array[j] = allParameter[j]
            }
            //Create a dialog builder when there are items to select
            val builder = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme)
            builder.setTitle(resources.getString(R.string.add_dialog))

            //Prompt user for the item(s) to add
            builder.setMultiChoiceItems(
                array,
                null
            ) { _, which, isChecked ->
                //Keep track of the selected parameters
                val selected = DEFAULT_MONITOR.single { it.paramName == allParameter[which] }
                if (isChecked) {
                    checked.add(selected)
                } else {
                    // The dialog starts with nothing checked, so this list always mirrors the
                    // current ticks.
                    checked.remove(selected)
                }
            }
            builder.setPositiveButton(resources.getString(R.string.ok)) { dialogInterface, _ ->
                dialogInterface.dismiss()
                // Pressing OK with nothing ticked changes nothing.
                if (checked.isNotEmpty()) {
                    //Scroll recycler view to the end after adding list of items
                    requireView().findViewById<RecyclerView>(R.id.dash_recycler).layoutManager!!.scrollToPosition(
                        dashAdapter.itemCount - 1
                    )
                    // Only the two label cards (ids 0 and 1) get their own request when added, and
                    // only while connected. Other added cards rely on requests that are already
                    // running.
                    val VLoopData = checked.firstOrNull{it.paramId == 0}
                    val ILoopData = checked.firstOrNull{it.paramId == 1}
                    // mConnectState must hold a value, or !! throws.
                    if(mConnectState.value!!) {
                        //Only send it when connected
                        if (VLoopData != null) {
                            addRequest(VLoopData)
                        }
                        if (ILoopData != null) {
                            addRequest(ILoopData)
                        }
                    }
                    //Add the parameter to the UI
                    dashAdapter.onAddParameters(checked)
                    //Give toast to tell the user that it has been added
                    Toast.makeText(context, resources.getString(R.string.added), Toast.LENGTH_LONG).show()
                }
            }
            builder.create()
            builder.show()
        }
    }

    /**
     * At most one card shows its overlay at a time; the previous one is hidden first. Scrolling
     * stays disabled while an overlay is shown, and each of delete, replace and cancel turns it
     * back on.
     */
    override fun onItemLongPress(childView: View, position: Int) {
        //Disable Scrolling
        (root!!.findViewById<RecyclerView>(R.id.dash_recycler).layoutManager as CustomGridLayoutManager).isScrollEnabled = false
        //Remove overlay from previous card if any
        if(monitorViewModel.longPressedCard != null) {
            val prevCard = monitorViewModel.longPressedCard!!
            prevCard.findViewById<RelativeLayout>(R.id.overlayCard).visibility = View.GONE
        }
        //Initialize view inside popup card
        val overlay = childView.findViewById<RelativeLayout>(R.id.overlayCard)
        val buttonDelete = childView.findViewById<Button>(R.id.button_delete)
        val buttonReplace = childView.findViewById<Button>(R.id.button_replace)
        val buttonCancel = childView.findViewById<ImageButton>(R.id.button_cancel)
        //Set overlay visibility
        overlay.visibility = View.VISIBLE
        //Set current long pressed card
        monitorViewModel.longPressedCard = childView
        //Get all default parameters
        val DEFAULT_MONITOR = monitorViewModel.getDefaultMonitorCards()
        //Convert it to names only
        val allParameter = ArrayList<String>()
        for(param in DEFAULT_MONITOR){
            allParameter.add(param.paramName)
        }
        val dispParameter =  ArrayList<String>()
        for(param in monitorViewModel.getParamList()){
            dispParameter.add(param.paramName)
        }
        //Filter out parameters that are already displayed
        allParameter.removeAll(dispParameter)
        //If there is additional parameter(s) to replace, allow it
        if(allParameter.isNotEmpty()){
            buttonReplace.visibility = View.VISIBLE
            buttonReplace.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?){
                        //Collect the parameters that are not displayed
                        val checked = ArrayList<Parameter>()
                        //Add all parameters to the list
                        for (str in allParameter){
                            // single throws unless exactly one default card has this name.
                            checked.add(DEFAULT_MONITOR.single{it.paramName == str})
                        }
                        //Reset overlay
                        monitorViewModel.longPressedCard = null
                        overlay.visibility = View.GONE
                        //Enable Scrolling
                        (root!!.findViewById<RecyclerView>(R.id.dash_recycler).layoutManager as CustomGridLayoutManager).isScrollEnabled = true
                        //Replace the card with selected parameter
                        cardReplace(position, checked)
                    }
                }
            )
        }else{
            buttonReplace.visibility = View.GONE
        }
        //User Clicked Delete
        buttonDelete.setOnClickListener(
            object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    //Reset overlay
                    monitorViewModel.longPressedCard = null
                    overlay.visibility = View.GONE
                    //Enable Scrolling
                    (root!!.findViewById<RecyclerView>(R.id.dash_recycler).layoutManager as CustomGridLayoutManager).isScrollEnabled = true
                    //Delete the card
                    cardDelete(position)
                }
            }
        )
        //User Cancel the operation
        buttonCancel.setOnClickListener(
            object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    //Reset overlay
                    monitorViewModel.longPressedCard = null
                    //Enable Scrolling
                    (root!!.findViewById<RecyclerView>(R.id.dash_recycler).layoutManager as CustomGridLayoutManager).isScrollEnabled = true
                    overlay.visibility = View.GONE
                }
            }
        )
    }

    /**
     * The name is read before deletion, because the position points at a different card
     * afterwards.
     */
    private fun cardDelete(position: Int) {
        //Get parameter name from current fab_list of parameters
        val paramName = monitorViewModel.getParameter(position).paramName
        //call delete function
        dashAdapter.onDeleteCard(position)
        Toast.makeText(
            context,
            "$paramName removed.",
            Toast.LENGTH_SHORT
        )
            .show()
    }

    private fun cardReplace(position: Int, list: ArrayList<Parameter>) {
        //Create a char Sequence array to index the options and replace the card
        val arr: Array<CharSequence?> = kotlin.arrayOfNulls(list.size)
        for (x in list.indices) {
            arr[x] = list[x].paramName
        }
        //Prompt alert dialog to user to select the parameter to replace
        val builder = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme)
        builder.setTitle(resources.getString(R.string.replace_dialog))
        builder.setItems(
            arr
        ) { dialogInterface, i ->
            //Get selected parameter to replace old parameter with
            val selectedParameter = list[i]
            //Send add request when it is a canopen fab_list
            if ((selectedParameter.paramId == 0 || selectedParameter.paramId == 1) && mConnectState.value!!) {
                addRequest(selectedParameter)
            }
            //Replace card with index position using selectedParameter
            dashAdapter.onReplaceCard(position, selectedParameter)
            Toast.makeText(context, resources.getString(R.string.replaced), Toast.LENGTH_LONG).show()
        }
        builder.create()
        builder.show()
    }

    private fun resetParameters(){
        val dialog = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme).create()
        dialog.setTitle(resources.getString(R.string.reset_parameter))
        dialog.setCancelable(true)
        // The dialog closes with Back but not with a touch outside it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.yes)) { dialogInterface, _ ->
            dialogInterface.dismiss()
            //Enable Scrolling
            (root!!.findViewById<RecyclerView>(R.id.dash_recycler).layoutManager as CustomGridLayoutManager).isScrollEnabled = true
            //Dismiss all longpress
            if(monitorViewModel.longPressedCard!=null){
                val prevCard = monitorViewModel.longPressedCard!!
                prevCard.findViewById<RelativeLayout>(R.id.overlayCard).visibility = View.GONE
                monitorViewModel!!.longPressedCard = null
            }
            //Scroll to the top of the recycler view after refreshing
            requireView().findViewById<RecyclerView>(R.id.dash_recycler).layoutManager!!.scrollToPosition(0)
            //Replace current list with default list
            dashAdapter.onResetParameters(monitorViewModel.getDefaultMonitorCards())
            //Add default parameter requests
            if (mConnectState.value!!) {
                //Get the first and second entry of the new list of parameter, they are in default order
                val newLPList = monitorViewModel.getParamList()
                addRequest(newLPList[0])
                addRequest(newLPList[1])
            }
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.no)) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        dialog.show()
    }

    private fun requestData(){
        Log.d(TAG, "requestData() Called in Monitor Fragment")
        // Only ids 0, 1, 3, 9 and 13 get a task of their own. Other cards receive values only when
        // a response to one of these addresses matches their own address.
        for (parameter in monitorViewModel.getParamList()) {
            when(parameter.paramId) {
                //Monitor Page
                0 -> {
                    addRequest(parameter)
                }
                1 -> {
                    addRequest(parameter)
                }
                3 -> {
                    addRequest(parameter)
                }
                9 -> {
                    addRequest(parameter)
                }
                13 -> {
                    addRequest(parameter)
                }
            }
        }
    }

    /**
     * Looks up every card whose address equals requestAddress and writes the decoded response into
     * it. One response can feed several cards that share an address, each reading its own byte
     * offsets from data. Nothing happens after onPause clears the resume flag, or when data is
     * empty. requestAddress needs at least two bytes for the log line.
     */
    fun updateParameters(data: ByteArray, requestAddress: ByteArray){
        Log.d(TAG, "Data received for: " + requestAddress[0].toInt() + " " +  requestAddress[1].toInt())
        //If mResume is active, update the list of parameters in the latest list
        if(monitorViewModel.mResume && data.isNotEmpty()){
            // Counts the cards updated from this one response, across all branches. Each branch
            // stops the scan once the count reaches the number of cards its group shares an
            // address with: 2 for ids 7 and 8; 5 for ids 9, 11, 12, 14 and 15; 3 for ids 2, 10 and
            // 13; 4 for ids 3, 4, 5 and 6.
            var count = 0
            loop@ for (parameter in  monitorViewModel.getParamList()) {
                // paramAddress must be non-null and convert to the same bytes the task sent, or
                // the card is never updated.
                if(AddressByteConverter.stringToByteArray(parameter.paramAddress!!).contentEquals(requestAddress)) {
                    Log.d(TAG, "Update " + parameter.paramName)
                    //Active Warnings
                    if(parameter.paramId == 7){
                        val intValue = ResponseByteConverter.activeWarningByteConverter(data)
                        //Check any changes in the parameter ListView
                        val beforeUpdate = monitorViewModel.getParamList().map{
                            it.copy()
                        }
                        Log.d(TAG, "Updating " + parameter.paramName + " with " + intValue + " on UI")
                        parameter.setValue = intValue
                        dashAdapter.updateCardValue(beforeUpdate, monitorViewModel.getParamList())
                        count++
                        if(count == 2)
                            break@loop
                    }
                    //Active Fault
                    else if(parameter.paramId == 8){
                        val intValue = ResponseByteConverter.activeFaultByteConverter(data)
                        //Check any changes in the parameter ListView
                        val beforeUpdate = monitorViewModel.getParamList().map{
                            it.copy()
                        }
                        Log.d(TAG, "Updating " + parameter.paramName + " with " + intValue + " on UI")
                        parameter.setValue = intValue
                        dashAdapter.updateCardValue(beforeUpdate, monitorViewModel.getParamList())
                        count++
                        if(count == 2)
                            break@loop
                    }
                    //Label or Model Label
                    else if(parameter.paramId == 0 || parameter.paramId == 1){
                        val strValue = ResponseByteConverter.labelModelByteConverter(data)
                        //Check any changes in the parameter ListView
                        val beforeUpdate = monitorViewModel.getParamList().map{
                            it.copy()
                        }
                        Log.d(TAG, "Updating " + parameter.paramName + " with " + strValue + " on UI")
                        parameter.setValue = strValue
                        dashAdapter.updateCardValue(beforeUpdate, monitorViewModel.getParamList())
                        //Stop sending the address command when we get it all
                        if (monitorViewModel.runningTasks.keys.contains(parameter.paramName)) {
                            cancelRequest(parameter)
                        }
                        break@loop
                    }
                    //DI State
                    else if(parameter.paramId == 14){
                        // Fixed offsets into the response: data must hold at least 11 bytes here.
                        // An id 5 card needs at least 33 bytes, since it reads data[31] and
                        // data[32]. A shorter response throws ArrayIndexOutOfBoundsException.
                        val updateByte = byteArrayOf(data[9], data[10])
                        //Transform the received byte array
                        val stringValue = ResponseByteConverter.canOpenByteConverter(updateByte)
                        val beforeUpdate = monitorViewModel.getParamList().map{
                            it.copy()
                        }
                        Log.d(TAG, "Updating " + parameter.paramName + " with " + stringValue + " on UI")
                        parameter.setValue = stringValue
                        dashAdapter.updateCardValue(beforeUpdate, monitorViewModel.getParamList())
                        count++
                        if(count == 5)
                            break@loop
                    }
                    //DO State
                    else if(parameter.paramId == 15){
                        val updateByte = byteArrayOf(data[11], data[12])
                        //Transform the received byte array
                        val stringValue = ResponseByteConverter.canOpenByteConverter(updateByte)
                        val beforeUpdate = monitorViewModel.getParamList().map{
                            it.copy()
                        }
                        Log.d(TAG, "Updating " + parameter.paramName + " with " + stringValue + " on UI")
                        parameter.setValue = stringValue
                        dashAdapter.updateCardValue(beforeUpdate, monitorViewModel.getParamList())
                        count++
                        if(count == 5)
                            break@loop
                    }
                    //STO signal
                    else if(parameter.paramId == 12){
                        val updateByte = byteArrayOf(data[7], data[8])
                        //Transform the received byte array
                        val stringValue = ResponseByteConverter.stoByteConverter(updateByte)
                        val beforeUpdate = monitorViewModel.getParamList().map{
                            it.copy()
                        }
                        Log.d(TAG, "Updating " + parameter.paramName + " with " + stringValue + " on UI")
                        parameter.setValue = stringValue
                        dashAdapter.updateCardValue(beforeUpdate, monitorViewModel.getParamList())
                        count++
                        if(count == 5)
                            break@loop
                    }
                    //TD latest alarm
                    else if(parameter.paramId == 11){
                        // numericByteConverter is always given five bytes here, with the value in
                        // positions 3 and 4 and zeros in 0 to 2. For example, data[5]=0x01 and
                        // data[6]=0x2C give {0,0,0,0x01,0x2C}, which is 300 before paramDecimal
                        // scaling.
                        var updateByte = ByteArray(5)
                        updateByte[3] = data[5]
                        updateByte[4] = data[6]
                        //Transform the received byte array
                        val stringValue = ResponseByteConverter.numericByteConverter(updateByte, parameter.paramDecimal, "UINT")
                        val beforeUpdate = monitorViewModel.getParamList().map{
                            it.copy()
                        }
                        Log.d(TAG, "Updating " + parameter.paramName + " with " + stringValue + " on UI")
                        parameter.setValue = stringValue
                        dashAdapter.updateCardValue(beforeUpdate, monitorViewModel.getParamList())
                        count++
                        if(count == 5)
                            break@loop
                    }
                    //Node State
                    else if(parameter.paramId == 9){
                        var updateByte = ByteArray(5)
                        updateByte[3] = data[3]
                        updateByte[4] = data[4]
                        //Transform the received byte array
                        val stringValue = ResponseByteConverter.numericByteConverter(updateByte, parameter.paramDecimal, "INT")
                        val beforeUpdate = monitorViewModel.getParamList().map{
                            it.copy()
                        }
                        Log.d(TAG, "Updating " + parameter.paramName + " with " + stringValue + " on UI")
                        parameter.setValue = stringValue
                        dashAdapter.updateCardValue(beforeUpdate, monitorViewModel.getParamList())
                        count++
                        if(count == 5)
                            break@loop
                    }
                    //Digital Status
                    else if(parameter.paramId == 13){
                        //Transform the received byte array in string-bits based on the length
                        val beforeUpdate = monitorViewModel.getParamList().map{
                            it.copy()
                        }
                        val intValue = ResponseByteConverter.digitalStatusByteConverter(data)
                        Log.d(TAG, "Updating " + parameter.paramName + " with " + intValue + " on UI")
                        parameter.setValue = intValue
                        dashAdapter.updateCardValue(beforeUpdate, monitorViewModel.getParamList())
                        count++
                        if(count == 3)
                            break@loop
                    }
                    //Felicity Recorder ID
                    else if(parameter.paramId == 10){
                        var updateByte = ByteArray(5)
                        updateByte[3] = data[5]
                        updateByte[4] = data[6]
                        //Transform the received byte array
                        val stringValue = ResponseByteConverter.numericByteConverter(updateByte, parameter.paramDecimal, "INT")
                        val beforeUpdate = monitorViewModel.getParamList().map{
                            it.copy()
                        }
                        Log.d(TAG, "Updating " + parameter.paramName + " with " + stringValue + " on UI")
                        parameter.setValue = stringValue
                        dashAdapter.updateCardValue(beforeUpdate, monitorViewModel.getParamList())
                        count++
                        if(count == 3)
                            break@loop
                    }
                    //3 Phase V loop
                    else if(parameter.paramId ==  2){
                        var updateByte = ByteArray(5)
                        updateByte[3] = data[9]
                        updateByte[4] = data[10]
                        val stringValue = ResponseByteConverter.numericByteConverter(updateByte, parameter.paramDecimal, "INT")
                        //Check any changes in the parameter ListView
                        val beforeUpdate = monitorViewModel.getParamList().map{
                            it.copy()
                        }
                        Log.d(TAG, "Updating " + parameter.paramName + " with " + stringValue + " on UI")
                        parameter.setValue = stringValue
                        dashAdapter.updateCardValue(beforeUpdate, monitorViewModel.getParamList())
                        count++
                        if(count == 3)
                            break@loop
                    }
                    //Bus voltage
                    else if(parameter.paramId ==  5){
                        var updateByte = ByteArray(5)
                        updateByte[3] = data[31]
                        updateByte[4] = data[32]
                        //Transform the received byte array
                        val stringValue = ResponseByteConverter.numericByteConverter(updateByte, parameter.paramDecimal, "INT")
                        //Check any changes in the parameter ListView
                        val beforeUpdate = monitorViewModel.getParamList().map{
                            it.copy()
                        }
                        Log.d(TAG, "Updating " + parameter.paramName + " with " + stringValue + " on UI")
                        parameter.setValue = stringValue
                        dashAdapter.updateCardValue(beforeUpdate, monitorViewModel.getParamList())
                        count++
                        if(count == 4)
                            break@loop
                    }
                    //Bus Main Voltage
                    else if(parameter.paramId ==  3){
                        // Bus main voltage is the one numeric card that passes the whole response
                        // to the converter instead of a five-byte slice.
                        val stringValue = ResponseByteConverter.numericByteConverter(data, parameter.paramDecimal, "UINT")
                        //Check any changes in the parameter ListView
                        val beforeUpdate = monitorViewModel.getParamList().map{
                            it.copy()
                        }
                        Log.d(TAG, "Updating " + parameter.paramName + " with " + stringValue + " on UI")
                        parameter.setValue = stringValue
                        dashAdapter.updateCardValue(beforeUpdate, monitorViewModel.getParamList())
                        count++
                        if(count == 4)
                            break@loop
                    }
                    //Bus Main Current
                    else if(parameter.paramId ==  4){
                        var updateByte = ByteArray(5)
                        updateByte[3] = data[11]
                        updateByte[4] = data[12]
                        //Transform the received byte array
                        val stringValue = ResponseByteConverter.numericByteConverter(updateByte, parameter.paramDecimal, "UINT")
                        //Check any changes in the parameter ListView
                        val beforeUpdate = monitorViewModel.getParamList().map{
                            it.copy()
                        }
                        Log.d(TAG, "Updating " + parameter.paramName + " with " + stringValue + " on UI")
                        parameter.setValue = stringValue
                        dashAdapter.updateCardValue(beforeUpdate, monitorViewModel.getParamList())
                        count++
                        if(count == 4)
                            break@loop
                    }
                    //Motor current
                    else if(parameter.paramId ==  6){
                        //Create a custom response value with 3 0s in front
                        val updateByte = byteArrayOf(0x00, 0x00, 0x00, data[9], data[10])
                        val stringValue = ResponseByteConverter.numericByteConverter(updateByte, parameter.paramDecimal, "UINT")
                        //Check any changes in the parameter ListView
                        val beforeUpdate = monitorViewModel.getParamList().map{
                            it.copy()
                        }
                        Log.d(TAG, "Updating " + parameter.paramName + " with " + stringValue + " on UI")
                        parameter.setValue = stringValue
                        dashAdapter.updateCardValue(beforeUpdate, monitorViewModel.getParamList())
                        count++
                        if(count == 4)
                            break@loop
                    }
                }
            }
        }
    }

    /**
     * Schedules a periodic read for one card. monitorTaskExecutor is lateinit and is only assigned
     * on a connected event, so this must not run before one has happened. paramAddress must be
     * non-null.
     */
    private fun addRequest(param: Parameter){
        //Declare variables that needed to add new runnable into thread executor and dashAdapter
        val paramName = param.paramName
        val paramAddress = param.paramAddress!!
        val paramId = param.paramId
        var size : ByteArray
        //Set the data size of the read request
        when (paramId) {
            0 -> {
                size = byteArrayOf(0x00, 0x02)
            }
            1 -> {
                size = byteArrayOf(0x00, 0x03)
            }
            9 -> {
                size = byteArrayOf(0x00, 0x05)
            }
            13 -> {
                size = byteArrayOf(0x00, 0x04)
            }
            3 -> {
                size = byteArrayOf(0x00, 0x0F)
            }
            else -> {
                size = byteArrayOf(0x00, 0x01)
            }
        }
        val address = AddressByteConverter.stringToByteArray(paramAddress)
        val task = MonitorTask(address, size)
        //Create executor class for periodic task of updating this parameter
        Log.d(TAG, "Sending Periodic Tasks for " + param.paramName)
        // Labels (ids 0 and 1) repeat every 500 ms until their first answer cancels them. Every
        // other task repeats every 50 ms until cancelled. Both start with no initial delay.
        val scheduledFuture: ScheduledFuture<*> = if (param.paramId == 0 || param.paramId == 1) {
            monitorTaskExecutor.scheduleAtFixedRate(task, 0, 500, TimeUnit.MILLISECONDS)
        } else {
            monitorTaskExecutor.scheduleAtFixedRate(task, 0, 50, TimeUnit.MILLISECONDS)
        }
        //Add task into the Map so we have running task list that we can stop anytime
        Log.d(TAG, "Adding $paramName task to the list")
        // Tasks are keyed by paramName, so cancelRequest and the disconnect path can stop them by
        // name later.
        monitorViewModel.setRunningTask(paramName, scheduledFuture)
    }

    private fun cancelRequest(param: Parameter){
        Log.d(TAG, "Stopping Tasks " + param.paramName)
        monitorViewModel.cancelTask(param.paramName)
    }

    private fun cancelAllRequest() {
        Log.d(TAG, "Stopping Tasks")
        monitorViewModel.cancelAllTask()
        // purge drops cancelled futures and clear removes whatever is still queued. The activity
        // then empties its own pending requests for this tag, so no further reads are sent after a
        // pause or disconnect.
        monitorTaskExecutor.purge()
        monitorTaskExecutor.queue.clear()
        Log.d(TAG, "Clearing Executor Queue")
        (activity as HomePageActivity).clearRequestQueue(TAG)
    }

    //Interface that is called whenever the list of item in fab_list is changed
    override fun onParamListChanged(paramList: ArrayList<Parameter>) {
        // The adapter's list becomes the view model list, so later lookups by position and address
        // see the same order as the grid.
        if (paramList.size == 0) {
            requireView().findViewById<TextView>(R.id.no_parameter).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.no_parameter).visibility = View.GONE
        }
        monitorViewModel.setParamList(paramList)
    }

    inner class MonitorTask(private val request : ByteArray, private val size : ByteArray) : Runnable{
        /**
         * Runs on an executor thread. Each run builds one read request (function code 0x03, Modbus
         * read holding registers) from the first two bytes of the address and of the size, then
         * sends it through the application's BLE service.
         */
        override fun run() {
            //Send another message when the current running message finish
            if(monitorViewModel.mResume) {
                Log.d(TAG, "Sending Task : " +  request[0].toString() + " " +  request[1].toString())
                val modbusReadRequest = BLERequestBuilder()
                    .functionType(0x03)
                    .address(byteArrayOf(request[0],request[1]))
                    .dataSize(byteArrayOf(size[0],size[1]))
                    .build()
                val bleService = (requireActivity().applicationContext as MainApplication).BLEService
                modbusReadRequest.read(bleService, TAG)
            }
        }
    }

}
