/*
 * Lists the parameter backup text files of the ParameterBackup folder and handles viewing,
 * sharing, deleting, comparing two checked files, loading a file from the picker or a link,
 * backing up the connected drive, and transferring a file's values to the drive. Backup and
 * transfer run as a request–reply loop: request methods send BLE reads or writes through
 * BackUpFileTask or WriteParamTask, and updateParameters takes a reply and picks the next step by
 * request address or by fileListViewModel.backupStatus. Counters, role and collected groups live
 * in fields here. HomePageActivity.isBackgroundTaskOngoing gates those sends and replies, and
 * stopBackupTransfer clears it.
 */
package com.renbevik.tddrivetool.presentation.homepage.fileManager

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.renbevik.businesslayer.Builder.BLERequestBuilder
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.adapters.FileListAdapter
import com.renbevik.tddrivetool.interfaces.FileOptionsSelectedListener
import com.renbevik.tddrivetool.interfaces.SelectedFileListener
import com.renbevik.tddrivetool.models.CompareGroupData
import com.renbevik.tddrivetool.models.CompareParamData
import com.renbevik.tddrivetool.models.ParamFile
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.documents.FileDownloader
import com.renbevik.tddrivetool.presentation.homepage.folderName
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import com.renbevik.tddrivetool.presentation.homepage.read
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.utils.VerticalSpacingItemDecoration
import com.renbevik.tddrivetool.utils.converters.AddressByteConverter
import com.renbevik.tddrivetool.utils.converters.ResponseByteConverter
import com.renbevik.viewfileparser.ParamFileParser
import com.google.android.material.floatingactionbutton.FloatingActionButton

import io.reactivex.BackpressureStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.pow
import kotlin.jvm.internal.Ref

import model.ViewGroupDetails
import model.ViewParameterDetails

/**
 * Passed to FileListAdapter twice: once as the SelectedFileListener that receives checkbox
 * changes, and once as the FileOptionsSelectedListener that receives the view, transfer, share and
 * delete actions for a row position.
 */
class FileListFragment : Fragment() , SelectedFileListener, FileOptionsSelectedListener  {
    private val TAG: String = FileListFragment::class.java.simpleName
    /**
     * Obtained again in every onResume. ViewModelProvider(this) returns the same instance for this
     * fragment, so file selection and backup status outlive view recreation.
     */
    private lateinit var fileListViewModel: FileListViewModel
    private lateinit var fileAdapter: FileListAdapter
    private lateinit var itemDecoration:RecyclerView.ItemDecoration
    /**
     * Set in onCreateView by casting the host activity, and the cast throws if any other activity
     * hosts this fragment. Used for the progress bar, the home-resume flag, the drive label and
     * the request queue.
     */
    lateinit var mainActivity: HomePageActivity
    /**
     * Percentage shown in the progress bar text. A backup adds a fixed share after each parameter
     * request, while a transfer recomputes it from the reply count. toInt() truncates it for
     * display.
     */
    private var progressPercent: Double = 0.0
    /**
     * Value from the file being transferred that the drive's reply must equal before any parameter
     * is written. It is -1 when no transfer runs. The file value is stored through toInt(), so 3.7
     * becomes 3.
     */
    private var checkParamValue: Int = -1
    /**
     * Firmware version text from the version reply, passed to ParamFileParser.fileWrite for the
     * backup file. stopBackupTransfer resets it to empty.
     */
    private var fwVersion: String = ""
    private lateinit var groupDetail: ViewGroupDetails
    /**
     * Groups collected during a backup. startBackupTransfer creates a new list, and it must run
     * before any group is appended or saved, because reading an uninitialized lateinit property
     * throws.
     */
    private lateinit var finalBackupFile: ArrayList<ViewGroupDetails>
    /**
     * Parameters of the group being read. It is replaced with a new list on each ParameterCount
     * reply and attached to groupDetail when the group is finished.
     */
    private lateinit var parameterDetails: ArrayList<ViewParameterDetails>
    /**
     * Parsed groups of the file being transferred. Set after ReadFile succeeds and handed to
     * requestTransferParameter once the compatibility check passes.
     */
    private var transferFileData: ArrayList<ViewGroupDetails>? = null
    /**
     * File picked for transfer, set in the confirmation dialog. startBackupTransfer reads it with
     * !!, so it must be non-null whenever the transfer branch starts.
     */
    private var file2Transfer: ParamFile? = null
    /**
     * Device data text converted from the DeviceData reply and written into the backup file beside
     * the firmware version.
     */
    private var deviceData: String = ""

    /**
     * In a backup, the index of the group being read, put into request addresses as two hex
     * digits. In a transfer, the number of non-empty replies counted in the TransferParam state.
     */
    private var groupIterator = 0
    /**
     * In a backup, the index of the parameter inside the current group. In a transfer, it first
     * serves as a running total of writable parameters, which relies on startBackupTransfer having
     * reset it to 0.
     */
    private var parameterIterator = 0
    /**
     * Role read from the drive. It stays 0 unless the role reply is 4 or 99, and it selects which
     * parameter is checked and which are skipped during a transfer.
     */
    private var userRoleInt = 0

