/*
 * Builds a support email for a drive connected over Bluetooth and, before the user sends it, pulls
 * a parameter backup and a data-logger capture from the device and attaches both as text files.
 * Device traffic is a chain of single reads: each request method sets
 * supportViewModel.backupStatus and sends through BackUpFileTask, and updateParameters receives
 * every reply, stores its data according to the address and that status, and fires the next
 * request. HomePageActivity.isBackgroundTaskOngoing gates both the sending tasks and reply
 * handling, so clearing it ends a chain. The backup walks group by group and parameter by
 * parameter and is written by ParamFileParser; only after that file is attached does the
 * data-logger chain start, and its record is written the same way before Preview and Send are
 * enabled. zip packs chosen attachments into one archive.
 */
package com.renbevik.tddrivetool.presentation.homepage.support

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.AsyncTask.THREAD_POOL_EXECUTOR
import android.os.Bundle
import android.os.Handler
import android.provider.OpenableColumns
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renbevik.businesslayer.Builder.BLERequestBuilder
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.adapters.SupportAttachmentAdapter
import com.renbevik.tddrivetool.database.entity.ParamTB
import com.renbevik.tddrivetool.models.UserInfo
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import com.renbevik.tddrivetool.presentation.homepage.read
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.utils.Constants
import com.renbevik.tddrivetool.utils.converters.AddressByteConverter
import com.renbevik.tddrivetool.utils.converters.ResponseByteConverter
import com.renbevik.viewfileparser.ParamFileParser
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import model.DataLogger
import model.ViewGroupDetails
import model.ViewParameterDetails

/**
 * Fragment whose view is inflated once and reused; its fields hold the state of whichever device
 * chain is running, and the backup and data-logger chains share backupStatus, so they run one
 * after the other: writeBackupFile starts the data logger only after the backup file has been
 * written.
 */
class SupportFragment : Fragment() {

    /**
     * Holds the mail fields, attachments, backup counts, the backup folder path and backupStatus,
     * the step name that routes each reply in updateParameters.
     */
    lateinit var supportViewModel: SupportViewModel
    /**
     * Cached view; onCreateView inflates only while this is null, so observers and the attachment
     * list are set up once per fragment instance.
     */
    var root: View? = null
    lateinit var mainActivity: HomePageActivity
    private lateinit var supportAttachAdapter: SupportAttachmentAdapter
    /**
     * Index of the parameter being read in the current group; runs from 0 through
     * backupParameterCount inclusive and forms the low address byte in requestParameterDetail.
     */
    private var parameterIterator: Int = 0
    /**
     * Index of the group being read; forms the high address byte of parameter detail reads and the
     * low byte of group detail and parameter count reads.
     */
    private var groupIterator: Int = 0
    /**
     * Parameters collected for groupDetail; replaced by a new list when each group's parameter
     * count arrives.
     */
    private lateinit var parameterDetails: ArrayList<ViewParameterDetails>
    /**
     * Group whose parameters are being read; built from a GroupDetails reply and appended to
     * finalBackupFile once its parameters are done.
     */
    private lateinit var groupDetail: ViewGroupDetails
    /**
     * Finished groups in read order, handed to writeBackupFile; emptied by startBackup.
     */
    private lateinit var finalBackupFile: ArrayList<ViewGroupDetails>
    var bluetoothDialogVisible: Boolean = false
    var userRoleDialogVisible: Boolean = false
    var userInfoDialogVisible: Boolean = false
    /**
     * Running share of the backup done, raised once per parameter detail request and shown as a
     * whole number.
     */
    private var progressPercent: Double = 0.0
    /**
     * Set outside this class's own code; a 0x9040 reply writes errors into dialogLayout and
     * dismisses alertDialog, so both must be initialised before such a reply arrives.
     */
    lateinit var alertDialog: AlertDialog
    lateinit var dialogEditText: TextInputEditText
    lateinit var dialogLayout: TextInputLayout
    /**
     * Number of the four data-logger channels whose description is not a no-selection entry; used
     * as a divisor for scope trimming and the time log, and at least 1 once the chain gets past
     * ChannelDescription.
     */
    private var channelCount: Int = 0
    /**
     * One character per channel in read order, 1 for a selected channel and 0 otherwise, e.g.
     * "1010"; passed to channelScopeDataConverter with the scope bytes.
     */
    private var channelDescCount: String = ""
    /**
     * Counts scope data replies; the 80th moves the chain on to the pre-trigger size read.
     */
    private var dataLoggerIterator: Int = 0
    /**
     * Data-logger record being filled; null outside a data-logger run, so the handlers that use it
     * with !! rely on startDataLogging having created it.
     */
    private var dataLoggerFile: DataLogger? = null
    /**
     * Leading part of the scope bytes, cut off by the pre-trigger size and then reordered by
     * rearrangePreTriggerData.
     */
    private var preTriggerData = byteArrayOf()
    /**
     * Scope bytes appended from each ChannelScopeData reply in arrival order; reset to empty by
     * the SamplingTime handler before the first scope read.
     */
    private lateinit var scopeByteData: ByteArray
    /**
     * Word positions read from the device and used only by rearrangePreTriggerData to reorder the
     * pre-trigger words.
     */
    private var startIndex: Int = 0
    private var stopIndex: Int = 0
    private val TAG = SupportFragment::class.java.simpleName
    /**
     * Chunk size in bytes for copying attachments into the zip: 6 × 1024 = 6144.
     */
    private val BUFFER = 6 * 1024
    /**
     * Item names taken from the view model's ParamTB lists; numeric replies in the
     * DataLoggerInfoFragment step are used as indices into these, so list order must match the
     * device's numbering.
     */
    private var condition1List: ArrayList<String> = ArrayList()
    private var condition2List: ArrayList<String> = ArrayList()
    private var source1List: ArrayList<String> = ArrayList()
    private var source2List: ArrayList<String> = ArrayList()
    private var logicOperationList: ArrayList<String> = ArrayList()
    /**
     * Data type names used to decode value1 and value2; set by the trigger type replies, which
     * requestDataLoggerInfo asks for before the value reads.
     */
    private var triggerType1: String = "UINT"
    private var triggerType2: String = "UINT"
    /**
     * Sender address read from the view model in startView and passed on to the preview screen.
     */
    private lateinit var mailFromID: String
    /**
     * Firmware version and device data captured early in the backup chain and written into the
     * backup file; cleared by stopBackupTransfer.
     */
    private var fwVersion: String = ""
    private var deviceData: String = ""
    /**
     * Second argument to numericByteConverter when value1 and value2 are decoded; only replies of
     * 0, 1 or 2 are taken, any other value keeps the previous one.
     */
    private var triggerPoint1 = 0
    private var triggerPoint2 = 0

