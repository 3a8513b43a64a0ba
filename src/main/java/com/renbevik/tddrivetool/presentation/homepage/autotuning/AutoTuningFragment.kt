/*
 * Drives an autotuning screen that talks to a connected drive over BLE by reading and writing
 * registers 0x9038, 0x9039, 0x9040 and 0x903A through request packets. When the connection
 * LiveData reports true, onResume builds a fresh scheduled executor and either asks for a numeric
 * user role key (written to 0x9040) or goes straight to reading 0x9038. The reply to 0x9038 starts
 * a 500 ms poll of 0x903A, whose replies set the status text, progress icons and button states.
 * Every reply arrives through updateAutoTuningData, keyed by the address it answers. The view
 * model's mResume flag gates both sending and handling, and onPause clears it and cancels running
 * work.
 */
package com.renbevik.tddrivetool.presentation.homepage.autotuning

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.renbevik.businesslayer.Builder.BLERequestBuilder
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity.Companion.isDynamicATOn
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity.Companion.isStaticATOn
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity.Companion.toDisconnect
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import com.renbevik.tddrivetool.presentation.homepage.read
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.utils.converters.AddressByteConverter
import com.renbevik.tddrivetool.utils.filters.EmojiRestrictFilter
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.Arrays
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Holds lateinit state that only exists after certain steps: the executor after the first
 * connected emission and the dialog views after the key dialog is built, so members touching them
 * assume that order.
 */
class AutoTuningFragment : Fragment() {
    /**
     * Holds mResume, the flag every task and reply handler checks, plus the running periodic
     * futures that onPause cancels.
     */
    private lateinit var autoTuningViewModel: AutoTuningViewModel
    /**
     * Replaced on every connected emission in onResume; readStatusWord schedules on it, so status
     * polling needs a connected emission first.
     */
    private lateinit var autoTuningTaskExecutor: ScheduledThreadPoolExecutor
    /**
     * Set in onCreateView by casting the host activity, so hosting this fragment anywhere but
     * HomePageActivity fails with a ClassCastException.
     */
    lateinit var mainActivity: HomePageActivity
    /**
     * Both flags stop repeated connection emissions from stacking a second copy of the same
     * dialog; each is cleared only by that dialog's own buttons or cancel.
     */
    private var bluetoothDialogVisible = false
    private var userRoleDialogVisible = false
    /**
     * These three are assigned only on the key dialog path in onResume, yet the 0x9040 reply
     * branch reads them; within this class only that dialog's OK button writes 0x9040, which keeps
     * the order valid.
     */
    private lateinit var alertDialog: AlertDialog
    private lateinit var dialogLayout: TextInputLayout
    private lateinit var dialogEditText: TextInputEditText
    /**
     * Used as the log tag and also handed to request reads and clearRequestQueue, so it identifies
     * this screen's requests to the activity.
     */
    private var TAG = AutoTuningFragment::class.java.getSimpleName()