    /**
     * Holds the running download subscription. Starting from an already disposed instance lets
     * downloadFileFromURL call dispose() and lets onDestroyView test isDisposed before any
     * download exists.
     */
    private var disposable: Disposable = Disposables.disposed()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_file_list, container, false)
        mainActivity = activity as HomePageActivity
        return view
    }

    /**
     * Rebuilds list state each time the fragment returns to the foreground: it reloads files from
     * disk, creates a new adapter, swaps the spacing decoration, and reattaches the compare button
     * and the connection observer.
     */
    override fun onResume() {
        super.onResume()

        fileListViewModel = ViewModelProvider(this).get(FileListViewModel::class.java)

        // Clears and rereads the backup folder, so files added or removed elsewhere appear after
        // returning. The view model keeps only .txt files and sorts them oldest first by
        // modification date.
        fileListViewModel.updateFileList()

        // Only sets visibility to VISIBLE here. loadFileList, onDownloadFinished and the delete
        // task hide the opposite view as the list changes.
        if (fileListViewModel.fileList.isEmpty()){
            requireView().findViewById<TextView>(R.id.no_fileView).visibility = View.VISIBLE
        }
        else{
            requireView().findViewById<LinearLayout>(R.id.table_header).visibility = View.VISIBLE
        }

        // The adapter gets the view model itself, so it works on the same fileList and selection
        // fields as this fragment.
        fileAdapter = FileListAdapter(fileListViewModel, requireContext(), this, this)

        // Drop the spacing added on an earlier resume so it does not pile up
        if (::itemDecoration.isInitialized) requireView().findViewById<RecyclerView>(R.id.fileList_recycler).removeItemDecoration(itemDecoration)
        itemDecoration = VerticalSpacingItemDecoration()

        requireView().findViewById<RecyclerView>(R.id.fileList_recycler).addItemDecoration(itemDecoration)
        requireView().findViewById<RecyclerView>(R.id.fileList_recycler).adapter = fileAdapter

        // Compares whatever files are currently stored as selectedFile1 and selectedFile2.
        // compareFiles shows a message if either is null.
        requireView().findViewById<FloatingActionButton>(R.id.compare_fab).setOnClickListener {
            compareFiles(fileListViewModel.selectedFile1, fileListViewModel.selectedFile2)
        }

        // onResume can run many times for one view lifecycle, so the earlier observer is removed
        // first. This keeps a single handler and a single stopBackupTransfer call per disconnect.
        mConnectState.removeObservers(viewLifecycleOwner)
        mConnectState.observe(viewLifecycleOwner,{
            // A false connection state while a backup or transfer runs ends it through
            // stopBackupTransfer. A true value, or a false value while idle, does nothing.
            if(it == false && HomePageActivity.isBackgroundTaskOngoing) {
                stopBackupTransfer()
            }
        })
    }

    /**
     * Before the view goes away, disposes a download subscription that is not yet disposed and
     * hides its progress bar.
     */
    override fun onDestroyView() {
        if (!disposable.isDisposed) {
            disposable.dispose()
            mainActivity.hideProgressBar()
        }
        super.onDestroyView()
        // Removing the decoration and the adapter lets the RecyclerView drop the adapter, which
        // was built with this fragment as its listener.
        requireView().findViewById<RecyclerView>(R.id.fileList_recycler).removeItemDecoration(itemDecoration)
        requireView().findViewById<RecyclerView>(R.id.fileList_recycler).adapter = null
    }


    /**
     * Records checkbox changes reported by the adapter, matching the status text while ignoring
     * case. check1 and check2 store the row position and file. uncheck1 and uncheck2 set the
     * position to -1 and store the file passed in. Any other status is ignored.
     */
    override fun onFileSelected(file: ParamFile?, position: Int, status: String) {
        if(status.equals("check1", true)) {
            fileListViewModel.selectedPosition1 = position
            fileListViewModel.selectedFile1 = file
        }
        else if(status.equals("check2", true)) {
            fileListViewModel.selectedPosition2 = position
            fileListViewModel.selectedFile2 = file
        }
        else if(status.equals("uncheck1", true)) {
            fileListViewModel.selectedPosition1 = -1
            fileListViewModel.selectedFile1 = file
        }
        else if(status.equals("uncheck2", true)) {
            fileListViewModel.selectedPosition2 = -1
            fileListViewModel.selectedFile2 = file
        }
    }

    /**
     * Passes a newly saved file to the adapter. If fileList is no longer empty afterwards, it
     * hides the empty message and shows the header.
     */
    private fun loadFileList(file: ParamFile){
        fileAdapter.onFileLoad(file)
        if(fileListViewModel.fileList.isNotEmpty()){
            requireView().findViewById<TextView>(R.id.no_fileView).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.table_header).visibility = View.VISIBLE
        }
    }
    /**
     * Common entry for backup and transfer. The global flag is set first because BackUpFileTask,
     * WriteParamTask and updateParameters do nothing while it is false. For drive label "TDU", a
     * backup starts by reading the user role and a transfer by reading the VFD status. For any
     * other label, both start at once with userRoleInt still 0.
     */
    private fun preBackupTransfer(){
        HomePageActivity.isBackgroundTaskOngoing = true
        // setHomeResume(false) is undone by stopBackupTransfer and by the VFD status failure
        // branches in updateParameters.
        mainActivity.setHomeResume(false)
        if(fileListViewModel.backupStatus == "Backup"){
            mainActivity.showProgressBar(resources.getString(R.string.create_backup), "Do not leave this screen, otherwise backup will be interrupted.")
            if((activity as HomePageActivity).getDriveLabel() == "TDU") requestUserRoleKey()
            else startBackupTransfer(file2Transfer)
        }
        else{
            mainActivity.showProgressBar("Getting Parameters from File", "Do not leave this screen, otherwise transfer will be interrupted.")
            if((activity as HomePageActivity).getDriveLabel() == "TDU") requestVFDStatus()
            else startBackupTransfer(file2Transfer)
        }
    }

    /**
     * Resets the counters and clears transferFileData, then begins either a backup, by asking for
     * the firmware version, or a transfer, by reading the chosen file.
     */
    private fun startBackupTransfer(file: ParamFile?){
        progressPercent = 0.0
        groupIterator = 0
        parameterIterator = 0
        checkParamValue = -1
        transferFileData = null
        // "Backup" takes the firmware path. Any other status reads file2Transfer through file!!,
        // which throws if it was cleared before this point.
        if(fileListViewModel.backupStatus == "Backup"){
            finalBackupFile =  ArrayList()
            // The status is switched before the request so that the reply is routed to the
            // FWVersion case in updateParameters.
            fileListViewModel.backupStatus = "FWVersion"
            requestFWVersion()
        }
        else transferFile(file!!)
    }

    /**
     * Ends a backup or transfer, whether finished, refused or failed, and resets the loop fields,
     * view model counts and UI. finalBackupFile, parameterDetails and groupDetail are not reset
     * here; the next backup replaces them.
     */
    private fun stopBackupTransfer(){
        file2Transfer = null
        transferFileData = null
        checkParamValue = -1
        fileListViewModel.backupStatus = ""
        // For "TDU", this writes 0 to the address that requestUserRoleKey set to 1. It runs before
        // the flag is cleared below, because WriteParamTask sends nothing once
        // isBackgroundTaskOngoing is false.
        if((activity as HomePageActivity).getDriveLabel() == "TDU"){
            WriteParamTask(byteArrayOf(0x90.toByte(), 0x41), byteArrayOf(0x00, 0x00)).run()
        }
        userRoleInt = 0
        fileListViewModel.backupParameterCount = 0
        fileListViewModel.backupGroupCount = 0
        progressPercent = 0.0
        groupIterator = 0
        parameterIterator = 0
        fwVersion = ""
        deviceData = ""
        HomePageActivity.isBackgroundTaskOngoing = false
        mainActivity.setHomeResume(true)
        mainActivity.hideProgressBar()
    }


    /**
     * Receives a drive reply with the address it answered and moves the loop one step, ignoring
     * replies when no task runs. VFD status and user role replies are recognised by address,
     * whatever the status. All others are dispatched on backupStatus, and a status matching no
     * case, such as "Transfer", drops the reply.
     */
    fun updateParameters(data: ByteArray, requestAddress: ByteArray){
        if(HomePageActivity.isBackgroundTaskOngoing){
            val requestAddressVfdStatus = AddressByteConverter.stringToByteArray("0x2101")
            val requestAddressUserRole = AddressByteConverter.stringToByteArray("0x9038")

            if(requestAddress.contentEquals(requestAddressVfdStatus)){
                if (data.isNotEmpty()) {
                    val vfdStatus = ResponseByteConverter.numericByteConverter(data, 0, "UINT").toInt()
                    // Proceeds only if the two lowest bits of the status are both zero. A status
                    // of 4 gives 4 and 3 = 0, so it continues to the role check. A status of 5
                    // gives 1, so the transfer is refused.
                    if((vfdStatus and 3) == 0) requestUserRoleKey()
                    else {
                        // These failure branches undo only the file, progress bar, home-resume
                        // flag and task flag, instead of calling stopBackupTransfer. No role write
                        // has been sent yet on this path.
                        file2Transfer = null
                        mainActivity.hideProgressBar()
                        Toast.makeText(activity, "Unable to transfer as VFD is running", Toast.LENGTH_LONG).show()
                        mainActivity.setHomeResume(true)
                        HomePageActivity.isBackgroundTaskOngoing = false
                    }

                } else {
                    file2Transfer = null
                    mainActivity.hideProgressBar()
                    Toast.makeText(activity, "Unable to read VFD status", Toast.LENGTH_LONG).show()
                    mainActivity.setHomeResume(true)
                    HomePageActivity.isBackgroundTaskOngoing = false
                }
            }
            else if(requestAddress.contentEquals(requestAddressUserRole)){
                if (data.isNotEmpty()) {
                    val userRole = ResponseByteConverter.numericByteConverter(data, 0, "UINT").toInt()
                    // Only role values 4 and 99 may back up or transfer. The accepted value is
                    // kept for the check address and the skip rules used later in a transfer.
                    if(userRole == 4 || userRole == 99) {
                        userRoleInt = userRole
                        startBackupTransfer(file2Transfer)
                    }
                    else {
                        stopBackupTransfer()
                        Toast.makeText(activity, "Access denied for this user role key", Toast.LENGTH_LONG).show()
                    }

                } else {
                    stopBackupTransfer()
                    Toast.makeText(activity, "Unable to read user role key", Toast.LENGTH_LONG).show()
                }
            }
            else{
                when(fileListViewModel.backupStatus){
                    "FWVersion" -> {
                        if (data.isNotEmpty()) {
                            // Reads the version from offset 2 of the reply. requestDeviceData sets
                            // the next status itself, so none is set here.
                            fwVersion = ResponseByteConverter.numericByteConverter(data, 2, "UINT")
                            requestDeviceData()
                        }
                        else{
                            Toast.makeText(requireActivity().applicationContext, "Unable to fetch Firmware Version", Toast.LENGTH_LONG).show()
                            stopBackupTransfer()
                        }
                    }
                    "DeviceData" -> {
                        if (data.isNotEmpty()) {
                            // deviceDataConverter turns the reply into the text later saved in the
                            // backup file.
                            deviceData = ResponseByteConverter.deviceDataConverter(data)
                            fileListViewModel.backupStatus = "GroupCount"
                            requestGroupCount()
                        }
                        else{
                            Toast.makeText(requireActivity().applicationContext, "Unable to fetch Device Data", Toast.LENGTH_LONG).show()
                            stopBackupTransfer()
                        }
                    }
                    "GroupCount" -> {
                        if (data.isNotEmpty()) {
                            // A non-empty reply from any other address is dropped without changing
                            // state, so the loop keeps waiting for the 0x2111 reply.
                            if(requestAddress.contentEquals(AddressByteConverter.stringToByteArray("0x2111"))){
                                // Parsing the converter's text through Double accepts a form such
                                // as "12.0" and yields 12.
                                fileListViewModel.backupGroupCount = ResponseByteConverter.numericByteConverter(data, 0, "UINT").toDouble().toInt()
                                fileListViewModel.backupStatus = "GroupDetails"
                                requestGroupDetail()
                            }
                        }
                        else{
                            Toast.makeText(requireActivity().applicationContext, resources.getString(R.string.unsuccess_backup), Toast.LENGTH_LONG).show()
                            stopBackupTransfer()
                        }
                    }
                    "GroupDetails" -> {
                        if (data.isNotEmpty()) {
                            // The label's last two characters are the group number, and the rest,
                            // trimmed, is the name. A label "Motor 05" gives groupNo "05" and the
                            // display name "05 - Motor".
                            val labelModel = ResponseByteConverter.labelModelByteConverter(data)
                            val groupName = labelModel.dropLast(2).trim()
                            val groupNo = labelModel.takeLast(2)
                            groupDetail = ViewGroupDetails(groupNo, "$groupNo - $groupName", ArrayList())
                            fileListViewModel.backupStatus = "ParameterCount"
                            requestParameterCount()
                        }
                        else{
                            // An empty reply ends the backup by saving the groups completed so
                            // far. writeBackupFile then calls stopBackupTransfer.
                            writeBackupFile(finalBackupFile)
                            Toast.makeText(requireActivity().applicationContext, resources.getString(R.string.unsuccess_backup), Toast.LENGTH_LONG).show()
                        }
                    }
                    "ParameterCount" -> {
                        if (data.isNotEmpty()) {
                            fileListViewModel.backupParameterCount = ResponseByteConverter.numericByteConverter(data, 0, "UINT").toDouble().toInt()
                            fileListViewModel.backupStatus = "ParameterDetails"
                            // A new list per group keeps the parameters of different groups apart.
                            // groupDetail receives it when the group ends.
                            parameterDetails = ArrayList<ViewParameterDetails>()
                            parameterIterator = 0
                            requestParameterDetail()
                        }
                        else{
                            writeBackupFile(finalBackupFile)
                            Toast.makeText(requireActivity().applicationContext, resources.getString(R.string.unsuccess_backup), Toast.LENGTH_LONG).show()
                        }
                    }
                    "ParameterDetails" -> {
                        if (data.isNotEmpty()) {
                            val parameter = ResponseByteConverter.parameterDetailConverter(data, groupIterator, parameterIterator)
                            parameterDetails.add(parameter)
                            // The count is compared before incrementing, so indices 0 through the
                            // count are requested. A count of 3 reads parameters 0, 1, 2 and 3,
                            // four in total.
                            if(parameterIterator < fileListViewModel.backupParameterCount) {
                                parameterIterator++
                                requestParameterDetail()
                            } else{
                                groupDetail.paramList = parameterDetails
                                finalBackupFile.add(groupDetail)
                                // Groups 0 to backupGroupCount - 1 are read. With a count of 2,
                                // the loop reads groups 0 and 1 and then saves the file.
                                groupIterator++
                                if(groupIterator < fileListViewModel.backupGroupCount){
                                    fileListViewModel.backupStatus = "GroupDetails"
                                    requestGroupDetail()
                                }
                                else writeBackupFile(finalBackupFile)
                            }
                        }
                        else{
                            writeBackupFile(finalBackupFile)
                            Toast.makeText(requireActivity().applicationContext, resources.getString(R.string.unsuccess_backup), Toast.LENGTH_LONG).show()
                        }
                    }
                    "CheckParamValue" -> {
                        if (data.isNotEmpty()) {
                            // The drive's value at the check address must equal checkParamValue
                            // from the file. Otherwise the file is refused before any parameter is
                            // written.
                            if(ResponseByteConverter.numericByteConverter(data, 0, "UINT").toInt() == checkParamValue){
                                fileListViewModel.backupStatus = "TransferParam"
                                requestTransferParameter(transferFileData)
                            }
                            else {
                                Toast.makeText(requireActivity().applicationContext, "File not compatible with this user role", Toast.LENGTH_SHORT).show()
                                stopBackupTransfer()
                            }
                        }
                        else{
                            Toast.makeText(requireActivity().applicationContext, "Unable to check file compatibility for transfer", Toast.LENGTH_SHORT).show()
                            stopBackupTransfer()
                        }
                    }
                    "TransferParam" -> {
                        if(data.isNotEmpty()){
                            // Each non-empty reply in this state counts as one step toward
                            // backupParameterCount, which is the writable total minus 1. With 11
                            // writable parameters the count is 10, five replies show 50%, and the
                            // tenth reply ends the transfer.
                            groupIterator++
                            if(groupIterator == fileListViewModel.backupParameterCount){
                                Toast.makeText(requireActivity().applicationContext, "Parameter transfer completed", Toast.LENGTH_SHORT).show()
                                stopBackupTransfer()
                            }
                            else {
                                progressPercent = groupIterator * 100.0 / fileListViewModel.backupParameterCount
                                mainActivity.changeProgressBar(
                                    "Transferring parameters (${progressPercent.toInt()}%)",
                                    "Do not leave this screen, otherwise transfer will be interrupted."
                                )
                            }
                        }
                        else{
                            Toast.makeText(requireActivity().applicationContext, "Error in Parameter transfer", Toast.LENGTH_SHORT).show()
                            stopBackupTransfer()
                        }
                    }
                }
            }
        }
    }

    //Initiate Background task for backup file
    private fun requestVFDStatus() {
        // Reads one unit from 0x2101. updateParameters recognises this reply by its address, not
        // by backupStatus.
        val request = AddressByteConverter.stringToByteArray("0x2101")
        val size = byteArrayOf(0x00, 0x01)
        BackUpFileTask(request, size).run()
    }
    private fun requestCheckParamValue(){
        fileListViewModel.backupStatus = "CheckParamValue"
        // Role 99 reads 0x0000 and other roles read 0x0a02; in the group-then-parameter format
        // these are group 0 parameter 0 and group 10 parameter 2. transferFile takes the matching
        // file value from list positions 0/0 and 10/2.
        val requestString = if (userRoleInt == 99) "0x0000" else "0x0a02"
        val request = AddressByteConverter.stringToByteArray(requestString)
        val size = byteArrayOf(0x00, 0x01)
        BackUpFileTask(request, size).run()
    }
    private fun requestFWVersion() {
        // The status must already be "FWVersion", which startBackupTransfer sets before calling
        // this.
        val request = AddressByteConverter.stringToByteArray("0x901D")
        val size = byteArrayOf(0x00, 0x01)
        BackUpFileTask(request, size).run()
    }

    private fun requestDeviceData() {
        // Sets DeviceData before sending so the reply reaches the DeviceData case. Ten units
        // (0x000a) are read from 0x9090.
        fileListViewModel.backupStatus = "DeviceData"
        val request = AddressByteConverter.stringToByteArray("0x9090")
        val size = byteArrayOf(0x00, 0x0a)
        BackUpFileTask(request, size).run()
    }

    private fun requestUserRoleKey(){
        // Drops pending requests tagged with this fragment's TAG and writes 1 to 0x9041. Then, 200
        // ms later on the calling thread's looper, it reads 0x9038, and updateParameters matches
        // that reply by address.
        mainActivity.clearRequestQueue(TAG)
        WriteParamTask(byteArrayOf(0x90.toByte(), 0x41), byteArrayOf(0x00, 0x01)).run()
        val handler = Handler()
        handler.postDelayed({ BackUpFileTask(byteArrayOf(0x90.toByte(), 0x38), byteArrayOf(0x00, 0x01)).run() }, 200)
    }

    private fun requestGroupCount(){
        // The send runs on the AsyncTask thread pool, so BackUpFileTask.run, including its
        // activity!! access, executes off the main thread.
        class RequestGroupCount: AsyncTask<Void, Void, Void>(){
            override fun doInBackground(vararg params: Void?): Void? {
                val request = AddressByteConverter.stringToByteArray("0x2111")
                val size = byteArrayOf(0x00, 0x01)
                BackUpFileTask(request, size).run()
                return null
            }
        }
        RequestGroupCount().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun requestGroupDetail(){
        class RequestGroupDetail: AsyncTask<Void, Void, Void>(){
            override fun doInBackground(vararg params: Void?): Void? {
                // Builds 0x31 followed by the group index as two hex digits. Group 11 gives "b",
                // which %2s pads to " b" and the replace turns into "0b", so the address is
                // 0x310b. %2s pads but never shortens.
                val group = String.format("%2s", Integer.toHexString(groupIterator)).replace(" ", "0")
                val request = AddressByteConverter.stringToByteArray("0x31$group")
                val size = byteArrayOf(0x00, 0x0a)
                BackUpFileTask(request, size).run()
                return null
            }
        }
        RequestGroupDetail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun requestParameterCount(){
        class RequestParameterCount: AsyncTask<Void, Void, Void>(){
            override fun doInBackground(vararg params: Void?): Void? {
                // The high byte is backupGroupCount + 1 and the low byte is the current group.
                // With 12 groups and group 3, the text is "0d03".
                val modelGroupHex = String.format("%2s", Integer.toHexString(fileListViewModel.backupGroupCount + 1)).replace(" ", "0")
                val modelNoHex = String.format("%2s", Integer.toHexString(groupIterator)).replace(" ", "0")
                val request = AddressByteConverter.stringToByteArray("$modelGroupHex$modelNoHex")
                val size = byteArrayOf(0x00, 0x01)
                BackUpFileTask(request, size).run()
                return null
            }
        }
        RequestParameterCount().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun requestParameterDetail(){
        class RequestParameterDetail: AsyncTask<Void, Void, Void>(){
            override fun doInBackground(vararg params: Void?): Void? {
                // The address is the group followed by the parameter, two hex digits each, so
                // group 2, parameter 15 gives "020f". Fifteen units (0x000f) are read.
                val groupHexRequest = String.format("%2s", Integer.toHexString(groupIterator)).replace(" ", "0")
                val paraHexRequest = String.format("%2s", Integer.toHexString(parameterIterator)).replace(" ", "0")
                val request = AddressByteConverter.stringToByteArray("$groupHexRequest$paraHexRequest")
                val size = byteArrayOf(0x00, 0x0f)
                BackUpFileTask(request, size).run()
                return null
            }

            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)
                // Each request adds 100 / groups / (count + 1) percent, matching the count + 1
                // requests per group. With 4 groups and a count of 9, each request adds 2.5%,
                // reaching 100% after 40 requests.
                progressPercent += 100.0 / fileListViewModel.backupGroupCount / (fileListViewModel.backupParameterCount + 1)
                val statusText = "${resources.getString(R.string.create_backup)} (${progressPercent.toInt()}%)"
                val statusSubText = "Do not leave this screen, otherwise backup will be interrupted."
                mainActivity.changeProgressBar(statusText, statusSubText)
            }
        }
        RequestParameterDetail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Saves the collected groups, with the firmware version, device data and drive label, through
     * ParamFileParser.fileWrite on a pool thread. On success it adds the new entry to the list,
     * and in every case it ends the task with stopBackupTransfer.
     */
    private fun writeBackupFile(backupFile: ArrayList<ViewGroupDetails>){
        class WriteBackupFile: AsyncTask<Void, Void, Boolean>(){
            override fun onPreExecute() {
                super.onPreExecute()
                val statusText = "Saving Parameter Backup File"
                val statusSubText = "Do not leave this screen, otherwise backup will be interrupted."
                mainActivity.changeProgressBar(statusText, statusSubText)
            }
            override fun doInBackground(vararg voids: Void?): Boolean {
                val folderPath = fileListViewModel.backupFolderPath
                val fileName = fileListViewModel.backupFileName
                // context!! throws if the fragment was detached while the backup ran.
                val driveLabel = (context!!.applicationContext as MainApplication).driveLabel
                return ParamFileParser.fileWrite(folderPath, fileName, driveLabel, fwVersion, deviceData, backupFile)
            }

            override fun onPostExecute(result: Boolean) {
                super.onPostExecute(result)
                if (result){
                    val dateFormatter = SimpleDateFormat("dd-MM-yyyy h:mm:ss a", Locale.ENGLISH)
                    // The entry gets id -1 and the current time, not the file's own modification
                    // time, and carries the comments entered in the dialog.
                    val newFile = ParamFile(-1, fileListViewModel.backupFileName, dateFormatter.format(Date()).toString(), Date(), fileListViewModel.backupComments)
                    loadFileList(newFile)
                    Toast.makeText(activity!!.applicationContext, "${fileListViewModel.backupFileName} ${resources.getString(R.string.success_save)}", Toast.LENGTH_LONG).show()
                }
                else{
                    Toast.makeText(activity!!.applicationContext, resources.getString(R.string.unsuccess_backup), Toast.LENGTH_LONG).show()
                }
                // Runs for success and failure alike, which clears the task flag and hides the
                // progress bar.
                stopBackupTransfer()
            }
        }
        WriteBackupFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Resolves both paths canonically, which removes ".." parts and follows links, then requires
     * the result to lie strictly inside the folder. "../a.txt" resolves next to ParameterBackup
     * and fails. A name resolving to the folder itself also fails, because of the trailing
     * separator.
     */
    private fun isInBackupFolder(fileName: String): Boolean {
        val baseDir = File(folderName, "ParameterBackup").canonicalFile
        val target = File(baseDir, fileName).canonicalFile
        return target.path.startsWith(baseDir.path + File.separator)
    }

    /**
     * Compares against the in-memory list, not the disk, ignoring case and surrounding spaces, so
     * " A.TXT" matches "a.txt".
     */
    private fun checkSameFileExist(fileName: String): Boolean{
        for(file in fileListViewModel.fileList){
            if(file.fileName.toLowerCase(Locale.ENGLISH).trim() == fileName.toLowerCase(Locale.ENGLISH).trim()) return true
        }
        return false
    }
    /**
     * Reads the chosen file on a pool thread, then picks the check parameter and starts the
     * compatibility read. Any parse exception becomes a null result, which ends the transfer with
     * the incorrect-format message.
     */
    private fun transferFile(file: ParamFile){
        class ReadFile : AsyncTask<Void, Void, ArrayList<ViewGroupDetails>?>() {
            var fileName: String = file.fileName
            override fun doInBackground(vararg params: Void?): ArrayList<ViewGroupDetails>? {
                val folderPath = fileListViewModel.backupFolderPath
                val filePath = "$folderPath/$fileName"
                var paramList: ArrayList<ViewGroupDetails>? = null
                try {
                    paramList = ParamFileParser.fileRead(filePath)
                } catch (e: Exception) {
                }
                return paramList
            }

            override fun onPostExecute(result: ArrayList<ViewGroupDetails>?) {
                super.onPostExecute(result)
                if (result == null) {
                    Toast.makeText(context, resources.getString(R.string.incorrect_file_format), Toast.LENGTH_LONG).show()
                    stopBackupTransfer()
                } else {
                    transferFileData = result
                    // These are list positions, not group numbers: role 99 uses the first
                    // parameter of the first group, and other roles use the third parameter of the
                    // eleventh group. getOrNull turns a missing group or parameter into null
                    // instead of an exception.
                    val checkParam = if (userRoleInt == 99) result.getOrNull(0)?.paramList?.getOrNull(0)
                        else result.getOrNull(10)?.paramList?.getOrNull(2)
                    if (checkParam == null) {
                        Toast.makeText(context, resources.getString(R.string.incorrect_file_format), Toast.LENGTH_LONG).show()
                        stopBackupTransfer()
                        return
                    }
                    checkParamValue = checkParam.paramValue.toInt()
                    requestCheckParamValue()
                }
            }
        }
        ReadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun requestTransferParameter(data: ArrayList<ViewGroupDetails>?) {
        class TransferParameter : AsyncTask<Void, Int, Boolean>() {
            override fun onPreExecute() {
                super.onPreExecute()
                // Writes 3 to 0x2005 on the main thread before the parameters are sent.
                // onPostExecute writes 5 to the same address after a successful run.
                WriteParamTask(byteArrayOf(0x20, 0x05), byteArrayOf(0x00, 0x03)).run()
                mainActivity.changeProgressBar("Transfer parameters to drive", "Do not leave this screen, otherwise transfer will be interrupted.")
            }

            override fun doInBackground(vararg params: Void?): Boolean {
                for(group in data!!){
                    // Sums the non-read-only parameters into parameterIterator, which
                    // startBackupTransfer reset to 0. The total minus 1 is then stored as the
                    // count that TransferParam replies are measured against.
                    parameterIterator += group.paramList.filter { !it.readOnly }.size
                }
                fileListViewModel.backupParameterCount = parameterIterator - 1
                // Exactly 1 writable parameter gives a count of 0, and the transfer is refused
                // with the password message.
                if(fileListViewModel.backupParameterCount != 0) {
                    for(group in data){
                        for (parameter in group.paramList){
                            if(parameter.readOnly) continue
                            val groupNo = Integer.parseInt(group.groupNo)
                            // Takes the text after '-' as the parameter number. With no '-',
                            // substringAfter returns the whole text, so both "3-07" and "07" give
                            // 7.
                            val paramNo = Integer.parseInt(parameter.paramNo.substringAfter('-'))
                            // Skipped for every role: group 0 parameter 0. Role 99 also skips
                            // group 12 parameter 0, and role 4 also skips group 10 parameter 2.
                            if(groupNo == 0 && paramNo == 0
                                || (userRoleInt == 99 && groupNo == 12 && paramNo == 0)
                                || (userRoleInt == 4 && groupNo == 10 && paramNo == 2)){
                                continue
                            }
                            val groupHex = String.format("%2s", Integer.toHexString(groupNo)).replace(" ", "0")
                            val paramNoHex = String.format("%2s", Integer.toHexString(paramNo)).replace(" ", "0")
                            val request = "$groupHex$paramNoHex"
                            // Scales the value to an integer by its decimal places and keeps the
                            // low 16 bits as four hex digits. 12.5 with 1 decimal place gives 125,
                            // "7d", padded to "0x007d". -1 gives "ffffffff", cut to "0xffff".
                            // toInt() drops any fraction left after scaling.
                            val value = parameter.paramValue * 10.0.pow(parameter.decimalPoint.toDouble())
                            val valueHex = "0x" + String.format("%4s", Integer.toHexString(value.toInt()).takeLast(4).trim()).replace(" ", "0")
                            WriteParamTask(AddressByteConverter.stringToByteArray(request), AddressByteConverter.stringToByteArray(valueHex)).run()
                        }
                    }
                    return true
                }
                else return false
            }

            /**
             * false means the count was 0. The final write of 5 to 0x2005 is sent only after a
             * successful run.
             */
            override fun onPostExecute(result: Boolean) {
                super.onPostExecute(result)
                if(!result){
                    Toast.makeText(context, "Password parameter cannot be transferred", Toast.LENGTH_SHORT).show()
                    stopBackupTransfer()
                }
                else WriteParamTask(byteArrayOf(0x20, 0x05), byteArrayOf(0x00, 0x05)).run()
            }
        }
        TransferParameter().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Needs both selections. Reads the two files on a pool thread and returns a Bundle whose
     * "data" entry holds either a failure keyword or the list of differing groups. onPostExecute
     * shows a message for failures or opens the compare screen.
     */
    private fun compareFiles(file1: ParamFile?, file2: ParamFile?){
        if (file1 == null || file2 == null) Toast.makeText(context, resources.getString(R.string.compare_select), Toast.LENGTH_LONG).show()
        else {
            class CompareFile : AsyncTask<Void, Void, Bundle>() {
                override fun onPreExecute() {
                    super.onPreExecute()
                    mainActivity.showProgressBar(resources.getString(R.string.file_comparing), null)
                }
                override fun doInBackground(vararg params: Void?): Bundle {
                    val folderPath = "${fileListViewModel.backupFolderPath}/"
                    val file1Path = "$folderPath${file1.fileName}"
                    val file2Path = "$folderPath${file2.fileName}"
                    var paramList1 = ArrayList<ViewGroupDetails>()
                    var paramListCount1 = 0
                    var paramList2 = ArrayList<ViewGroupDetails>()
                    var paramListCount2 = 0
                    val data = Bundle()
                    val compareGroupData = ArrayList<CompareGroupData>()

                    try {
                        paramList1 = ParamFileParser.fileRead(file1Path)
                        paramList1.forEach { group ->
                            paramListCount1 += group.paramList.size
                        }
                    } catch (e: Exception) {
                        // A read failure leaves that list empty and flags which file failed, so
                        // the later size check reports failedFormat.
                        data.putSerializable("data1", "failedFormatFile1")
                    }
                    try {
                        paramList2 = ParamFileParser.fileRead(file2Path)
                        paramList2.forEach { group ->
                            paramListCount2 += group.paramList.size
                        }
                    } catch (e: Exception) {
                        data.putSerializable("data2", "failedFormatFile2")
                    }

                    // Checks go from coarse to fine: group count, total parameter count, then each
                    // group's name and parameter count. The first mismatch decides the keyword,
                    // and a per-group mismatch returns at once.
                    if (paramList1.size != 0 && paramList2.size != 0) {
                        if (paramList1.size != paramList2.size) {
                            data.putSerializable("data", "diffGroupCount")
                        }
                        else if (paramListCount1 != paramListCount2) {
                            data.putSerializable("data", "diffParamCount")
                        }
                        else {
                            for (i in paramList1.indices) {
                                val group1 = paramList1[i].groupName
                                val group2 = paramList2[i].groupName
                                val compareGroup = CompareGroupData("", ArrayList())
                                if(group1 != group2) {
                                    data.putSerializable("data", "diffGroupType")
                                    return data
                                }
                                val params1 = paramList1[i].paramList
                                val params2 = paramList2[i].paramList
                                if(params1.size != params2.size) {
                                    data.putSerializable("data", "diffParamType")
                                    return data
                                }
                                val compareParaList = ArrayList<CompareParamData>()
                                var noParamChangeFlag = -1
                                for(j in params1.indices){
                                    // Only parameters whose values differ are kept, paired by
                                    // position. The name, attribute and decimal point come from
                                    // the first file.
                                    if (params1[j].paramValue != params2[j].paramValue){
                                        compareParaList.add(
                                            CompareParamData(params1[j].paramNo,
                                                params1[j].paramName,
                                                params1[j].paramValue,
                                                params2[j].paramValue,
                                                params1[j].attribute,
                                                params1[j].decimalPoint)
                                        )
                                        noParamChangeFlag = 0
                                    }
                                }
                                // A group appears in the result only if at least one value
                                // differs. An entry with empty fields is inserted at index 0 of
                                // its list.
                                if(noParamChangeFlag != -1) {
                                    compareGroup.groupName = group1
                                    compareParaList.add(0, CompareParamData("", "", 0.0, 0.0, 0, 0))
                                    compareGroup.comparedParamList = compareParaList
                                    compareGroupData.add(compareGroup)
                                }
                            }

                            data.putSerializable("data", compareGroupData)
                            data.putSerializable("file1", file1.fileName)
                            data.putSerializable("file2", file2.fileName)
                        }
                    } else {
                        data.putSerializable("data", "failedFormat")
                    }
                    return data
                }

                override fun onPostExecute(result: Bundle) {
                    super.onPostExecute(result)

                    // A failed first file adds 1 and a failed second file adds 2, so 3 means both.
                    // A readable but empty file sets neither flag, so the sum stays 0 and no
                    // message matches.
                    if (result.get("data") == "failedFormat") {
                        val failMsg = resources.getString(R.string.incorrect_file_format)
                        var failFileCount = 0
                        if (result.get("data1") == "failedFormatFile1") failFileCount++
                        if (result.get("data2") == "failedFormatFile2") failFileCount += 2
                        when(failFileCount){
                            1 -> Toast.makeText(context, "$failMsg: ${file1.fileName}", Toast.LENGTH_LONG).show()
                            2 -> Toast.makeText(context, "$failMsg: ${file2.fileName}", Toast.LENGTH_LONG).show()
                            3 -> {
                                val failMsgFull = resources.getString(R.string.both_files_incorrect)
                                Toast.makeText(context, failMsgFull, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    else if(result.get("data") == "diffGroupCount" || result.get("data") == "diffParamCount"
                        || result.get("data") == "diffGroupType" || result.get("data") == "diffParamType"){
                        val failMsg = resources.getString(R.string.incomparable_files)
                        Toast.makeText(context, failMsg, Toast.LENGTH_LONG).show()
                    }
                    else{
                        // On success the view model's selections are cleared before navigating.
                        fileListViewModel.selectedFile1 = null
                        fileListViewModel.selectedFile2 = null
                        fileListViewModel.selectedPosition1 = -1
                        fileListViewModel.selectedPosition2 = -1
                        findNavController().navigate(R.id.from_file_list_to_compare_file, result)
                    }
                    mainActivity.hideProgressBar()
                }
            }
            CompareFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Offers a new backup only while connected. mConnectState.value!! throws if the connection
     * state has never been set.
     */
    fun onBackupFile(){
        if(mConnectState.value!!){
            val backupFileLimit = sharedRepository.getBackupFileLimit()
            val fileFolder = folderName
            val paramDirectory = File(fileFolder, "ParameterBackup")
            val backupFileCount = if(paramDirectory.exists()) paramDirectory.listFiles()!!.size else 0

            // The limit counts every entry in the folder, not only .txt files, and is enforced
            // only while the backup file limit setting is on. When allowed, the dialog opens with
            // a null Uri, unlike onActivityResult, which passes the picked one.
            if (sharedRepository.getBackupFileStatus() && backupFileCount >= backupFileLimit) Toast.makeText(context, resources.getString(R.string.limit_reached), Toast.LENGTH_LONG).show()
            else DialogLoadFile(this, null).apply {
                isCancelable = true
                show(this@FileListFragment.requireActivity().supportFragmentManager, "Backup File")
            }
        }
        else{
            Toast.makeText(context, "Connect to a Drive before Parameter Backup.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Offers loading from local storage or from a link, after the same limit check as
     * onBackupFile. The folder is created if missing, after its entries have been counted.
     */
    fun onFileLoad(){
        val backupFileLimit = sharedRepository.getBackupFileLimit()
        val fileFolder = folderName
        val paramDirectory = File(fileFolder, "ParameterBackup")
        val backupFileCount = if(paramDirectory.exists()) paramDirectory.listFiles()!!.size else 0

        if (!paramDirectory.exists()) paramDirectory.mkdirs()

        if (sharedRepository.getBackupFileStatus() && backupFileCount >= backupFileLimit) Toast.makeText(context, resources.getString(R.string.limit_reached), Toast.LENGTH_LONG).show()
        else{
            val internetSiteText = sharedRepository.getInternetSetting()
            // internetText follows the edit box through the watcher and is saved to
            // sharedRepository when the dialog is dismissed, so the last text typed is shown next
            // time.
            var internetText: String = internetSiteText

            val adb = LayoutInflater.from(context).inflate(R.layout.dialog_file_load, null, false)
            val localBtn = adb.findViewById<RadioButton>(R.id.local_btn)
            val internetBtn = adb.findViewById<RadioButton>(R.id.internet_btn)
            val internetSite = adb.findViewById<EditText>(R.id.internet_site)

            internetSite.addTextChangedListener( object : TextWatcher{
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    internetText = s.toString()
                }
            })

            internetBtn.setOnCheckedChangeListener { _, isChecked ->
                if(isChecked) {
                    // Choosing the link option shows the remembered text. Leaving it hides the box
                    // and the keyboard.
                    internetSite.setText(internetText)
                    internetSite.visibility = View.VISIBLE
                }
                else {
                    internetSite.visibility = View.GONE
                    val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(internetSite.applicationWindowToken, 0)
                }
            }

            val dialog = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme)
                .setView(adb)
                .setTitle(resources.getString(R.string.load_dialog))
                .setPositiveButton(resources.getString(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                    if(localBtn.isChecked){
                        val fileIntent = Intent(Intent.ACTION_GET_CONTENT)
                        fileIntent.addCategory(Intent.CATEGORY_OPENABLE)
                        fileIntent.type = "text/plain"
                        // Request code 3 is matched in onActivityResult, which opens the save
                        // dialog with the picked Uri.
                        startActivityForResult(fileIntent, 3)
                    }
                    else{
                        if(internetText.trim().endsWith(".txt", true)) {
                            if(!internetText.contains("https:") && !internetText.contains("http:")) {
                                internetText = "http://$internetText"
                            }
                            downloadFileFromURL(internetText)
                        }
                        else Toast.makeText(context, "Only .txt link supported", Toast.LENGTH_LONG).show()
                    }
                }
                .setNegativeButton(resources.getString(R.string.CANCEL)) { dialog, _ -> dialog.dismiss() }
                .create()

            dialog?.setOnDismissListener { sharedRepository.setInternetSetting(internetText) }
            dialog?.setCanceledOnTouchOutside(false)
            dialog?.setCancelable(true)
            dialog?.show()
        }
    }

    /**
     * Downloads the linked file into ParameterBackup, named after the last path segment with a
     * number added on clashes, and refreshes the list when the download completes.
     */
    private fun downloadFileFromURL(link: String) {
        mainActivity.showProgressBar("Downloading File",null)
        // The lazy delegate calls FileDownloaderProvider on first use, which builds a downloader
        // with a new OkHttpClient.
        val fileDownLoader by lazy(FileDownloaderProvider)

        val paramDirectory = File(folderName, "ParameterBackup")

        val linkPart = link.split("/")
        var fileName = linkPart[linkPart.size -1]
        var fileNamePart = fileName.substringBeforeLast('.')

        var fileDest = File("${paramDirectory.absolutePath}/$fileName")
        var checkNumber = 1
        // Tries numbered names until one is free: if "p.txt" exists, it tries "p(1).txt", then
        // "p(2).txt". The retry names always end in .txt.
        while(fileDest.exists()){
            fileName = "$fileNamePart($checkNumber).txt"
            fileDest = File("${paramDirectory.absolutePath}/$fileName")
            checkNumber++
        }

        fun onDownloadFinished() {
            mainActivity.hideProgressBar()
            Toast.makeText(context, "Download Complete", Toast.LENGTH_SHORT).show()
            fileListViewModel.updateFileList()
            // The list is re-read from disk and sorted oldest first by modification date, so the
            // new file is expected at the last index.
            fileAdapter.notifyItemInserted(fileListViewModel.fileList.size - 1)
            if(fileListViewModel.fileList.isNotEmpty()){
                requireView().findViewById<TextView>(R.id.no_fileView).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.table_header).visibility = View.VISIBLE
            }
        }

        // Progress events are thinned to at most one per two seconds and then ignored. Errors show
        // their message and hide the progress bar, and completion refreshes the list.
        val downloadDisposable = fileDownLoader
            .download(link, fileDest)
            .throttleFirst(2, TimeUnit.SECONDS)
            .toFlowable(BackpressureStrategy.LATEST)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ }, {
                Toast.makeText(context, it.localizedMessage, Toast.LENGTH_SHORT).show()
                mainActivity.hideProgressBar()
            }, { onDownloadFinished() })

        // Any earlier download subscription is cancelled, so only the newest one is tracked for
        // onDestroyView.
        disposable.dispose()
        disposable = downloadDisposable
    }

    /**
     * Parses the file in the background and passes the parsed groups under "data" to the view
     * screen. A parse exception stores "Failed" and shows the format message instead. The selected
     * flag is reset either way.
     */
    override fun onFileViewSelected(position: Int) {
        class ReadFile : AsyncTask<Void, Void, Bundle>() {
            override fun onPreExecute() {
                super.onPreExecute()
                mainActivity.showProgressBar(resources.getString(R.string.file_loading),null)
            }

            override fun doInBackground(vararg params: Void?): Bundle {
                val fileFolder = fileListViewModel.backupFolderPath
                val fileName = fileListViewModel.getFile(position).fileName
                val filePath = "$fileFolder/$fileName"
                val data = Bundle()
                try {
                    val paramList = ParamFileParser.fileRead(filePath)
                    data.putSerializable("data", paramList)
                }
                catch (e: Exception) {
                    data.putSerializable("data", "Failed")
                }
                return data
            }

            override fun onPostExecute(result: Bundle) {
                super.onPostExecute(result)
                if (result.get("data") == "Failed") Toast.makeText(context, resources.getString(R.string.incorrect_file_format), Toast.LENGTH_LONG).show()
                else findNavController().navigate(R.id.from_file_list_to_view_file, result)
                fileListViewModel.selected = false
                mainActivity.hideProgressBar()
            }
        }
        ReadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }


    override fun onFileTransferSelected(position: Int) {
        if(mConnectState.value!!){
            val transferDialog = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme).create()
            transferDialog.setTitle(resources.getString(R.string.confirm_transfer_head))
            transferDialog.setMessage(resources.getString(R.string.confirm_transfer))
            transferDialog.setCancelable(true)
            transferDialog.setCanceledOnTouchOutside(false)
            transferDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.yes)) { dialog, _ ->
                dialog.dismiss()
                // Stored only after confirmation. Any status other than "Backup" makes
                // preBackupTransfer and startBackupTransfer take the transfer path.
                file2Transfer = fileListViewModel.getFile(position)
                fileListViewModel.backupStatus = "Transfer"
                preBackupTransfer()
            }
            transferDialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.no)) { dialog, _ -> dialog.dismiss() }
            transferDialog.show()
        }
        else{
            Toast.makeText(context, "Connect to a Drive before transferring Parameters.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFileShareSelected(position: Int) {
        val fileFolder = folderName
        val fileName = fileListViewModel.getFile(position).fileName
        // FileProvider.getUriForFile gives a content URI that other apps can read. It throws
        // IllegalArgumentException if the file lies outside the provider's configured paths.
        val file = File(fileFolder, "ParameterBackup/$fileName")
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "text/plain"
        val uri = FileProvider.getUriForFile(requireContext(), "com.renbevik.tddrivetool.fileprovider", file)
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)

        startActivity(Intent.createChooser(shareIntent, "Share via"))
    }

    override fun onFileDeleteSelected(position: Int) {
        val deleteDialog = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme).create()
        deleteDialog.setTitle(resources.getString(R.string.confirm_delete_head))
        deleteDialog.setMessage(resources.getString(R.string.confirm_delete))
        deleteDialog.setCancelable(true)
        deleteDialog.setCanceledOnTouchOutside(false)
        // The listener receives the fragment and row position, and the actual deletion runs in its
        // DeleteFile task.
        deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.yes), DeleteClickListener(this, position))
        deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.no), DeleteCancelListener)
        deleteDialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Accepts only a successful result of the picker request started in onFileLoad that
        // carries a Uri, then opens the save dialog with that Uri.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            DialogLoadFile(this, data.data).apply {
                isCancelable = true
                show(this@FileListFragment.requireActivity().supportFragmentManager, "LoadFile")
            }
        }
    }

    /**
     * Handles a name, comments and Uri. A name already in the list is refused. A null Uri starts a
     * drive backup into that name, and any other Uri is copied into ParameterBackup on a pool
     * thread.
     */
    fun onFileSave(fileName: String, comments: String, data: Uri?){
        if(checkSameFileExist(fileName)) Toast.makeText(context, resources.getString(R.string.same_name_file), Toast.LENGTH_LONG).show()
        else if(data == null){
            // Names that would resolve outside the backup folder are refused before anything is
            // stored in the view model.
            if(!isInBackupFolder(fileName)) {
                Toast.makeText(context, resources.getString(R.string.unsuccess_backup), Toast.LENGTH_LONG).show()
                return
            }
            fileListViewModel.backupFileName = fileName
            fileListViewModel.backupComments = comments
            // writeBackupFile later reads backupFileName and backupComments, and preBackupTransfer
            // checks this status.
            fileListViewModel.backupStatus = "Backup"
            preBackupTransfer()
        }
        else{
            class LoadFile : AsyncTask<Void?, Void?, File?>() {
                override fun onPreExecute() {
                    super.onPreExecute()
                    val paramDirectory = File(folderName, "ParameterBackup")
                    if (!paramDirectory.exists()) { paramDirectory.mkdirs() }
                }

                override fun doInBackground(vararg params: Void?): File? {
                    try {
                        // An exception from the path check, such as from canonicalFile, counts as
                        // a refusal.
                        if (!isInBackupFolder(fileName)) return null
                    } catch (e: Exception) {
                        return null
                    }
                    val destFile = File(folderName, "ParameterBackup/$fileName")
                    if (!destFile.exists()){
                        try {
                            destFile.createNewFile()
                        } catch (e: Exception) {
                            Log.d(TAG, "onFileSave: ${e.message}")
                        }
                    }
                    val src: FileChannel
                    val dst: FileChannel
                    try {
                        val parcelFileDescriptor = context!!.contentResolver.openFileDescriptor(data, "r")
                        val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
                        src = FileInputStream(fileDescriptor).channel
                        dst = FileOutputStream(destFile).channel
                        // Copies the whole source from position 0 into the destination channel.
                        // Any failure while opening or copying returns null, which shows the
                        // load-failure message.
                        dst.transferFrom(src, 0, src.size())
                    } catch (e: Exception) {
                        return null
                    }
                    src.close()
                    dst.close()
                    return destFile
                }

                override fun onPostExecute(destFile: File?) {
                    super.onPostExecute(destFile)
                    if (destFile != null){
                        val dateFormatter = SimpleDateFormat("dd-MM-yyyy h:mm:ss a", Locale.ENGLISH)
                        // Unlike a backup entry, this entry's date is the copied file's
                        // modification time.
                        val newFile = ParamFile(-1, destFile.name, dateFormatter.format(Date(destFile.lastModified())).toString(), Date(destFile.lastModified()), comments)
                        loadFileList(newFile)
                        Toast.makeText(activity!!.applicationContext, "$fileName ${resources.getString(R.string.success_save)}", Toast.LENGTH_SHORT).show()
                    }
                    else{
                        Toast.makeText(activity!!.applicationContext, resources.getString(R.string.unsuccess_load), Toast.LENGTH_LONG).show()
                    }
                }
            }
            LoadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }




    /**
     * Sends one read request (function type 3) for size units at the first two address bytes, but
     * only while a backup or transfer runs. Requests posted after stopBackupTransfer are therefore
     * dropped.
     */
    inner class BackUpFileTask(private val request: ByteArray, private val size: ByteArray): Runnable {
        override fun run() {
            if (HomePageActivity.isBackgroundTaskOngoing) {
                Log.d(TAG, "Sending Task : ${request[0]} ${request[1]}")
                val bleRequest = BLERequestBuilder()
                    .functionType(3)
                    .address(byteArrayOf(request[0], request[1]))
                    .dataSize(byteArrayOf(size[0], size[1]))
                    .build()
                bleRequest.read((activity!!.applicationContext as MainApplication).BLEService, TAG)
            }
        }
    }

    /**
     * Same as BackUpFileTask but with function type 6. The second array, placed in the data size
     * field, carries the value written to the address, as in the writes of 1 and 0 to 0x9041.
     */
    inner class WriteParamTask(private val request: ByteArray, private val data: ByteArray): Runnable {
        override fun run() {
            if (HomePageActivity.isBackgroundTaskOngoing) {
                Log.d(TAG, "Sending Task : ${request[0]} ${request[1]}")
                val bleRequest = BLERequestBuilder()
                    .functionType(6)
                    .address(byteArrayOf(request[0], request[1]))
                    .dataSize(byteArrayOf(data[0], data[1]))
                    .build()
                bleRequest.read((activity!!.applicationContext as MainApplication).BLEService, TAG)
            }
        }
    }

    object DownloadFileConsumer : Consumer<Int> {
        override fun accept(integer: Int) {
        }
    }

    /**
     * Factory used by the lazy delegate in downloadFileFromURL.
     */
    private object FileDownloaderProvider : () -> FileDownloader {
        override fun invoke(): FileDownloader {
            return FileDownloader(
                OkHttpClient.Builder().build()
            )
        }
    }

    /**
     * Holds the fragment and row position so the delete task can update the fragment's view model,
     * adapter and views.
     */
    private class DeleteClickListener(
        private val fragment: FileListFragment,
        private val position: Int
    ) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            DeleteFile(this, dialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        private class DeleteFile(
            private val listener: DeleteClickListener,
            private val dialog: DialogInterface
        ) : AsyncTask<Void, Void, Boolean>() {
            override fun onPreExecute() {
                super.onPreExecute()
                dialog.dismiss()
            }

            override fun onPostExecute(del: Boolean?) {
                super.onPostExecute(del)

                // A deleted row that was selected clears that selection, and selections below it
                // move up by one. With rows 2 and 5 selected, deleting row 3 leaves 2 and 4, and
                // deleting row 0 leaves 1 and 4.
                if (del == true) {
                    if (listener.position == listener.fragment.fileListViewModel.selectedPosition1) {
                        listener.fragment.fileListViewModel.selectedPosition1 = -1
                        listener.fragment.fileListViewModel.selectedFile1 = null
                    } else if (listener.position == listener.fragment.fileListViewModel.selectedPosition2) {
                        listener.fragment.fileListViewModel.selectedPosition2 = -1
                        listener.fragment.fileListViewModel.selectedFile2 = null
                    }

                    if (listener.position < listener.fragment.fileListViewModel.selectedPosition1
                        && listener.position < listener.fragment.fileListViewModel.selectedPosition2
                    ) {
                        listener.fragment.fileListViewModel.selectedPosition1--
                        listener.fragment.fileListViewModel.selectedPosition2--
                    } else if (listener.position < listener.fragment.fileListViewModel.selectedPosition1) {
                        listener.fragment.fileListViewModel.selectedPosition1--
                    } else if (listener.position < listener.fragment.fileListViewModel.selectedPosition2) {
                        listener.fragment.fileListViewModel.selectedPosition2--
                    }

                    // The adapter is given the position after the selections are adjusted.
                    // fileList is checked afterwards to decide whether to show the empty message.
                    listener.fragment.fileAdapter.onDeleteFile(
                        listener.position
                    )

                    if (listener.fragment.fileListViewModel.fileList.isEmpty()) {
                        val id = listener.fragment.view!!.findViewById<TextView>(R.id.no_fileView)
                        id.visibility = View.VISIBLE
                        val bar = listener.fragment.view!!.findViewById<LinearLayout>(R.id.table_header)
                        bar.visibility = View.GONE
                    }

                    Toast.makeText(
                        listener.fragment.context,
                        listener.fragment.resources.getString(R.string.success_delete),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        listener.fragment.context,
                        listener.fragment.resources.getString(R.string.unsuccess_delete),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun doInBackground(vararg voids: Void?): Boolean {
                val filePath = listener.fragment.fileListViewModel.backupFolderPath + "/" +
                        listener.fragment.fileListViewModel.getFile(listener.position).fileName

                // File.delete reports failure as false rather than throwing, and onPostExecute
                // turns that into the failure message.
                return File(filePath).delete()
            }
        }
    }

    private object DeleteCancelListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    class InternetTextWatcher(private val internetText: Ref.ObjectRef<Any?>) : TextWatcher {

        override fun afterTextChanged(editable: Editable) {
            internetText.element = editable.toString()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }
    }

    class InternetSettingSaver(private val internetText: Ref.ObjectRef<Any?>) :
        DialogInterface.OnDismissListener {

        override fun onDismiss(dialog: DialogInterface?) {
            sharedRepository.setInternetSetting(internetText.element as String)
        }
    }

    private object AlertCancelListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private object TransferCancelListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