    /**
     * Returns the cached root on later calls; on the first call it inflates the layout, resolves
     * the view model, attaches the ParamTB observers and sets up the attachment list.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_support, container, false)
            // The cast throws if any other activity hosts the fragment; progress, home resume and
            // the request queue are all driven through mainActivity.
            mainActivity = activity as HomePageActivity
            supportViewModel = ViewModelProvider(this).get(SupportViewModel::class.java)

            // Each observer appends the item names of a non-empty subParamList to its list;
            // nothing here clears the lists, so a later emission adds its names after those
            // already stored, and an item with a null name throws on !!.
            supportViewModel.condition1.observe(viewLifecycleOwner, object : Observer<ParamTB> {
                override fun onChanged(tb: ParamTB?) {
                    if (tb != null && tb.subParamList.isNotEmpty()) {
                        for (data in tb.subParamList) {
                            condition1List.add(data.itemName!!)
                        }
                    }
                }
            })

            supportViewModel.source1.observe(viewLifecycleOwner, object : Observer<ParamTB> {
                override fun onChanged(tb: ParamTB?) {
                    if (tb != null && tb.subParamList.isNotEmpty()) {
                        for (data in tb.subParamList) {
                            source1List.add(data.itemName!!)
                        }
                    }
                }
            })

            supportViewModel.condition2.observe(viewLifecycleOwner, object : Observer<ParamTB> {
                override fun onChanged(tb: ParamTB?) {
                    if (tb != null && tb.subParamList.isNotEmpty()) {
                        for (data in tb.subParamList) {
                            condition2List.add(data.itemName!!)
                        }
                    }
                }
            })

            supportViewModel.source2.observe(viewLifecycleOwner, object : Observer<ParamTB> {
                override fun onChanged(tb: ParamTB?) {
                    if (tb != null && tb.subParamList.isNotEmpty()) {
                        for (data in tb.subParamList) {
                            source2List.add(data.itemName!!)
                        }
                    }
                }
            })

            supportViewModel.logicOperation.observe(viewLifecycleOwner, object : Observer<ParamTB> {
                override fun onChanged(tb: ParamTB?) {
                    if (tb != null && tb.subParamList.isNotEmpty()) {
                        for (data in tb.subParamList) {
                            logicOperationList.add(data.itemName!!)
                        }
                    }
                }
            })

            // Attachments reach the list through this adapter, both from the file picker and from
            // the two generated files.
            supportAttachAdapter = SupportAttachmentAdapter(supportViewModel, requireContext())

            root!!.findViewById<RecyclerView>(R.id.attachFile_rv).layoutManager=
                LinearLayoutManager(context)

            root!!.findViewById<RecyclerView>(R.id.attachFile_rv).adapter= supportAttachAdapter
        }

        return root
    }

    override fun onResume() {
        super.onResume()

        // Reads the user details first, then removes any observer this fragment left on
        // mConnectState before adding a ConnectStateObserver, so repeated resumes leave one
        // observer rather than several.
        val userDetails: UserInfo = sharedRepository.getUserDetails()
        (mConnectState as LiveData<Boolean>).removeObservers(this)
        (mConnectState as LiveData<Boolean>).observe(this, ConnectStateObserver(this, userDetails))
    }

    /**
     * Wires the mail form's controls and, when nothing is attached and no device task is running,
     * starts the backup; updateParameters calls this after a user role key is accepted.
     */
    internal fun startView() {
        mailFromID = supportViewModel.getMailFrom()

        root!!.findViewById<EditText>(R.id.editTextTo).setOnClickListener(SupportStartViewClickListener(this))

        // The button stays disabled until onActivityResult sees request code 3, so a second picker
        // cannot open while one is showing; the picker allows multiple selection and narrows the
        // listed types with EXTRA_MIME_TYPES.
        root!!.findViewById<ImageButton>(R.id.attachButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                root!!.findViewById<ImageButton>(R.id.attachButton).isEnabled = false
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                intent.type = "*/*"
                val mimeTypes = arrayOf("application/pdf","text/plain","video/x-msvideo","application/msword","text/csv","image/jpeg","image/png","application/vnd.ms-excel","video/mpeg","video/mp4","text/html")
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                startActivityForResult(intent, 3)
            }
        })

        // Passes the recipients, subject, message, attachment names and sender to the preview
        // destination in one Bundle.
        root!!.findViewById<Button>(R.id.preview).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val bundle: Bundle = Bundle()
                bundle.putStringArray("mailID", supportViewModel.mailToList)
                bundle.putString("mailSubject", root!!.findViewById<EditText>(R.id.editTextSubject).text.toString())
                bundle.putString("mailMessage", root!!.findViewById<EditText>(R.id.editTextMessage).text.toString())
                bundle.putStringArrayList("attachmentList", supportViewModel.attachedFileNames)
                bundle.putString("mailFrom",mailFromID)

                findNavController().navigate(R.id.from_support_to_preview,bundle)
            }
        })

        root!!.findViewById<Button>(R.id.send).setOnClickListener(ZipSendClickListener(this))

        // Skips the backup when attachments already exist or another device task holds the flag.
        if (supportViewModel.attachedFiles.isEmpty() && !HomePageActivity.isBackgroundTaskOngoing) {
            preBackup()
        }
    }

    /**
     * Handles the file picker result: re-enables the attach button for any outcome of request 3,
     * then adds each picked document with its display name.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 3) {

            root!!.findViewById<ImageButton>(R.id.attachButton).isEnabled = true

            if (resultCode == Activity.RESULT_OK) {
                // Several picks arrive in clipData; each is queried for its display name, and the
                // early return keeps the single-URI branch below from running for the same result.
                if (data!!.clipData != null) {
                    val count = data.clipData!!.itemCount
                    for (i in 0 until count) {
                        val imageUri = data.clipData!!.getItemAt(i)
                        val filename: String =  requireContext().contentResolver.query(imageUri.uri, null, null, null, null)!!.use { cursor ->
                            val nameIndex: Int = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            // Only the first row of the query is read; the name column index is
                            // not checked in this branch.
                            cursor.moveToFirst()
                            cursor.getString(nameIndex)
                        }
                        supportAttachAdapter.addAttachedFile(imageUri.uri, filename)
                    }
                    return
                }
            }
            if (resultCode == Activity.RESULT_OK) {
                if (data!!.data != null) {
                    var result: String? = null
                    // Only content URIs are queried; a missing DISPLAY_NAME column gives a
                    // negative index and leaves result null for the path fallback.
                    if (data!!.data!!.scheme == "content") {
                        result = requireContext().contentResolver.query(data!!.data!!, null, null, null, null)!!.use { cursor ->
                            val nameIndex: Int = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            cursor.moveToFirst()
                            if (nameIndex >= 0) cursor.getString(nameIndex) else null

                        }
                    }
                    // fall back to the last path segment when no display name is available
                    if (result == null) {
                        // Example: a path of /storage/docs/report.pdf is cut after its last slash,
                        // leaving report.pdf; a path with no slash is used whole.
                        result = data!!.data!!.path!!
                        val cut: Int = result!!.lastIndexOf('/')
                        if (cut != -1) {
                            result = result!!.substring(cut + 1)
                        }
                    }
                    supportAttachAdapter.addAttachedFile(data.data!!, result!!)
                }
            }
        }
    }

    /**
     * Marks a device task as running, shows the progress message, passes false to setHomeResume
     * and asks for the user role key; the backup itself starts only from the 0x9038 reply, and the
     * stop methods and the error paths pass true again.
     */
    private fun preBackup() {
        HomePageActivity.isBackgroundTaskOngoing = true
        val message: String = resources.getString(R.string.create_backup)
        mainActivity.showProgressBar(
            message,
            "Do not leave this screen, otherwise backup will be interrupted."
        )
        mainActivity.setHomeResume(false)
        requestUserRoleKey()
    }

    /**
     * Resets the collected groups, progress and both indices, then opens the chain with the
     * firmware version read; backupStatus is set before the request so the reply lands in the
     * FWVersion branch.
     */
    private fun startBackup() {
        finalBackupFile = ArrayList()
        progressPercent = 0.0
        groupIterator = 0
        parameterIterator = 0
        supportViewModel.backupStatus = "FWVersion"
        requestFWVersion()
    }

    /**
     * Ends a backup chain on success or failure: while connected and not in the TransferParam step
     * it writes 0x0000 to 0x9041, the register requestUserRoleKey wrote 0x0001 to when the chain
     * began; then it clears the task flag, counts, indices and captured strings and restores the
     * progress bar and home resume.
     */
    internal fun stopBackupTransfer() {
        if (mConnectState.value as Boolean) {
            if (supportViewModel.backupStatus != "TransferParam") {
                supportViewModel.backupStatus = ""
                // Sent before isBackgroundTaskOngoing is cleared below, because WriteUserRoleTask
                // sends nothing once the flag is false.
                val writeUserRoleTask = WriteUserRoleTask(byteArrayOf(0x90.toByte(), 0x41), byteArrayOf(0x00, 0x00))
                writeUserRoleTask.run()
            } else {
                supportViewModel.backupStatus = ""
            }
        } else {
            supportViewModel.backupStatus = ""
        }
        HomePageActivity.isBackgroundTaskOngoing = false
        supportViewModel.backupParameterCount = 0
        supportViewModel.backupGroupCount = 0
        progressPercent = 0.0
        groupIterator = 0
        fwVersion = ""
        deviceData = ""
        parameterIterator = 0
        mainActivity.hideProgressBar()
        mainActivity.setHomeResume(true)
    }

    /**
     * Starts the data-logger chain: sets the task flag, resets the channel counters, creates an
     * empty record and sends the four channel description reads, with backupStatus already
     * ChannelDescription before any reply can arrive.
     */
    private fun startDataLogging() {
        HomePageActivity.isBackgroundTaskOngoing = true
        dataLoggerIterator = 0
        channelDescCount = ""
        channelCount = 0
        supportViewModel.backupStatus = "ChannelDescription"
        // Every list and string of the record starts empty so the handlers can set fields in any
        // order and append to the lists.
        dataLoggerFile = DataLogger(
            ArrayList(),
            ArrayList(),
            ArrayList(),
            "",
            "",
            "",
            ArrayList(),
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ArrayList(),
            "",
            "",
            "",
            ""
        )
        mainActivity.showProgressBar(
            "Creating datalogger file",
            "Do not leave this screen, otherwise backup will be interrupted."
        )
        mainActivity.setHomeResume(false)
        createDataLoggerFile()
    }

    /**
     * Clearing the flag and backupStatus makes updateParameters ignore late replies, which matters
     * because dataLoggerFile becomes null here and the handlers dereference it with !!.
     */
    internal fun stopDataLogging() {
        HomePageActivity.isBackgroundTaskOngoing = false
        dataLoggerIterator = 0
        channelDescCount = ""
        channelCount = 0
        supportViewModel.backupStatus = ""
        dataLoggerFile = null
        mainActivity.hideProgressBar()
        mainActivity.setHomeResume(true)
    }

    /**
     * Receives each device reply with the address it was requested for and advances the running
     * chain. Replies are ignored unless a device task is running. Replies for 0x9040 and 0x9038
     * are handled by address, replies to the 0x9041 write are passed over, and all others are
     * routed by backupStatus; each branch stores its data, then sends the next request or stops
     * the chain when the reply is empty.
     */
    fun updateParameters(data: ByteArray, requestAddress: ByteArray) {
        Log.d(TAG, "Data received for: " + requestAddress[0] + " " + requestAddress[1])
        if (HomePageActivity.isBackgroundTaskOngoing) {
            // Reply to a 0x9040 read: byte 1 is compared with 0x06, 0x83 and 0x86; any other value
            // and the 0x83 or 0x86 values reset userRole to -1, put the message in the dialog's
            // error slot and end the task, and only 0x06 leads to decoding the key.
            if (requestAddress.contentEquals(AddressByteConverter.stringToByteArray("0x9040"))) {
                if (data.isNotEmpty()) {
                    if (data[1] != 0x06.toByte() && data[1] != 0x83.toByte() && data[1] != 0x86.toByte()) {
                        HomePageActivity.userRole = -1
                        val message: String = if (data[1] == 0x86.toByte()) {
                            "Write error" + (if (data[2] == 0x01.toByte()) "due to illegal function" else if (data[2] == 0x02.toByte()) "due to illegal data address" else if (data[2] == 0x03.toByte()) "due to illegal data value" else "due to slave device failure")
                        } else {
                            "Read error"
                        }
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                        dialogLayout.error = message
                        dialogLayout.isErrorEnabled = true
                        mainActivity.setHomeResume(true)
                        HomePageActivity.isBackgroundTaskOngoing = false
                    } else if (data[1] == 0x83.toByte() || data[1] == 0x86.toByte()) {
                        HomePageActivity.userRole = -1
                        Toast.makeText(activity, "Password Protected", Toast.LENGTH_LONG).show()
                        dialogLayout.error = "Password Protected"
                        dialogLayout.isErrorEnabled = true
                        mainActivity.setHomeResume(true)
                        HomePageActivity.isBackgroundTaskOngoing = false
                    } else {

                        // user role key is carried in bytes 4 and 5 of the response
                        val hexValue0 = Integer.toHexString(data[4].toInt()).takeLast(2)
                        // Example: bytes 4 and 5 of 0x02 and 0x55 give "2" and "55", so "255"
                        // parses as hex 597; takeLast(2) strips the sign-extended prefix of
                        // negative bytes, so 0xD9 becomes "d9", and only byte 5 needs zero padding
                        // because byte 4 leads.
                        val hexValue1 =
                            java.lang.String.format("%2s", Integer.toHexString(data[5].toInt()).takeLast(2))
                                .replace(" ".toRegex(), "0")


                        // Maps the decoded value to the stored role key: 7 to 1, 88 to 2, 597 to
                        // 3, 7497 to 4, 61913 to 99 and anything else to -1;
                        // HomePageActivity.userRole keeps the raw value, or -1 for an unknown one.
                        when ((hexValue0 + hexValue1).toString().toInt(16)) {
                            7 -> {
                                sharedRepository.setUserRoleKey(1)
                                HomePageActivity.userRole = 7
                            }
                            88 -> {
                                sharedRepository.setUserRoleKey(2)
                                HomePageActivity.userRole = 88
                            }
                            597 -> {
                                sharedRepository.setUserRoleKey(3)
                                HomePageActivity.userRole = 597
                            }
                            7497 -> {
                                sharedRepository.setUserRoleKey(4)
                                HomePageActivity.userRole = 7497
                            }
                            61913 -> {
                                sharedRepository.setUserRoleKey(99)
                                HomePageActivity.userRole = 61913
                            }
                            else -> {
                                sharedRepository.setUserRoleKey(-1)
                                HomePageActivity.userRole = -1
                            }
                        }
                        // The dialog is closed and the task flag cleared before startView, because
                        // startView starts a backup only when no task is running.
                        userRoleDialogVisible = false
                        alertDialog.dismiss()
                        mainActivity.setHomeResume(true)
                        HomePageActivity.isBackgroundTaskOngoing = false

                        startView()

                        Toast.makeText(context, "User Role key set", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    HomePageActivity.userRole = -1
                    mainActivity.setHomeResume(true)
                    HomePageActivity.isBackgroundTaskOngoing = false
                    Toast.makeText(activity, "Error in user role key request", Toast.LENGTH_LONG).show()
                }
            } else {
                // Reply to the 0x9038 read sent 200 ms after the login write in
                // requestUserRoleKey; only a value of 4 or 99 lets the backup start.
                if (requestAddress.contentEquals(AddressByteConverter.stringToByteArray("0x9038"))) {
                    if (data.isNotEmpty()) {
                        val userRoleValue: Int =
                            ResponseByteConverter.numericByteConverter(
                                data,
                                0.toByte(),
                                "UINT"
                            ).toInt()

                        // Any other value, like an empty reply below, hides the progress bar and
                        // ends the task without a backup.
                        if (userRoleValue == 4 || userRoleValue == 99) {
                            startBackup()
                        } else {
                            mainActivity.hideProgressBar()
                            Toast.makeText(
                                activity,
                                "Access denied for this user role key",
                                Toast.LENGTH_LONG
                            ).show()
                            mainActivity.setHomeResume(true)
                            HomePageActivity.isBackgroundTaskOngoing =
                                false
                        }
                    } else {
                        mainActivity.hideProgressBar()
                        Toast.makeText(activity, "Unable to read user role key", Toast.LENGTH_LONG)
                            .show()
                        mainActivity.setHomeResume(true)
                        HomePageActivity.isBackgroundTaskOngoing =
                            false
                    }
                } else if (!requestAddress.contentEquals(AddressByteConverter.stringToByteArray("0x9041"))) { // the login write's echo is no step's reply
                    // Each step handler below expects the reply that matches the status set just
                    // before its request. In DataLoggerInfoFragment the replies are told apart by
                    // address, while ChannelDescription and ChannelScopeData take their replies in
                    // arrival order.
                    val backupStatus = supportViewModel.backupStatus
                    when (backupStatus) {
                        "DeviceData" -> {
                            // The device data reply is kept as a string for the backup file, and
                            // the group count read follows.
                            if (data.isNotEmpty()) {
                                deviceData =
                                    ResponseByteConverter.deviceDataConverter(data)
                                supportViewModel.backupStatus =
                                    "GroupCount"
                                requestGroupCount()
                            } else {
                                Toast.makeText(
                                    requireActivity().applicationContext,
                                    "Unable to fetch Device Data",
                                    Toast.LENGTH_LONG
                                ).show()
                                stopBackupTransfer()
                            }
                        }

                        "ChannelScopeData" -> {
                            if (data.isNotEmpty()) {
                                // Byte 2 holds the number of payload bytes that start at byte 3,
                                // and both ends are clamped to the reply length; e.g. an 8-byte
                                // reply with byte 2 of 10 appends bytes 3 to 7, five bytes.
                                val scopeLength = if (data.size > 2) data[2].toInt() and 0xFF else 0
                                scopeByteData += data.copyOfRange(
                                    minOf(3, data.size),
                                    minOf(3 + scopeLength, data.size)
                                )
                                // requestScopeData sends 80 reads, so the 80th reply moves on to
                                // the pre-trigger size; an empty reply stops the chain before
                                // that.
                                dataLoggerIterator++
                                if (dataLoggerIterator == 80) {
                                    requestPreTriggerSize()
                                }
                            } else {
                                stopDataLogging()
                                Toast.makeText(
                                    context,
                                    "Error while fetching Scope data",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                        "ChannelDescription" -> {
                            // Each reply is one channel description, added in arrival order, and
                            // that order is taken as channels 1 to 4.
                            if (data.isNotEmpty()) {
                                val desc : String = ResponseByteConverter.labelModelByteConverter(
                                        data
                                    )
                                dataLoggerFile!!.channelDesc.add(
                                    desc
                                )

                                // Whitespace is removed and the text lower-cased, and the check
                                // ignores case, so "No Selection" and "noselection" both count as
                                // unselected; e.g. Speed, No Selection, Torque, No Selection give
                                // "1010" and channelCount 2.
                                val noSpecialCharPattern: Pattern = Pattern.compile("\\s")

                                val channelStatus: String = desc
                                val matcher: Matcher = noSpecialCharPattern.matcher(channelStatus)
                                val channelNameFormat: String = matcher.replaceAll("")

                                val lowerChannelStatus = channelNameFormat.lowercase(Locale.ENGLISH)

                                if (lowerChannelStatus.contains("noselection",true)) {
                                    channelDescCount += "0"
                                } else {
                                    channelDescCount += "1"
                                    channelCount++
                                }

                                // After the fourth description the chain goes on only when at
                                // least one channel is selected; otherwise it stops and enables
                                // Preview and Send.
                                if (dataLoggerFile!!.channelDesc.size == 4) {
                                    if (channelCount != 0) {
                                        requestChannelDataType()
                                    }
                                    else {
                                        stopDataLogging()
                                        root!!.findViewById<Button>(R.id.preview).isEnabled = true
                                        root!!.findViewById<Button>(R.id.send).isEnabled = true
                                        Toast.makeText(
                                            requireActivity().applicationContext,
                                            "No Channels Selected for Datalogger",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            } else {
                                stopDataLogging()
                                Toast.makeText(
                                    requireActivity().applicationContext,
                                    "Error while fetching Datalogger channels",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                        "ParameterDetails" -> {
                            // Each parameter reply is converted with the current group and
                            // parameter indices and stored; the indices run from 0 through
                            // backupParameterCount, so a count of 9 produces 10 detail reads per
                            // group.
                            if (data.isNotEmpty()) {
                                    val parameter: ViewParameterDetails =
                                        ResponseByteConverter.parameterDetailConverter(
                                            data,
                                            groupIterator,
                                            parameterIterator
                                        )
                                    parameterDetails.add(parameter)
                                    if (parameterIterator < supportViewModel.backupParameterCount) {
                                        parameterIterator++
                                        requestParameterDetail()
                                    } else {
                                        // When a group is finished, its list goes into groupDetail
                                        // and groupDetail into finalBackupFile; the next group
                                        // starts with a GroupDetails read, and after the last one
                                        // the file is written.
                                        groupDetail.paramList = parameterDetails
                                        finalBackupFile.add(groupDetail)
                                        groupIterator++
                                        if (groupIterator < supportViewModel.backupGroupCount) {
                                            supportViewModel.backupStatus =
                                                "GroupDetails"
                                            requestGroupDetail()
                                        } else {
                                            writeBackupFile(finalBackupFile)
                                        }
                                    }
                            } else {
                                // An empty reply still writes the groups completed so far, then
                                // shows the unsuccessful backup message.
                                writeBackupFile(finalBackupFile)
                                Toast.makeText(
                                    requireActivity().applicationContext,
                                    resources.getString(R.string.unsuccess_backup),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }

                        "GroupCount" -> {
                            if (data.isNotEmpty()) {
                                // The count is taken only from a reply for 0x2111; a non-empty
                                // reply for another address is passed over in this step.
                                if (requestAddress.contentEquals(AddressByteConverter.stringToByteArray("0x2111"))) {
                                    val groupCount: Int =
                                        ResponseByteConverter.numericByteConverter(
                                            data,
                                            0.toByte(),
                                            "UINT"
                                        ).toDouble().toInt()
                                    supportViewModel.backupGroupCount = groupCount
                                    supportViewModel.backupStatus =
                                        "GroupDetails"
                                    requestGroupDetail()
                                }
                            } else {
                                stopBackupTransfer()
                                Toast.makeText(
                                    requireActivity().applicationContext,
                                    resources.getString(
                                        R.string.unsuccess_backup
                                    ),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }

                        "GroupDetails" -> {
                            // The label's last two characters are the group code and the rest is
                            // the name; e.g. "Motor 01" gives code 01, name Motor and group code
                            // "01 - Motor".
                            if (data.isNotEmpty()) {
                                val labelModel: String =
                                    ResponseByteConverter.labelModelByteConverter(
                                        data
                                    )
                                val groupName: String =
                                    labelModel.dropLast(2).trim().toString()
                                val code: String = labelModel.takeLast(2)
                                val groupCode: String = "$code - $groupName"
                                groupDetail =
                                    ViewGroupDetails(
                                        code,
                                        groupCode,
                                        ArrayList()
                                    )

                                // A new group starts with its parameter count read, which uses the
                                // groupIterator the ParameterDetails handler has already advanced.
                                supportViewModel.backupStatus =
                                    "ParameterCount"
                                requestParameterCount()
                            } else {
                                writeBackupFile(finalBackupFile)
                                Toast.makeText(
                                    requireActivity().applicationContext,
                                    resources.getString(
                                        R.string.unsuccess_backup
                                    ),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                        "ParameterCount" -> {
                            // The parameter count arrives before any detail read, so the list and
                            // index are reset here and requestParameterDetail reads index 0 first.
                            if (data.isNotEmpty()) {
                                val parameterCount: Int =
                                    ResponseByteConverter.numericByteConverter(
                                        data,
                                        0.toByte(),
                                        "UINT"
                                    ).toDouble().toInt()
                                supportViewModel.backupParameterCount = parameterCount
                                supportViewModel.backupStatus =
                                    "ParameterDetails"
                                parameterDetails = ArrayList()
                                parameterIterator = 0
                                requestParameterDetail()
                            } else {
                                writeBackupFile(finalBackupFile)
                                Toast.makeText(
                                    requireActivity().applicationContext,
                                    resources.getString(
                                        R.string.unsuccess_backup
                                    ),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                        "DataLoggerInfoFragment" -> {
                            // Addresses of the fifteen reads sent by requestDataLoggerInfo; each
                            // reply is matched against them and fills one field of dataLoggerFile
                            // or a decode setting. Inside this branch triggerType1 and
                            // triggerType2 are these local arrays, so the fields are reached
                            // through this.
                            val description1 =
                                AddressByteConverter.stringToByteArray("0x907D")
                            val description2 =
                                AddressByteConverter.stringToByteArray("0x907E")
                            val conditionA1 =
                                AddressByteConverter.stringToByteArray("0x9003")
                            val conditionA2 =
                                AddressByteConverter.stringToByteArray("0x9006")
                            val logicOperation =
                                AddressByteConverter.stringToByteArray("0x9008")
                            val triggerSatisfied =
                                AddressByteConverter.stringToByteArray("0x900B")
                            val triggerType1 =
                                AddressByteConverter.stringToByteArray("0x900E")
                            val triggerType2 =
                                AddressByteConverter.stringToByteArray("0x9010")
                            val dataPoint1 =
                                AddressByteConverter.stringToByteArray("0x900F")
                            val dataPoint2 =
                                AddressByteConverter.stringToByteArray("0x9011")
                            val value1 =
                                AddressByteConverter.stringToByteArray("0x9004")
                            val value2 =
                                AddressByteConverter.stringToByteArray("0x9007")
                            val timeLog =
                                AddressByteConverter.stringToByteArray("0x900A")
                            val powerOnDay =
                                AddressByteConverter.stringToByteArray("0x900C")
                            val powerOnMin =
                                AddressByteConverter.stringToByteArray("0x900D")
                            if (requestAddress.contentEquals(description1)) {
                                if (data.isNotEmpty()) {
                                    dataLoggerFile!!.description1 = ResponseByteConverter.labelModelByteConverter(
                                        data
                                    )
                                } else {
                                    dataLoggerFile!!.description1 = ""
                                }
                            } else if (requestAddress.contentEquals(description2)) {
                                if (data.isNotEmpty()) {
                                    dataLoggerFile!!.description2 = ResponseByteConverter.labelModelByteConverter(
                                        data
                                    )
                                } else {
                                    dataLoggerFile!!.description2 = ""
                                }
                            } else if (requestAddress.contentEquals(conditionA1)) {
                                if (data.isNotEmpty()) {

                                    // The numeric reply indexes condition1List; the item text
                                    // before its first comma, trimmed, is stored, e.g. an item "A,
                                    // B" stores "A", and an index outside the list stores an empty
                                    // operator.
                                    val condition1Index = ResponseByteConverter.numericByteConverter(data, 0, "UINT").toInt()

                                    dataLoggerFile!!.operator1 = condition1List.getOrNull(condition1Index)?.substringBefore(',')?.trim() ?: ""

                                } else {
                                    dataLoggerFile!!.operator1 = ""
                                }
                            } else if (requestAddress.contentEquals(conditionA2)) {
                                if (data.isNotEmpty()) {
                                    val condition2Index = ResponseByteConverter.numericByteConverter(data, 0, "UINT").toInt()

                                    dataLoggerFile!!.operator2 = condition2List.getOrNull(condition2Index)?.substringBefore(',')?.trim() ?: ""

                                } else {
                                    dataLoggerFile!!.operator2 = ""
                                }
                            } else if (requestAddress.contentEquals(logicOperation)) {
                                if (data.isNotEmpty()) {
                                    val logicIndex = ResponseByteConverter.numericByteConverter(data, 0, "UINT").toInt()

                                    // The logic operator is stored as the whole item name, without
                                    // the cut at a comma used for the two operators.
                                    dataLoggerFile!!.triggerOperator = logicOperationList.getOrNull(logicIndex) ?: ""
                                } else {
                                    dataLoggerFile!!.triggerOperator = ""
                                }
                            } else if (requestAddress.contentEquals(triggerSatisfied)) {
                                if (data.isNotEmpty()) {
                                    val triggerSatisfiedValue = ResponseByteConverter.numericByteConverter(data,0,"UINT").toInt()
                                    // Bit 0 sets the first entry and bit 1 the second, "O" when
                                    // set and "X" when clear; e.g. 2 gives X then O, and a value
                                    // above 3 leaves satisfied as it was.
                                    if (triggerSatisfiedValue in 0..3) {
                                        dataLoggerFile!!.satisfied = arrayListOf(if (triggerSatisfiedValue and 1 != 0) "O" else "X", if (triggerSatisfiedValue and 2 != 0) "O" else "X")
                                    }
                                } else {
                                    dataLoggerFile!!.satisfied = arrayListOf("","")

                                }
                            } else if (requestAddress.contentEquals(triggerType1)) {
                                if (data.isNotEmpty()) {
                                    val triggerType1Value = ResponseByteConverter.numericByteConverter(data, 0, "UINT").toInt()
                                    // A value of 0 selects UINT; other values are looked up in
                                    // Constants.dataLoggerDataType, falling back to the entry for
                                    // key 1 when missing, and an empty reply also uses the entry
                                    // for key 1.
                                    val triggerType1Des = if (triggerType1Value == 0) {
                                        "UINT"
                                    } else {
                                        Constants.dataLoggerDataType[triggerType1Value] ?: Constants.dataLoggerDataType[1]!!
                                    }

                                    this.triggerType1 = triggerType1Des
                                } else {
                                    val triggerType1Des = Constants.dataLoggerDataType[1]
                                    this.triggerType1 = triggerType1Des!!
                                }

                            } else if (requestAddress.contentEquals(triggerType2)) {
                                if (data.isNotEmpty()) {
                                    val triggerType2Value = ResponseByteConverter.numericByteConverter(data, 0, "UINT").toInt()
                                    val triggerType2Des = if (triggerType2Value == 0) {
                                        "UINT"
                                    } else {
                                        Constants.dataLoggerDataType[triggerType2Value] ?: Constants.dataLoggerDataType[1]!!
                                    }

                                    this.triggerType2 = triggerType2Des
                                } else {
                                    val triggerType2Des = Constants.dataLoggerDataType[1]
                                    this.triggerType2 = triggerType2Des!!
                                }

                            } else if (requestAddress.contentEquals(dataPoint1)) {
                                if (data.isNotEmpty()) {
                                    val dataPointValue = ResponseByteConverter.numericByteConverter(data, 0, "UINT").toInt()
                                    // Only 0, 1 or 2 is kept; another value leaves the previous
                                    // triggerPoint1, while an empty reply resets it to 0.
                                    if (dataPointValue in 0..2) {
                                        triggerPoint1 = dataPointValue
                                    }
                                }
                                else {
                                    triggerPoint1 = 0
                                }
                            } else if (requestAddress.contentEquals(dataPoint2)) {
                                if (data.isNotEmpty()) {
                                    val dataPointValue = ResponseByteConverter.numericByteConverter(data, 0, "UINT").toInt()
                                    if (dataPointValue in 0..2) {
                                        triggerPoint2 = dataPointValue
                                    }
                                } else {
                                    triggerPoint2 = 0
                                }
                            } else if (requestAddress.contentEquals(value1)) {
                                if (data.isNotEmpty()) {
                                    // Decoded with the data point and type stored by earlier
                                    // replies in this step, so requestDataLoggerInfo must keep
                                    // those reads ahead of value1 and value2.
                                    val value1Des = ResponseByteConverter.numericByteConverter(data, triggerPoint1.toByte(), this.triggerType1)
                                    dataLoggerFile!!.value1 = value1Des
                                } else {
                                    dataLoggerFile!!.value1 = ""
                                }
                            } else if (requestAddress.contentEquals(value2)) {
                                if (data.isNotEmpty()) {
                                    val value2Des = ResponseByteConverter.numericByteConverter(data, triggerPoint2.toByte(), this.triggerType2)
                                    dataLoggerFile!!.value2 = value2Des
                                } else {
                                    dataLoggerFile!!.value2 = ""
                                }
                            } else if (requestAddress.contentEquals(timeLog)) {
                                if (data.isNotEmpty()) {
                                    // Example: samplingTime "5", a converted value of 2 and
                                    // channelCount 2 give 2000 × 5 × 0.01 × 2 ÷ 2 = 100, stored as
                                    // "100.00"; samplingTime must hold an integer string for
                                    // toInt, and the format follows the default locale.
                                    if (channelCount == 0) {
                                        dataLoggerFile!!.timeLog = ""
                                    } else {
                                        val value = ResponseByteConverter.numericByteConverter(data, 1, "UINT").toDouble()
                                        val value1 = 2000 * dataLoggerFile!!.samplingTime.toInt() * 0.01 * value / channelCount
                                        dataLoggerFile!!.timeLog = String.format("%.2f", value1)
                                    }
                                } else {
                                    dataLoggerFile!!.timeLog = ""
                                }
                            } else if (requestAddress.contentEquals(powerOnDay)) {
                                if (data.isNotEmpty()) {
                                    val powerDay = ResponseByteConverter.numericByteConverter(data, 0, "UINT")
                                    dataLoggerFile!!.powerOnDay = powerDay
                                } else {
                                    dataLoggerFile!!.powerOnDay = ""
                                }
                            } else if (requestAddress.contentEquals(powerOnMin)) {
                                if (data.isNotEmpty()) {
                                    val powerMin = ResponseByteConverter.numericByteConverter(data, 0, "UINT")
                                    dataLoggerFile!!.powerOnMin = powerMin
                                } else {
                                    dataLoggerFile!!.powerOnMin = ""
                                }
                                // powerOnMin is the last read sent, so its reply, empty or not,
                                // completes the record and moves on to writing the file.
                                addDataLoggerData()
                            }

                        }

                        "FWVersion" -> {

                            if (data.isNotEmpty()) {
                                // Decoded with a second argument of 2 and kept as text for the
                                // backup file; the device data read follows.
                                fwVersion = ResponseByteConverter.numericByteConverter(data, 2.toByte(), "UINT")
                                requestDeviceData()
                            } else {
                                Toast.makeText(
                                    requireActivity().applicationContext,
                                    "Unable to fetch Firmware Version",
                                    Toast.LENGTH_LONG
                                ).show()
                                stopBackupTransfer()
                            }
                        }
                        "SamplingTime" -> {

                            if (data.isNotEmpty()) {

                                // Sampling time is stored before the scope reads so the time log
                                // in the last step can use it, and scopeByteData is emptied so the
                                // 80 scope replies start from an empty buffer.
                                dataLoggerFile!!.samplingTime = ResponseByteConverter.numericByteConverter(data,0.toByte(),"UINT")

                                scopeByteData = byteArrayOf()
                                requestScopeData()
                            } else {
                                stopDataLogging()
                                Toast.makeText(
                                    requireActivity().applicationContext,
                                    "Error while fetching sampling time",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                        "ChannelDataType" -> {

                            if (data.isNotEmpty()) {

                                // The channel data types are kept for channelScopeDataConverter in
                                // the StopIndex step.
                                val channelDatatypeResult=ResponseByteConverter.channelDataTypeConverter(data)

                                dataLoggerFile!!.dataType = channelDatatypeResult

                                requestSamplingTime()
                            } else {

                                stopDataLogging()
                                Toast.makeText(
                                    requireActivity().applicationContext,
                                    "Error while fetching channel data type",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                        "PreTriggerDataSize" -> {

                            if (data.isNotEmpty()) {

                                // The pre-trigger length in 16-bit words is the converted value
                                // times 20; e.g. a value of 2.5 gives 50 words, 100 bytes. A size
                                // over 4000, a negative size, or one longer than the collected
                                // scope bytes stops the chain.
                                var size = ((ResponseByteConverter.numericByteConverter(
                                    data,
                                    1.toByte(),
                                    "UINT"
                                ).toDouble() * 20)).toInt()
                                if (size > 4000 || size < 0 || size * 2 > scopeByteData.size) {
                                    stopDataLogging()
                                    Toast.makeText(
                                        context,
                                        "Error while fetching PreTrigger Size",
                                        Toast.LENGTH_LONG
                                    ).show()
                                } else {
                                    // The first size × 2 bytes of the scope buffer become the
                                    // pre-trigger part; the StopIndex step removes the same number
                                    // of bytes from scopeByteData.
                                    preTriggerData = scopeByteData.copyOfRange(
                                        0,
                                        size * 2
                                    )
                                    requestStartIndex()
                                }
                            } else {
                                stopDataLogging()
                                Toast.makeText(
                                    context,
                                    "Error while fetching PreTrigger Size",
                                    Toast.LENGTH_LONG
                                ).show()
                            }

                        }
                        "StartIndex" -> {

                            if (data.isNotEmpty()) {
                                // The start and stop indices are word positions inside the
                                // pre-trigger data, used by rearrangePreTriggerData.
                                startIndex = ResponseByteConverter.numericByteConverter(
                                    data,
                                    0.toByte(),
                                    "UINT"
                                ).toInt()
                                requestStopIndex()
                            } else {
                                stopDataLogging()
                                Toast.makeText(
                                    context,
                                    "Error while fetching Start Index",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                        "StopIndex" -> {

                            if (data.isNotEmpty()) {
                                stopIndex = ResponseByteConverter.numericByteConverter(
                                    data,
                                    0.toByte(),
                                    "UINT"
                                ).toInt()

                                // Drops the bytes already copied into preTriggerData, leaving the
                                // rest of the capture.
                                scopeByteData = scopeByteData.copyOfRange(
                                    preTriggerData.size,
                                    scopeByteData.size
                                )
                                // trim both buffers to whole samples for every channel
                                var scopeSize = scopeByteData.size / 2
                                // Example: 10 words with channelCount 3 leave 10 mod 3 = 1, so the
                                // buffer is cut to (10 / 3 × 2) × 3 = 18 bytes, nine words;
                                // channelCount is at least 1 here because ChannelDescription stops
                                // the chain at 0.
                                if (scopeSize % channelCount != 0) {
                                    scopeByteData = scopeByteData.copyOfRange(
                                        0,
                                        (scopeSize / channelCount * 2) * channelCount
                                    )
                                }
                                scopeSize = preTriggerData.size / 2
                                if (scopeSize % channelCount != 0) {
                                    preTriggerData = preTriggerData.copyOfRange(
                                        0,
                                        (scopeSize / channelCount * 2) * channelCount
                                    )
                                }

                                // The reordered pre-trigger words go first and the rest of the
                                // capture after them; the joined bytes, the channel mask and the
                                // data types are converted and appended to controllerData, then
                                // the buffer is emptied before the info reads.
                                rearrangePreTriggerData()
                                var completeScopeData = byteArrayOf()
                                completeScopeData += preTriggerData
                                completeScopeData += scopeByteData
                                dataLoggerFile!!.controllerData.addAll(ResponseByteConverter.channelScopeDataConverter(
                                    completeScopeData,
                                    channelDescCount,
                                    channelCount,
                                    dataLoggerFile!!.dataType
                                ))
                                scopeByteData = byteArrayOf()
                                requestDataLoggerInfo()
                            } else {
                                stopDataLogging()
                                Toast.makeText(
                                    context,
                                    "Error while fetching Stop Index",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the same fixed address string once per channel, four times, then hands the finished
     * record to writeDataLoggerFile.
     */
    private fun addDataLoggerData() {
        dataLoggerFile!!.channelAddress.addAll(arrayOf("00ECCC","00ECCC","00ECCC","00ECCC"))
        writeDataLoggerFile(dataLoggerFile!!)
    }

    /**
     * Reads one word at 0x901D; backupStatus is already FWVersion from startBackup, and run()
     * sends on the caller's thread rather than through an AsyncTask.
     */
    private fun requestFWVersion() {
        val request =  AddressByteConverter.stringToByteArray("0x901D")
        val size = byteArrayOf(0x00, 0x01)
        val fwVersionRequest =  BackUpFileTask(request, size)
        fwVersionRequest.run()
    }

    /**
     * Sets DeviceData before sending so the reply is routed to that branch; ten words are
     * requested.
     */
    private fun requestDeviceData() {
        supportViewModel.backupStatus =
            "DeviceData"
        val request = AddressByteConverter.stringToByteArray("0x9090")
        val size = byteArrayOf(0x00, 0x0A)
        val deviceDataRequest = BackUpFileTask(request, size)
        deviceDataRequest.run()
    }

    /**
     * Clears queued requests tagged with this fragment, writes 0x0001 to 0x9041, then after 200 ms
     * reads one word from 0x9038, whose reply decides in updateParameters whether the backup
     * starts. Handler() binds to the calling thread's looper, so this must run on a thread that
     * has one.
     */
    private fun requestUserRoleKey() {
        mainActivity.clearRequestQueue(TAG)
        val writeUserRoleTask = WriteUserRoleTask(byteArrayOf(0x90.toByte(), 0x41), byteArrayOf(0x00, 0x01))
        writeUserRoleTask.run()
        val handler = Handler()
        handler.postDelayed(
            object : Runnable {
                override fun run() {
                    val loginRequest = BackUpFileTask(byteArrayOf(0x90.toByte(), 0x38), byteArrayOf(0x00, 0x01))
                    loginRequest.run()
                }
            },
            200
        )
    }

    /**
     * Sends the one-word read at 0x2111 from a pool thread; backupStatus is already GroupCount,
     * set by the DeviceData handler.
     */
    private fun requestGroupCount() {
        @SuppressLint("StaticFieldLeak")
        class RequestGroupCount : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg voids: Void?): Void? {
                val request = AddressByteConverter.stringToByteArray("0x2111")
                val size = byteArrayOf(0x00, 0x01)
                val groupCountRequest = BackUpFileTask(request, size)
                groupCountRequest.run()
                return null
            }
        }
        RequestGroupCount().executeOnExecutor(THREAD_POOL_EXECUTOR)

    }

    /**
     * Reads ten words for group groupIterator at an address of 0x31 followed by the index as two
     * hex digits; e.g. group 10 gives "0x310a".
     */
    private fun requestGroupDetail() {
        @SuppressLint("StaticFieldLeak")
        class RequestGroupDetail : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg voids: Void?): Void? {
                var hexString: String = Integer.toHexString(groupIterator)
                hexString =
                    java.lang.String.format(
                        "%2s",
                        hexString
                    ).replace(" ".toRegex(), "0")
                val request: ByteArray = AddressByteConverter.stringToByteArray("0x31" + hexString)
                val size: ByteArray = byteArrayOf(0x00, 0x0A)
                val groupCountRequest: BackUpFileTask =
                    BackUpFileTask(
                        request,
                        size
                    )
                groupCountRequest.run()
                return null
            }
        }
        RequestGroupDetail().executeOnExecutor(THREAD_POOL_EXECUTOR)
    }

    /**
     * Builds the address from backupGroupCount + 1 and groupIterator, two hex digits each; e.g.
     * four groups and group 2 give "0502". groupIterator is read when the task runs on the pool
     * thread.
     */
    private fun requestParameterCount() {
        @SuppressLint("StaticFieldLeak")
        class RequestParameterCount : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg voids: Void?): Void? {

                val hexString1 = java.lang.String.format(
                    "%2s",
                    Integer.toHexString(supportViewModel.backupGroupCount + 1)
                )
                    .replace(" ".toRegex(), "0")
                val hexString2 =
                    java.lang.String.format("%2s", Integer.toHexString(groupIterator))
                        .replace(" ".toRegex(), "0")

                val request = AddressByteConverter.stringToByteArray(hexString1 + hexString2)
                val size = byteArrayOf(0x00, 0x01)
                val groupCountRequest = BackUpFileTask(request, size)
                groupCountRequest.run()
                return null
            }
        }
        RequestParameterCount().executeOnExecutor(THREAD_POOL_EXECUTOR)

    }

    /**
     * Reads fifteen words for parameter parameterIterator of group groupIterator, e.g. group 1 and
     * parameter 11 give "010b"; both indices are read when doInBackground runs, after the handler
     * has advanced them.
     */
    private fun requestParameterDetail() {
        @SuppressLint("StaticFieldLeak")
        class RequestParameterDetail : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg voids: Void?): Void? {
                val hexString1 = java.lang.String.format(
                    "%2s",
                    Integer.toHexString(groupIterator)
                )
                    .replace(" ".toRegex(), "0")
                val hexString2 = java.lang.String.format(
                    "%2s",
                    Integer.toHexString(parameterIterator)
                )
                    .replace(" ".toRegex(), "0")

                val request = AddressByteConverter.stringToByteArray(hexString1 + hexString2)
                val size = byteArrayOf(0x00, 0x0F)
                val groupCountRequest =
                    BackUpFileTask(
                        request,
                        size
                    )
                groupCountRequest.run()
                return null
            }

            /**
             * Runs on the main thread after the read is sent and adds one request's share of 100
             * %; e.g. 4 groups with a count of 9 give 100 / 4 / 10 = 2.5 per request, reaching 100
             * after all 40 detail reads.
             */
            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)
                val percent =
                    100.0 / supportViewModel.backupGroupCount.toDouble() / (supportViewModel.backupParameterCount.toDouble() + 1.0)
                progressPercent += percent
                mainActivity.changeProgressBar(
                    resources.getString(R.string.create_backup) + " (" + progressPercent.toInt() + "%)",
                    "Do not leave this screen, otherwise backup will be interrupted."
                )
            }
        }
        RequestParameterDetail().executeOnExecutor(THREAD_POOL_EXECUTOR)

    }

    /**
     * Writes the collected groups to the drive serial number plus SupportParameter.txt in the
     * backup folder off the main thread; on success it attaches that file, ends the backup and
     * starts the data logger, otherwise it ends the backup with a failure message.
     */
    private fun writeBackupFile(backupFile: ArrayList<ViewGroupDetails>) {
        @SuppressLint("StaticFieldLeak")
        class WriteBackupFile(private val backupFile: ArrayList<ViewGroupDetails>) :
            AsyncTask<Void?, Void?, Boolean?>() {
            /**
             * Runs on the main thread before the write; a file with the same name is deleted first
             * so the write does not meet an older copy.
             */
            override fun onPreExecute() {
                super.onPreExecute()
                mainActivity.changeProgressBar(
                    "Attaching Parameter Backup File",
                    "Do not leave this screen, otherwise this process will be interrupted."
                )
                val oldFile =
                    File(
                        supportViewModel.backupFolderPath,
                        "/" + HomePageActivity.driveSerialNumber + "SupportParameter.txt"
                    )
                if (oldFile.exists()) {
                    oldFile.delete()
                }
            }

            /**
             * context!! is read on the pool thread; the drive label, firmware version, device data
             * and groups all go into the one file.
             */
            override fun doInBackground(vararg voids: Void?): Boolean? {

                return ParamFileParser.fileWrite(
                    supportViewModel.backupFolderPath,
                    HomePageActivity.driveSerialNumber + "SupportParameter.txt",
                    (context!!.applicationContext as MainApplication).driveLabel,
                    fwVersion,
                    deviceData,
                    backupFile
                )
            }

            override fun onPostExecute(success: Boolean?) {
                super.onPostExecute(success)
                if (success!!) {

                    val fileLink = File(
                            supportViewModel.backupFolderPath,
                            "/" + HomePageActivity.driveSerialNumber + "SupportParameter.txt"
                        ).toUri()

                    // The attachment uses a file URI built from the same folder and name that the
                    // write used.
                    supportAttachAdapter.addAttachedFile(fileLink, HomePageActivity.driveSerialNumber + "SupportParameter.txt",)

                    // stopBackupTransfer clears the task flag and status before startDataLogging
                    // sets them again, so the two chains do not overlap on backupStatus.
                    stopBackupTransfer()
                    startDataLogging()
                } else {
                    stopBackupTransfer()
                    Toast.makeText(
                        activity!!.applicationContext,
                        resources.getString(R.string.unsuccess_backup),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        }
        WriteBackupFile(backupFile).executeOnExecutor(THREAD_POOL_EXECUTOR)
    }

    /**
     * Same pattern as writeBackupFile for the drive serial number plus DataLogger.txt: the old
     * file is deleted, the record is written off the main thread, and on success the file is
     * attached.
     */
    private fun writeDataLoggerFile(data: DataLogger) {
        @SuppressLint("StaticFieldLeak")
        class WriteDLFile(private val data: DataLogger) : AsyncTask<Void?, Void?, Boolean?>() {
            override fun onPreExecute() {
                super.onPreExecute()
                mainActivity.changeProgressBar(
                    "Attaching Data Logger File",
                    "Do not leave this screen, otherwise this process will be interrupted."
                )
                val oldFile =
                    File(supportViewModel.backupFolderPath, "/" + HomePageActivity.driveSerialNumber + "DataLogger.txt")
                if (oldFile.exists()) {
                    oldFile.delete()
                }
            }

            override fun doInBackground(vararg voids: Void?): Boolean? {
                return ParamFileParser.writeDataLoggerFile(
                    supportViewModel.backupFolderPath,
                    HomePageActivity.driveSerialNumber + "DataLogger.txt",
                    data
                )
            }

            override fun onPostExecute(result: Boolean?) {
                super.onPostExecute(result)
                if (result!!) {

                    val fileLink = File(
                            supportViewModel.backupFolderPath,
                            "/" + HomePageActivity.driveSerialNumber + "DataLogger.txt"
                        ).toUri()

                    supportAttachAdapter.addAttachedFile(
                        fileLink,
                        HomePageActivity.driveSerialNumber + "DataLogger.txt",
                    )

                    // The chain is ended and the progress bar hidden before Preview and Send are
                    // enabled; they are enabled here and in the no-channel path of
                    // ChannelDescription.
                    stopDataLogging()
                    root!!.findViewById<Button>(R.id.preview).isEnabled = true
                    root!!.findViewById<Button>(R.id.send).isEnabled = true
                } else {
                    stopDataLogging()
                    Toast.makeText(
                        activity!!.applicationContext,
                        resources.getString(R.string.unsuccess_backup),
                        Toast.LENGTH_LONG
                    ).show()
                }

            }
        }
        WriteDLFile(data).executeOnExecutor(THREAD_POOL_EXECUTOR)
    }

    /**
     * Sends eight-word reads for 0x907F, 0x9080, 0x9081 and 0x9082 in that order on one pool
     * thread; their replies fill channelDesc in arrival order.
     */
    private fun createDataLoggerFile() {
        @SuppressLint("StaticFieldLeak")
        class GetChannelDesc : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg voids: Void?): Void? {
                val channel1 = AddressByteConverter.stringToByteArray("0x907F")
                val channel2 = AddressByteConverter.stringToByteArray("0x9080")
                val channel3 = AddressByteConverter.stringToByteArray("0x9081")
                val channel4 = AddressByteConverter.stringToByteArray("0x9082")
                val size = byteArrayOf(0x00, 0x08)

                val channel1Request = BackUpFileTask(channel1, size)
                channel1Request.run()

                val channel2Request = BackUpFileTask(channel2, size)
                channel2Request.run()

                val channel3Request = BackUpFileTask(channel3, size)
                channel3Request.run()

                val channel4Request = BackUpFileTask(channel4, size)
                channel4Request.run()
                return null
            }
        }
        GetChannelDesc().executeOnExecutor(THREAD_POOL_EXECUTOR)
    }

    /**
     * The status is set in onPreExecute on the main thread before doInBackground sends the
     * one-word read at 0x9001, so the reply finds ChannelDataType.
     */
    private fun requestChannelDataType() {
        @SuppressLint("StaticFieldLeak")
        class GetChannelDataType : AsyncTask<Void?, Void?, Void?>() {
            override fun onPreExecute() {
                super.onPreExecute()
                supportViewModel.backupStatus = "ChannelDataType"
            }

            override fun doInBackground(vararg voids: Void?): Void? {
                val request = AddressByteConverter.stringToByteArray("0x9001")
                val size = byteArrayOf(0x00, 0x01)
                val sampleRateRequest = BackUpFileTask(request, size)
                sampleRateRequest.run()
                return null
            }
        }
        GetChannelDataType().executeOnExecutor(THREAD_POOL_EXECUTOR)
    }

    /**
     * Same pattern for the one-word read at 0x9009, routed to SamplingTime.
     */
    private fun requestSamplingTime() {
        @SuppressLint("StaticFieldLeak")
        class RequestSamplingTime : AsyncTask<Void?, Void?, Void?>() {
            override fun onPreExecute() {
                super.onPreExecute()
                supportViewModel.backupStatus = "SamplingTime"
            }

            override fun doInBackground(vararg voids: Void?): Void? {
                val request = AddressByteConverter.stringToByteArray("0x9009")
                val size = byteArrayOf(0x00, 0x01)
                val sampleRateRequest = BackUpFileTask(request, size)
                sampleRateRequest.run()
                return null
            }
        }
        RequestSamplingTime().executeOnExecutor(THREAD_POOL_EXECUTOR)
    }

    private fun requestScopeData() {
        @SuppressLint("StaticFieldLeak")
        class GetScopeData : AsyncTask<Void?, Void?, Void?>() {
            /**
             * The status is set before any of the scope reads go out.
             */
            override fun onPreExecute() {
                super.onPreExecute()
                supportViewModel.backupStatus = "ChannelScopeData"
            }

            override fun doInBackground(vararg voids: Void?): Void? {
                // 80 reads of 25 words: 5 from page 0x90, then 5 from each of the next 15 pages
                val size = byteArrayOf(0x00, 0x19)
                for (i in 0..4) {
                    // Low bytes 0x83, 0x9C, 0xB5, 0xCE and 0xE7: each read starts 25 words after
                    // the previous one.
                    val request = byteArrayOf(0x90.toByte(), (0x83 + 0x19 * i).toByte())
                    val controllerDataRequest =
                        BackUpFileTask(request, size)
                    controllerDataRequest.run()
                }
                // The high byte climbs from 0x91 to 0x9F, and each page is read at low bytes 0x00,
                // 0x19, 0x32, 0x4B and 0x64.
                var request1 = 0x91
                for (x in 0..14) {
                    for (i in 0..4) {
                        val request = byteArrayOf(request1.toByte(), (0x00 + 0x19 * i).toByte())
                        val controllerDataRequest =
                            BackUpFileTask(request, size)
                        controllerDataRequest.run()
                    }
                    request1++
                }
                return null
            }
        }
        GetScopeData().executeOnExecutor(THREAD_POOL_EXECUTOR)
    }

    /**
     * Runs synchronously from the 80th scope reply; the status changes first so the reply is
     * routed to PreTriggerDataSize.
     */
    private fun requestPreTriggerSize() {
        supportViewModel.backupStatus =
            "PreTriggerDataSize"
        val request = AddressByteConverter.stringToByteArray("0x900A")
        val size = byteArrayOf(0x00, 0x01)
        val controllerDataRequest =
            BackUpFileTask(request, size)
        controllerDataRequest.run()
    }

    /**
     * Reads one word at 0x9012, routed to StartIndex; its handler then asks for the stop index.
     */
    private fun requestStartIndex() {
        supportViewModel.backupStatus = "StartIndex"
        val request = AddressByteConverter.stringToByteArray("0x9012")
        val size = byteArrayOf(0x00, 0x01)
        val controllerDataRequest =
            BackUpFileTask(request, size)
        controllerDataRequest.run()
    }

    /**
     * Reads one word at 0x9013, routed to StopIndex, whose handler assembles the capture.
     */
    private fun requestStopIndex() {
        supportViewModel.backupStatus =
            "StopIndex"
        val request = AddressByteConverter.stringToByteArray("0x9013")
        val size = byteArrayOf(0x00, 0x01)
        val controllerDataRequest =
            BackUpFileTask(request, size)
        controllerDataRequest.run()
    }

    /**
     * Treats preTriggerData as a ring of 16-bit words and rotates it by the start and stop
     * indices; it changes nothing unless both are non-negative and fall inside the buffer.
     */
    private fun rearrangePreTriggerData() {
        if (preTriggerData.isNotEmpty() &&
            startIndex >= 0 && stopIndex >= 0 &&
            startIndex * 2 <= preTriggerData.size &&
            (stopIndex + 1) * 2 <= preTriggerData.size
        ) {
            // Example: six words with start 4 and stop 1 give words 4, 5, 0, 1, so words 2 and 3
            // are dropped.
            if (startIndex > stopIndex) {
                preTriggerData =
                    preTriggerData.copyOfRange(
                        startIndex * 2,
                        preTriggerData.size
                    ) + preTriggerData.copyOfRange(
                        0,
                        (stopIndex + 1) * 2
                    )
            } else if (startIndex < stopIndex) {
                // Example: six words with start 1 and stop 3 give words 4, 5, then 1, 2, 3, so
                // word 0 is dropped; equal indices leave the buffer unchanged.
                preTriggerData =
                    preTriggerData.copyOfRange(
                        (stopIndex + 1) * 2,
                        preTriggerData.size
                    ) + preTriggerData.copyOfRange(
                        startIndex * 2,
                        (stopIndex + 1) * 2
                    )
            }
        }
    }

    /**
     * Sends fifteen reads in order, two eight-word descriptions then thirteen one-word values,
     * with DataLoggerInfoFragment set first; the type and data point reads go out before the value
     * reads that use them, and powerOnMin goes last because its reply writes the file.
     */
    private fun requestDataLoggerInfo() {
        @SuppressLint("StaticFieldLeak")
        class GetDataLoggerInfo : AsyncTask<Void?, Void?, Void?>() {

            override fun onPreExecute() {
                super.onPreExecute()
                supportViewModel.backupStatus = "DataLoggerInfoFragment"
            }

            override fun doInBackground(vararg voids: Void?): Void? {
                val description1 = AddressByteConverter.stringToByteArray("0x907D")
                val description2 = AddressByteConverter.stringToByteArray("0x907E")

                var size = byteArrayOf(0x00, 0x08)
                var request = BackUpFileTask(description1, size)
                request.run()
                request = BackUpFileTask(description2, size)
                request.run()

                size = byteArrayOf(0x00, 0x01)
                val conditionA1 = AddressByteConverter.stringToByteArray("0x9003")
                val conditionA2 = AddressByteConverter.stringToByteArray("0x9006")
                request = BackUpFileTask(conditionA1, size)
                request.run()
                request = BackUpFileTask(conditionA2, size)
                request.run()
                val logicOperation = AddressByteConverter.stringToByteArray("0x9008")
                request = BackUpFileTask(logicOperation, size)
                request.run()
                val triggerSatisfied = AddressByteConverter.stringToByteArray("0x900B")
                request = BackUpFileTask(triggerSatisfied, size)
                request.run()
                val triggerType1 = AddressByteConverter.stringToByteArray("0x900E")
                request = BackUpFileTask(triggerType1, size)
                request.run()
                val triggerType2 = AddressByteConverter.stringToByteArray("0x9010")
                request = BackUpFileTask(triggerType2, size)
                request.run()
                val dataPoint1 = AddressByteConverter.stringToByteArray("0x900F")
                request = BackUpFileTask(dataPoint1, size)
                request.run()
                val dataPoint2 = AddressByteConverter.stringToByteArray("0x9011")
                request = BackUpFileTask(dataPoint2, size)
                request.run()
                val value1 = AddressByteConverter.stringToByteArray("0x9004")
                request = BackUpFileTask(value1, size)
                request.run()
                val value2 = AddressByteConverter.stringToByteArray("0x9007")
                request = BackUpFileTask(value2, size)
                request.run()
                val timeLog = AddressByteConverter.stringToByteArray("0x900A")
                request = BackUpFileTask(timeLog, size)
                request.run()
                val powerOnDay = AddressByteConverter.stringToByteArray("0x900C")
                request = BackUpFileTask(powerOnDay, size)
                request.run()
                val powerOnMin = AddressByteConverter.stringToByteArray("0x900D")
                request = BackUpFileTask(powerOnMin, size)
                request.run()
                return null
            }
        }
        GetDataLoggerInfo().executeOnExecutor(THREAD_POOL_EXECUTOR)
    }

    /**
     * Packs each URI into one zip at supportViewModel.attachedFile.path, naming entry i from
     * fileNames[i], so both lists must line up index by index; any exception is printed and
     * reported as false.
     */
    internal fun zip(files: ArrayList<Uri>, fileNames: ArrayList<String>): Boolean {

        val fos: FileOutputStream
        try {
            fos = FileOutputStream(supportViewModel.attachedFile.path)
            val dest = BufferedOutputStream(fos)
            val out = ZipOutputStream(dest)
            val data = ByteArray(BUFFER)
            // Each file is opened read-only through the content resolver and copied in
            // BUFFER-sized chunks until read returns -1.
            for (i in files.indices) {

                val fileDescriptor = requireContext().contentResolver.openFileDescriptor(files[i], "r")!!.fileDescriptor
                val inputStream = FileInputStream(fileDescriptor)
                val origin = BufferedInputStream(inputStream, BUFFER)
                val entry = ZipEntry(fileNames[i])
                out.putNextEntry(entry)
                var count = origin.read(data, 0, BUFFER)
                while (count != -1) {
                    out.write(data, 0, count)
                    count = origin.read(data, 0, BUFFER)
                }
                origin.close()
            }
            // Closing the zip stream finishes the archive and closes the buffered file stream
            // beneath it.
            out.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Builds a read frame with function type 3 from a two-byte address and a two-byte word count
     * and hands it to read with the app's BLEService. Nothing is sent once isBackgroundTaskOngoing
     * is false, so clearing the flag stops the reads still waiting in the pool-thread loops.
     */
    inner class BackUpFileTask(private val request: ByteArray, private val size: ByteArray) :
        Runnable {
        override fun run() {
            if (HomePageActivity.isBackgroundTaskOngoing) {
                Log.d(
                    TAG,
                    "Sending Task : " + request[0] + " " + request[1]
                )
                val loginRequest: ByteArray =
                    BLERequestBuilder()
                        .functionType(3.toByte())
                        .address(
                            byteArrayOf(
                                request[0],
                                request[1]
                            )
                        )
                        .dataSize(
                            byteArrayOf(
                                size[0],
                                size[1]
                            )
                        )
                        .build()
                // activity!! is dereferenced on whichever thread calls run, including the pool
                // threads of the request tasks.
                val bleService =
                    (activity!!.applicationContext as MainApplication).BLEService
                loginRequest.read(bleService, TAG)
            }
        }
    }

    /**
     * Same frame with function type 6 for a write; the two value bytes go in the builder's
     * dataSize slot. Used for the 0x9041 writes of 0x0001 and 0x0000.
     */
    inner class WriteUserRoleTask(private val request: ByteArray, private val data: ByteArray) :
        Runnable {
        override fun run() {
            if (HomePageActivity.isBackgroundTaskOngoing) {
                Log.d(TAG, "Sending Task : " + request[0] + " " + request[1])
                val equipmentSettingRequest: ByteArray =
                    BLERequestBuilder()
                        .functionType(6.toByte())
                        .address(
                            byteArrayOf(
                                request[0],
                                request[1]
                            )
                        )
                        .dataSize(
                            byteArrayOf(
                                data[0],
                                data[1]
                            )
                        )
                        .build()
                val bleService =
                    (activity!!.applicationContext as MainApplication).BLEService
                equipmentSettingRequest.read(bleService, TAG)
            }
        }
    }

}