    /**
     * Wires the four buttons to register writes and caches the host activity; no request is sent
     * here, because mResume is still unset until a connected emission arrives in onResume.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Scoped to this fragment, so mResume and the running futures survive view recreation but
        // not removal of the fragment.
        autoTuningViewModel =ViewModelProvider(this).get(AutoTuningViewModel::class.java)
        // Inside with, this is the inflated root view, which the block returns as the fragment's
        // view.
        with(inflater.inflate(R.layout.fragment_autotuning, container, false)) {
            // Static tuning goes through a confirmation dialog before anything is written.
            findViewById<Button>(R.id.startAutoTuningBtn).setOnClickListener {
                performStaticAutoTuning()
            }

            // The dynamic dialog receives this fragment so it can reach back into it; it is shown
            // on the activity's fragment manager, not the child manager.
            findViewById<Button>(R.id.startDynamicAutoTuningBtn).setOnClickListener {
                val dialogAutotuning = DialogAutoTuning(this@AutoTuningFragment)
                dialogAutotuning.setCancelable(true)
                dialogAutotuning.show(requireActivity().supportFragmentManager, "DialogAutotuning")
            }

            // Enable writes 0 to 0x9039 and stop writes 5; run() is called directly, so the packet
            // is built and sent on the UI thread, and nothing is sent if mResume is false.
            findViewById<Button>(R.id.enableBtn).setOnClickListener {
                WriteAutoTuningTask(AddressByteConverter.stringToByteArray("0x9039"),
                    byteArrayOf(0,0)).run()
            }

            findViewById<Button>(R.id.stopAutoTuningBtn).setOnClickListener {
                WriteAutoTuningTask(AddressByteConverter.stringToByteArray("0x9039"),
                    byteArrayOf(0,5)).run()
            }
            // Cached only after the listeners are set, but clicks cannot happen before the view is
            // returned, so the listeners never see it unset.
            mainActivity = activity as HomePageActivity
            return this
        }
    }
    /**
     * Removing observers before observing again keeps exactly one observer per resume; LiveData
     * then delivers the current connection value at once, so this branch runs on every resume.
     */
    override fun onResume() {
        super.onResume()
        (mConnectState as LiveData<Boolean>).removeObservers(viewLifecycleOwner)
        (mConnectState as LiveData<Boolean>).observe(viewLifecycleOwner, Observer { mValue ->
            if (isResumed) {
                // Connected: mark the screen live, rebuild the executor and either ask for the
                // user role key or read it from the drive.
                if (mValue) {
                    autoTuningViewModel.mResume = true
                    // Pool size equals the device's processor count, e.g. 8 cores give an 8-thread
                    // pool for the status poll.
                    val numberOfCores = Runtime.getRuntime().availableProcessors()
                    // A fresh executor per connected emission, replacing and shutting down the
                    // previous one. onPause only purges it, and onDestroyView shuts it down.
                    if (::autoTuningTaskExecutor.isInitialized) {
                        autoTuningTaskExecutor.shutdownNow()
                    }
                    autoTuningTaskExecutor = ScheduledThreadPoolExecutor(numberOfCores)
                    // Cancelled futures leave the queue at once, and on shutdown neither periodic
                    // nor delayed tasks keep running, so shutdownNow fully stops polling.
                    autoTuningTaskExecutor.removeOnCancelPolicy = true
                    autoTuningTaskExecutor.continueExistingPeriodicTasksAfterShutdownPolicy = false
                    autoTuningTaskExecutor.executeExistingDelayedTasksAfterShutdownPolicy = false
                    // A stored role below zero means no accepted key; an unrecognised key is
                    // stored as -1 further down, so it leads back to this dialog.
                    if (sharedRepository.getUserRoleKey() < 0) {
                        if (!userRoleDialogVisible) {
                            userRoleDialogVisible=true
                            // Inflated with a null parent because the dialog supplies its own
                            // container.
                            val autoTuningInputView = LayoutInflater.from(context).inflate(R.layout.dialog_user_key, null, false)
                            dialogLayout = autoTuningInputView.findViewById(R.id.layout_password)
                            dialogLayout.visibility = View.VISIBLE
                            dialogEditText = autoTuningInputView.findViewById(R.id.editText)
                            val emojiFilter = EmojiRestrictFilter()
                            // Appends the emoji filter instead of replacing the array, so filters
                            // set in the layout stay active.
                            dialogEditText.filters = dialogEditText.filters + emojiFilter
                            dialogEditText.inputType = InputType.TYPE_CLASS_NUMBER
                            // Prefills the last key from the shared companion field when one is
                            // known; -1 marks none.
                            if (HomePageActivity.userRole != -1) {
                                dialogEditText.setText(HomePageActivity.userRole.toString())
                            }
                            // Passing null for the positive button and attaching the click
                            // listener in onShow keeps AlertDialog from dismissing on click, so an
                            // empty entry can show an error while the dialog stays open.
                            alertDialog = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme)
                                    .setView(autoTuningInputView)
                                    .setTitle(R.string.userRoleKeyTitle)
                                    .setPositiveButton(R.string.ok, null)
                                    .create()
                            alertDialog.setCanceledOnTouchOutside(false)
                            alertDialog.setCancelable(true)
                            alertDialog.setOnShowListener {
                                val button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                button.setOnClickListener {
                                    val pinEditTxt = autoTuningInputView.findViewById<TextInputEditText>(R.id.editText)
                                    val editTextValue = pinEditTxt.editableText.toString()
                                    // Leading and trailing spaces are dropped before the empty
                                    // check, so a blank entry is rejected.
                                    val etValue = editTextValue.trim()
                                    if (etValue.isNotEmpty()) {
                                        // Only entries longer than 7 characters are cut, and then
                                        // to the first 6, e.g. "12345678" becomes "123456", while
                                        // a 7-digit entry passes unchanged.
                                        val value = if (etValue.length > 7) {
                                            etValue.substring(0, 6)
                                        } else {
                                            etValue
                                        }
                                        // Converts the decimal key to hex padded to at least 4
                                        // digits, e.g. 7 gives "7", then "   7", then "0x0007",
                                        // and 597 gives "0x0255"; values above 0xFFFF keep their
                                        // longer hex, e.g. 123456 gives "0x1e240".
                                        val hexKey = "0x" + String.format("%4s", Integer.toHexString(value.toInt())).replace(" ", "0")
                                        // Writes the key to 0x9040; the reply is handled in
                                        // updateAutoTuningData, which closes the dialog on
                                        // success.
                                        val userRoleKeyAddress = AddressByteConverter.stringToByteArray("0x9040")
                                        mainActivity.showProgressBar("Checking autotuning status",null)
                                        mainActivity.setHomeResume(false)
                                        WriteAutoTuningTask(userRoleKeyAddress,
                                            AddressByteConverter.stringToByteArray(hexKey)).run()
                                    } else {
                                        // Both the error text and the enabled flag are set so the
                                        // TextInputLayout shows the message under the field.
                                        dialogLayout.isErrorEnabled = true
                                        dialogLayout.error = "User Role key cannot be empty"
                                    }
                                }
                            }
                            // Cancelling, by back press since outside taps are disabled, leaves
                            // the screen through the activity's back handling.
                            alertDialog.setOnCancelListener {
                                userRoleDialogVisible = false
                                alertDialog.dismiss()
                                mainActivity.onBackPressed()
                            }
                            alertDialog.show()
                        }
                    } else {
                        // A key is already stored, so the progress bar covers the read of 0x9038
                        // that leads to the status poll.
                        mainActivity.showProgressBar("Checking autotuning status",null)
                        readUserRoleKey()
                    }
                } else {
                    // Disconnected: replies and task sends stop being processed until a new
                    // connected emission.
                    autoTuningViewModel.mResume = false
                    // toDisconnect is a shared companion flag; when set, the screen returns to the
                    // dashboard without prompting.
                    if (toDisconnect) {
                        findNavController().navigate(R.id.action_from_autotuning_to_dashboard)
                    } else {
                        // Otherwise ask the user to reconnect, once, while the dialog is up.
                        if (!bluetoothDialogVisible) {
                            bluetoothDialogVisible = true
                            val dialog = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme)
                                    .create()
                            dialog.setTitle("Bluetooth Required")
                            dialog.setMessage("Please connect to a Drive for Autotuning")
                            dialog.setCanceledOnTouchOutside(false)
                            // OK checks permissions, starts the BLE device service and opens the
                            // Bluetooth screen; both buttons clear the visibility flag first so a
                            // later disconnect can show the dialog again.
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { _, _ ->
                                bluetoothDialogVisible = false
                                dialog.dismiss()
                                mainActivity.checkPermissions()
                                (requireActivity().applicationContext as MainApplication).startBLEDeviceService()
                                findNavController().navigate(R.id.action_from_autotuning_to_bluetooth)
                            }
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL") { _, _ ->
                                bluetoothDialogVisible = false
                                dialog.dismiss()
                                findNavController().navigate(R.id.action_from_autotuning_to_dashboard)
                            }
                            // Not cancelable, so the user must choose OK or CANCEL and the screen
                            // always navigates away.
                            dialog.setCancelable(false)
                            dialog.show()
                        }
                    }
                }
            }
        })
    }
    /**
     * Confirms before writing 1 to 0x9039; the drive's echo of that write then updates the buttons
     * in updateAutoTuningData.
     */
    private fun performStaticAutoTuning(){
        val dialog = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme).create()
        val headerString = resources.getString(R.string.confirm_autotuning_header)
        dialog.setTitle(headerString)
        val message = resources.getString(R.string.CONFIRM_AUTOTUNING)
        dialog.setMessage(message)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.yes)) { dialog, _ ->
            dialog.dismiss()
            // Set before the write so the status branch that reports not done keeps the start
            // buttons disabled even if the echo does not arrive.
            isStaticATOn =true
            WriteAutoTuningTask(AddressByteConverter.stringToByteArray("0x9039"),
                byteArrayOf(0, 1)).run()
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.no)) { dialog, _ ->
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Stops the executor with the view, so no status read is sent after requireView would fail.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (::autoTuningTaskExecutor.isInitialized) {
            autoTuningTaskExecutor.shutdownNow()
        }

    }

    /**
     * Clearing mResume first makes any task already queued skip sending and any late reply be
     * ignored.
     */
    override fun onPause() {
        super.onPause()
        autoTuningViewModel.mResume = false
        // Cancels only when the view model holds running futures, since cancelAllRequest assumes
        // the executor was created.
        if (autoTuningViewModel.getRunningTask().isNotEmpty())
            cancelAllRequest()
    }

    /**
     * Single entry point for replies: the request address selects a branch, and the data bytes are
     * read at fixed indexes (1 for the function byte, 2 for the error detail, 4 and 5 for register
     * bytes).
     */
    fun updateAutoTuningData(data: ByteArray, requestAddress: ByteArray) {
        // Replies that arrive while paused or disconnected are dropped.
        if(autoTuningViewModel.mResume) {
            // Reply to reading 0x9038: on success it decides whether dynamic tuning is offered and
            // starts the status poll.
            if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x9038"))) {
                if (data.isNotEmpty()) {
                    when {
                        // Function byte 0x86 or 0x87 shows a toast built from the detail byte; in
                        // this branch the progress bar stays up and no status poll starts.
                        data[1] == 0x86.toByte() || data[1] == 0x87.toByte() -> {
                            val errorMessage = if (data[1] == 0x86.toByte()) {
                                "Write error" + if (data[2] == "01".toByte())
                                    "due to illegal function"
                                else if (data[2] == "02".toByte())
                                    "due to illegal data address"
                                else if (data[2] == "03".toByte())
                                    "due to illegal data value"
                                else "due to slave device failure"
                            } else "Read error"
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
                        }
                        // "-125".toByte() and "-122".toByte() are the signed byte values -125 and
                        // -122, compared against the function byte as is.
                        data[1] == "-125".toByte() || data[1] == "-122".toByte() -> {
                            Toast.makeText(activity, "Password Protected or Communication Error", Toast.LENGTH_LONG).show()
                            mainActivity.hideProgressBar()
                            mainActivity.setHomeResume(true)
                        }
                        else -> {
                            // Dynamic tuning is shown only when data[4] is 4 or 99, decimal since
                            // "99".toByte() parses base 10.
                            requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).visibility =
                                if (data[4] == "04".toByte() || data[4] == "99".toByte()) {View.VISIBLE}
                                else {View.GONE}
                            mainActivity.setHomeResume(true)
                            // Each successful reply here schedules another 500 ms status poll on
                            // the current executor.
                            readStatusWord()
                        }
                    }
                } else {
                    // An empty reply leaves the progress bar up and starts no poll.
                    Toast.makeText(activity, "Unable to read user role key", Toast.LENGTH_LONG).show()
                    mainActivity.setHomeResume(true)
                }
            } else if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x9040"))) {
                // Reply to writing the key to 0x9040; function byte 6 (decimal "06") is the write
                // echo, and the next two values are error codes that keep the dialog open with an
                // error.
                if (data.isNotEmpty()) {
                    if (data[1] == "06".toByte() || data[1] == "-125".toByte() || data[1] == "-122".toByte()) {
                        if (data[1] == "-125".toByte() || data[1] == "-122".toByte()) {
                            HomePageActivity.userRole = -1
                            Toast.makeText(activity, "Password Protected or Communication Error", Toast.LENGTH_LONG).show()
                            dialogLayout.error = "Password Protected"
                            dialogLayout.isErrorEnabled = true
                        } else {
                            // Rebuilds the 16-bit key from the two register bytes; takeLast(2)
                            // strips the sign extension of negative bytes, so a byte of -39 gives
                            // "ffffffd9" and then "d9".
                            val highRegisterValue = Integer.toHexString(data[4].toInt()).takeLast(2)
                            // Only the low byte is padded to two digits: for 597, data[4]=0x02
                            // gives "2", data[5]=0x55 gives "55", and "255" parses to 597; for 88,
                            // "0" and "58" give "058", which is 88.
                            val lowRegisterValue = String.format("%2s", Integer.toHexString(data[5].toInt()).takeLast(2)).replace(" ", "0")
                            val userRoleKey = Integer.parseInt(highRegisterValue + lowRegisterValue, 16)
                            // Only the five listed keys are accepted; each stores its own role
                            // number (2, 1, 3, 4 or 99) while the companion field keeps the raw
                            // key, and anything else stores -1 so the dialog comes back on the
                            // next resume.
                            when (userRoleKey) {
                                88 -> {
                                    sharedRepository.setUserRoleKey(2)
                                    HomePageActivity.userRole = 88
                                }
                                7 -> {
                                    sharedRepository.setUserRoleKey(1)
                                    HomePageActivity.userRole = 7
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
                            // Clearing the flag before dismiss lets a later emission open the
                            // dialog again; dismiss, unlike cancel, does not trigger the back
                            // navigation.
                            userRoleDialogVisible = false
                            alertDialog.dismiss()
                            Toast.makeText(activity,"Value change successful",Toast.LENGTH_LONG).show()
                        }
                        // Whether the key was accepted or refused, 0x9038 is read next, so the
                        // status poll can still start.
                        readUserRoleKey()
                    } else {
                        // Any other function byte clears the cached key and shows a write or read
                        // error, then falls through to the same 0x9038 read.
                        HomePageActivity.userRole = -1
                        val errorMessage = if (data[1] == 0x86.toByte()) {
                            "Write error" + if (data[2] == "01".toByte())
                                "due to illegal function"
                            else if (data[2] == "02".toByte())
                                "due to illegal data address"
                            else if (data[2] == "03".toByte())
                                "due to illegal data value"
                            else "due to slave device failure"
                        } else "Read error"
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
                        readUserRoleKey()
                    }
                } else {
                    // An empty reply to the key write clears the cached key and does not read
                    // 0x9038, so no poll starts.
                    HomePageActivity.userRole = -1
                    Toast.makeText(activity, "Error in user role key request", Toast.LENGTH_LONG).show()
                    mainActivity.setHomeResume(true)
                }
            } else if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x903A"))) {
                // Reply to the 0x903A poll; the progress bar hides on every reply, and data[4]
                // picks one of seven states, while any other value changes nothing.
                mainActivity.hideProgressBar()
                if (data.isNotEmpty()) {
                    // 0 means not done: start buttons are re-enabled only when neither shared
                    // tuning flag is set, so a run started from this screen keeps them disabled
                    // until the drive echoes 0.
                    if (data[4] == "00".toByte()) {
                        requireView().findViewById<TextView>(R.id.autotuning_status).text ="Not done"
                        if (!isStaticATOn &&!isDynamicATOn) {
                            requireView().findViewById<Button>(R.id.startAutoTuningBtn).isEnabled=true
                            requireView().findViewById<Button>(R.id.startAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_blue_color,null))
                            requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).isEnabled=true
                            requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_blue_color,null))
                            requireView().findViewById<Button>(R.id.stopAutoTuningBtn).isEnabled=false
                            requireView().findViewById<Button>(R.id.stopAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        }
                        requireView().findViewById<Button>(R.id.enableBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.enableBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<TextView>(R.id.firstProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_button_unchecked_grey_24dp,0,0,0)
                        requireView().findViewById<TextView>(R.id.secondProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_button_unchecked_grey_24dp,0,0,0)
                        requireView().findViewById<TextView>(R.id.thirdProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_button_unchecked_grey_24dp,0,0,0)
                    } else if (data[4] == "01".toByte() || data[4] == "10".toByte()) {
                        // 1 or 10 (decimal, matching the values written for static and dynamic)
                        // marks tuning started and sets the matching shared flag; the three
                        // progress icons show one step done.
                        if (data[4] == "01".toByte()) {
                            isStaticATOn = true
                        } else {
                            isDynamicATOn = true
                        }
                        requireView().findViewById<TextView>(R.id.autotuning_status).text =resources.getString(R.string.START_TUNING)
                        requireView().findViewById<Button>(R.id.startAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.startAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        // The stop button is offered only for static runs; a dynamic run leaves it
                        // in its previous state.
                        if(!isDynamicATOn){
                            requireView().findViewById<Button>(R.id.stopAutoTuningBtn).isEnabled=true
                            requireView().findViewById<Button>(R.id.stopAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_blue_color,null))
                        }
                        requireView().findViewById<Button>(R.id.enableBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.enableBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<TextView>(R.id.firstProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_green_24dp,0,0,0)
                        requireView().findViewById<TextView>(R.id.secondProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_button_unchecked_grey_24dp,0,0,0)
                        requireView().findViewById<TextView>(R.id.thirdProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_button_unchecked_grey_24dp,0,0,0)
                    } else if (data[4] == "02".toByte()) {
                        requireView().findViewById<TextView>(R.id.autotuning_status).text =resources.getString(R.string.TUNING)
                        requireView().findViewById<Button>(R.id.startAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.startAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        if(!isDynamicATOn){
                            requireView().findViewById<Button>(R.id.stopAutoTuningBtn).isEnabled=true
                            requireView().findViewById<Button>(R.id.stopAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_blue_color,null))
                        }
                        requireView().findViewById<Button>(R.id.enableBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.enableBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<TextView>(R.id.firstProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_green_24dp,0,0,0)
                        requireView().findViewById<TextView>(R.id.secondProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_green_24dp,0,0,0)
                        requireView().findViewById<TextView>(R.id.thirdProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_button_unchecked_grey_24dp,0,0,0)
                    } else if (data[4] == "03".toByte()) {
                        requireView().findViewById<TextView>(R.id.autotuning_status).text =resources.getString(R.string.AUTOTUNING_SUCCESSFUL)
                        requireView().findViewById<Button>(R.id.startAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.startAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<Button>(R.id.stopAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.stopAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<Button>(R.id.enableBtn).isEnabled=true
                        requireView().findViewById<Button>(R.id.enableBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_blue_color,null))
                        requireView().findViewById<TextView>(R.id.firstProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_green_24dp,0,0,0)
                        requireView().findViewById<TextView>(R.id.secondProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_green_24dp,0,0,0)
                        requireView().findViewById<TextView>(R.id.thirdProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_green_24dp,0,0,0)
                    } else if (data[4] == "04".toByte()) {
                        requireView().findViewById<TextView>(R.id.autotuning_status).text =resources.getString(R.string.AUTOTUNING_FAILURE)
                        requireView().findViewById<Button>(R.id.startAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.startAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<Button>(R.id.stopAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.stopAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<Button>(R.id.enableBtn).isEnabled=true
                        requireView().findViewById<Button>(R.id.enableBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_blue_color,null))
                        requireView().findViewById<TextView>(R.id.firstProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_green_24dp,0,0,0)
                        requireView().findViewById<TextView>(R.id.secondProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_green_24dp,0,0,0)
                        requireView().findViewById<TextView>(R.id.thirdProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_error_red_24dp,0,0,0)
                    } else if (data[4] == "05".toByte()) {
                        requireView().findViewById<TextView>(R.id.autotuning_status).text =resources.getString(R.string.USER_INTERRUPTED)
                        requireView().findViewById<Button>(R.id.startAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.startAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<Button>(R.id.stopAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.stopAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<Button>(R.id.enableBtn).isEnabled=true
                        requireView().findViewById<Button>(R.id.enableBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_blue_color,null))
                        requireView().findViewById<TextView>(R.id.firstProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_green_24dp,0,0,0)
                        requireView().findViewById<TextView>(R.id.secondProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_error_red_24dp,0,0,0)
                        requireView().findViewById<TextView>(R.id.thirdProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_error_red_24dp,0,0,0)
                    } else if (data[4] == "16".toByte()) {
                        requireView().findViewById<TextView>(R.id.autotuning_status).text ="Cannot execute autotuning"
                        requireView().findViewById<Button>(R.id.startAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.startAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<Button>(R.id.stopAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.stopAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<Button>(R.id.enableBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.enableBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<TextView>(R.id.firstProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_button_unchecked_grey_24dp,0,0,0)
                        requireView().findViewById<TextView>(R.id.secondProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_button_unchecked_grey_24dp,0,0,0)
                        requireView().findViewById<TextView>(R.id.thirdProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_button_unchecked_grey_24dp,0,0,0)
                    }
                }
            } else if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x9039"))) {
                if (data.isNotEmpty()) {
                    // A start echo locks the start and enable buttons; an echo of 5 from stop
                    // matches no branch, leaving the buttons for the status poll to update.
                    if (data[5] == "01".toByte() || data[5] == "10".toByte()) {
                        if (data[5] == "01".toByte()) {
                            isStaticATOn = true
                        } else {
                            isDynamicATOn = true
                        }
                        requireView().findViewById<Button>(R.id.startAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.startAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        if(!isDynamicATOn){
                            requireView().findViewById<Button>(R.id.stopAutoTuningBtn).isEnabled=true
                            requireView().findViewById<Button>(R.id.stopAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_blue_color,null))
                        }
                        requireView().findViewById<Button>(R.id.enableBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.enableBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                    } else if (data[5] == "00".toByte()) {
                        isDynamicATOn = false
                        isStaticATOn = false
                        requireView().findViewById<Button>(R.id.startAutoTuningBtn).isEnabled=true
                        requireView().findViewById<Button>(R.id.startAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_blue_color,null))
                        requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).isEnabled=true
                        requireView().findViewById<Button>(R.id.startDynamicAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_blue_color,null))
                        requireView().findViewById<Button>(R.id.stopAutoTuningBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.stopAutoTuningBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<Button>(R.id.enableBtn).isEnabled=false
                        requireView().findViewById<Button>(R.id.enableBtn).setBackgroundColor(resources.getColor(R.color.delta_drive_stroke_color,null))
                        requireView().findViewById<TextView>(R.id.firstProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_button_unchecked_grey_24dp,0,0,0)
                        requireView().findViewById<TextView>(R.id.secondProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_button_unchecked_grey_24dp,0,0,0)
                        requireView().findViewById<TextView>(R.id.thirdProgress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_button_unchecked_grey_24dp,0,0,0)
                    }
                } else {
                    // An empty reply to any 0x9039 write shows a short failure toast and changes
                    // no state.
                    Toast.makeText(context ,"Requested Operation Failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    /**
     * Called only from onPause; it assumes the executor exists, which holds because futures are
     * stored only after a connected emission created it.
     */
    private fun cancelAllRequest() {
        Log.d(TAG, "Stopping Tasks")
        autoTuningViewModel.cancelAllTask()
        // purge drops cancelled futures, and clearing the queue removes any still-pending tasks so
        // nothing fires after pause.
        autoTuningTaskExecutor.purge()
        autoTuningTaskExecutor.queue.clear()
        Log.d(TAG, "Clearing Executor Queue")
        // Also clears this screen's requests queued in the activity, keyed by TAG.
        mainActivity.clearRequestQueue(TAG)

    }
    /**
     * Writes 10 to 0x9039, then sets the shared dynamic flag; the flag is set even when mResume is
     * false and nothing is sent.
     */
    fun dynamicAutoTuning(){
        WriteAutoTuningTask(AddressByteConverter.stringToByteArray("0x9039"),
            byteArrayOf(0,10)).run()
        isDynamicATOn = true
    }
    /**
     * Marks the home screen as not resumed, then reads one register at 0x9038; its reply drives
     * the dynamic button and starts polling.
     */
    fun readUserRoleKey(){
        mainActivity.setHomeResume(false)
        val userRoleKeyAddress = AddressByteConverter.stringToByteArray("0x9038")
        // The second argument is the register count, here one.
        AccessTask(userRoleKeyAddress, byteArrayOf(0, 0x01)).run()
    }
    /**
     * Polls 0x903A on the executor with no initial delay; each run builds and sends a fresh read
     * packet.
     */
    private fun readStatusWord(){
        val autoTuningStatusAddress = AddressByteConverter.stringToByteArray("0x903A")
        val readTask = AccessTask(autoTuningStatusAddress, byteArrayOf(0, 0x01))
        Log.d(TAG,"Sending Periodic Tasks for Status")
        // Poll the autotuning status register every 500 ms
        val future = autoTuningTaskExecutor.scheduleAtFixedRate(readTask, 0, 500, TimeUnit.MILLISECONDS)
        // Stored under "Status" so onPause sees a running task and cancels the poll.
        autoTuningViewModel.setRunningTask("Status",future)
    }
    /**
     * Builds a read request with function code 0x03 for the given address and register count; it
     * runs either directly on the caller's thread or on the executor for polling.
     */
    inner class AccessTask(private val request : ByteArray, private val size : ByteArray) : Runnable {
        override fun run() {
            // Checked on every run, so a periodic poll that is still scheduled after pause sends
            // nothing.
            if(autoTuningViewModel.mResume) {
            Log.d(TAG, "Sending Task : " + request[0] + " " + request[1])
            val requestPacket = BLERequestBuilder()
                .functionType(0x03) //Function Code
                .address(byteArrayOf(request[0],request[1]))
                .dataSize(byteArrayOf(size[0],size[1]))
                .build()
            // activity!! requires the fragment to be attached when the task runs, since the BLE
            // service comes from the application object.
            requestPacket.read((activity!!.applicationContext as MainApplication).BLEService ,TAG)
            }
        }

    }
    /**
     * Same packet shape as AccessTask but with function code 0x06, and the two data bytes go in
     * the size slot as the register value, e.g. byteArrayOf(0, 10) writes 10.
     */
    inner class WriteAutoTuningTask(private val request : ByteArray, private val data : ByteArray) : Runnable {
        override fun run() {
            // Writes are dropped while paused or disconnected, including button presses made
            // before the first connected emission.
            if (autoTuningViewModel.mResume) {
                Log.d(TAG, "Sending Task : " + request[0] + " " + request[1])
                val requestPacket = BLERequestBuilder()
                    .functionType(0x06) //Write Single Holding Register
                    .address(byteArrayOf(request[0],request[1]))
                    .dataSize(byteArrayOf(data[0],data[1]))
                    .build()
                requestPacket.read((activity!!.applicationContext as MainApplication).BLEService ,TAG)
            }
        }
    }
}
