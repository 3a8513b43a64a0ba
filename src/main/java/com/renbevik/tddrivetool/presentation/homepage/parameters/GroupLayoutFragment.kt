/*
 * Lists the drive's parameter groups by sending one drive request at a time and reacting to each
 * reply through a single stage field. On resume it watches the shared connection state and then
 * does one of three things: it routes to the dashboard or Bluetooth screen, it asks for a user
 * role key (only for a "TDU" drive without a stored key), or it starts reading groups. Replies
 * arrive through updateData, which moves the stages UserRole → GroupCount → GroupDesc →
 * ParamCount. The last two repeat once per group, adding each finished group to the view model,
 * before the list is bound to the RecyclerView. Choosing a row passes the group and its parameter
 * count on to the parameter screen.
 */
package com.renbevik.tddrivetool.presentation.homepage.parameters

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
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
import com.renbevik.tddrivetool.adapters.GroupAdapter
import com.renbevik.tddrivetool.database.entity.GroupTB
import com.renbevik.tddrivetool.interfaces.SelectedGroupListener
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import com.renbevik.tddrivetool.presentation.homepage.read
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.utils.converters.AddressByteConverter
import com.renbevik.tddrivetool.utils.converters.ResponseByteConverter
import com.renbevik.tddrivetool.utils.filters.EmojiRestrictFilter
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A [Fragment] listing the parameter groups read from the connected drive.
 */
class GroupLayoutFragment : Fragment(), SelectedGroupListener {

    /**
     * Holds the groups collected so far; onPause empties it, so each resume rebuilds the list from
     * the first group.
     */
    private lateinit var groupLayoutViewModel: GroupLayoutViewModel
    /**
     * Group being built across two replies: GroupDesc creates it with an empty range, and
     * ParamCount fills paramRange and adds it to the view model.
     */
    private lateinit var groupTB: GroupTB

    lateinit var mainActivity: HomePageActivity

    private var TAG: String = GroupLayoutFragment::class.java.simpleName

    /**
     * Gate for the request tasks and for updateData: true only while connected and resumed, so
     * replies and tasks that arrive after onPause or a disconnect are ignored.
     */
    var mResume = false
    /**
     * Number of groups the drive reports. The same value, plus one, is also the high byte of the
     * parameter-count address in requestParameterCount.
     */
    var groupCount = 0
    /**
     * Zero-based index of the group being read; it sets the low byte of both the description and
     * the parameter-count addresses.
     */
    var groupIterator = 0
    /**
     * Stops each connection-state callback from stacking another user role key dialog while one is
     * already open.
     */
    var userRoleDialogVisible = false
    /**
     * Kept as a field so updateData can show errors on dialogLayout and dismiss the dialog once
     * the drive confirms the key.
     */
    lateinit var alertDialog: AlertDialog
    lateinit var dialogLayout: TextInputLayout
    lateinit var dialogEditText: TextInputEditText
    /**
     * Keeps the "Bluetooth Required" dialog to a single instance; both of its buttons clear the
     * flag.
     */
    var bluetoothDialogVisible = false
    /**
     * Selects the branch of updateData that reads the next reply; it is set just before each
     * request is sent, so a reply is always read for the request that caused it.
     */
    lateinit var updateStage: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as HomePageActivity).also { mainActivity = it }
        // Scoped to this fragment, so the group list lives as long as the fragment and not just
        // its view.
        groupLayoutViewModel = ViewModelProvider(this).get(GroupLayoutViewModel::class.java)
        return inflater.inflate(R.layout.fragment_param_group, container, false)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG,"onResume() -> mResume = TRUE")
        // onResume runs on every return to the screen, so earlier observers are removed first;
        // otherwise each resume would add another observer and one state change would start
        // several request chains.
        mConnectState.removeObservers(viewLifecycleOwner)
        mConnectState.observe(viewLifecycleOwner, object : Observer<Boolean?> {
            override fun onChanged(connectionState: Boolean?) {
                // Connection changes can be delivered while the fragment is between onPause and
                // onResume; only a resumed fragment reacts to them.
                if(isResumed && connectionState != true) {
                    // Not Connected
                    mResume = false
                    // A disconnect requested by the activity goes straight back to the dashboard
                    // without asking the user to connect.
                    if(HomePageActivity.toDisconnect) {
                        findNavController().navigate(R.id.from_grouplayout_to_dashboard)
                    } else {
                        // Please connect to BLE device
                        if(!bluetoothDialogVisible) {
                            var blealetDailog: AlertDialog = AlertDialog.Builder(requireContext(),
                                R.style.CustomDialogTheme
                            ).create()
                            blealetDailog.setTitle("Bluetooth Required")
                            blealetDailog.setMessage("Please connect to a Drive for Parameters")
                            // Set before show() so a second not-connected callback does nothing
                            // while this dialog is up.
                            bluetoothDialogVisible = true
                            blealetDailog.setCanceledOnTouchOutside(false)
                            blealetDailog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        bluetoothDialogVisible = false
                                        dialog!!.dismiss()
                                        // Asks for permissions and starts the BLE service before
                                        // opening the Bluetooth screen.
                                        mainActivity.checkPermissions()
                                        (requireActivity().applicationContext as MainApplication).startBLEDeviceService()
                                        findNavController().navigate(R.id.from_grouplayout_to_bluetooth)
                                    }
                                })
                            blealetDailog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL",
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        bluetoothDialogVisible = false
                                        dialog!!.dismiss()
                                        findNavController().navigate(R.id.from_grouplayout_to_dashboard)
                                    }
                                })
                            // Together with setCanceledOnTouchOutside(false), this means only OK
                            // or CANCEL can close the dialog, and each of them clears
                            // bluetoothDialogVisible and navigates away.
                            blealetDailog.setCancelable(false)
                            blealetDailog.show()
                        }
                    }

                } else if(isResumed) {
                    // Connected
                    if(connectionState == true) {
                        // Must be true before any request task runs, because GroupLayoutTask and
                        // UserRoleKeyTask send nothing while it is false.
                        mResume = true
                        // check drive type
                        if((activity as HomePageActivity).getDriveLabel() == "TDU") {
                            // Check for user role key
                            if(sharedRepository.getUserRoleKey() < 0) {
                                // request for user role key
                                if(!userRoleDialogVisible) {
                                    // Only "TDU" drives with no stored key (a value below zero)
                                    // reach this dialog; other drives, or a stored key, go
                                    // straight to reading the group count.
                                    userRoleDialogVisible = true
                                    // Show Dialog for user key password
                                    var view = LayoutInflater.from(context).inflate(R.layout.dialog_user_key, null, false)
                                    dialogLayout = view.findViewById(R.id.layout_password)
                                    dialogLayout.visibility = View.VISIBLE
                                    dialogEditText = view.findViewById(R.id.editText)
                                    // Adds the emoji filter to the existing filters so none of the
                                    // layout's own filters are replaced.
                                    dialogEditText.filters = dialogEditText.filters + EmojiRestrictFilter()
                                    dialogEditText.inputType = InputType.TYPE_CLASS_NUMBER
                                    // -1 means no known role, so the field is prefilled only when
                                    // a previous role is remembered.
                                    if(HomePageActivity.userRole != -1) {
                                        dialogEditText.setText(HomePageActivity.userRole.toString())
                                    }
                                    alertDialog = AlertDialog
                                        .Builder(requireContext(),
                                            R.style.CustomDialogTheme)
                                        .setView(view)
                                        .setTitle(R.string.userRoleKeyTitle)
                                        .setPositiveButton(R.string.ok, null).create()
                                    alertDialog.setCanceledOnTouchOutside(false)
                                    // The back key cancels the dialog, and onCancel then leaves
                                    // the screen through onBackPressed.
                                    alertDialog.setCancelable(true)
                                    alertDialog.setOnShowListener(object : DialogInterface.OnShowListener {
                                        override fun onShow(dialog: DialogInterface?) {
                                            // The button exists only after the dialog is shown,
                                            // which is why it is looked up here.
                                            val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                            positiveButton.setOnClickListener(object : View.OnClickListener {
                                                override fun onClick(clickedView: View?) {
                                                    var editText = view!!.findViewById<TextInputEditText>(R.id.editText)
                                                    var typedValue: String = editText.editableText.toString().trim()
                                                    if(typedValue.isNotEmpty()) {

                                                        if(typedValue.length > 7) {
                                                            typedValue = typedValue.substring(0,6)
                                                        }

                                                        // create task to request for user key
                                                        var reqAddr: String = "0x9040"
                                                        // The typed decimal key goes in the two size bytes
                                                        // as four hex digits. For example, "88" becomes
                                                        // "58", then "  58", and then "0x0058".
                                                        var reqSize: String = "0x"+String.format("%4s", Integer.toHexString(Integer.parseInt(typedValue))).replace(
                                                            " ", "0")
                                                        groupCount = 0
                                                        groupIterator = 0
                                                        // Set before the task runs, so the reply is read as
                                                        // a user role key response.
                                                        updateStage = "UserRole"
                                                        // Runs on the calling (main) thread as a plain
                                                        // Runnable, not inside a coroutine.
                                                        UserRoleKeyTask(AddressByteConverter.stringToByteArray(reqAddr), AddressByteConverter.stringToByteArray(reqSize)).run()
                                                    } else {
                                                        // textinputlayout error show
                                                        dialogLayout.isErrorEnabled = true
                                                        dialogLayout.error = "User Role key cannot be empty"
                                                    }
                                                }

                                            })
                                        }

                                    })
                                    // Cancelling the key dialog clears its flag and leaves the
                                    // screen, because groups cannot be read without a key.
                                    alertDialog.setOnCancelListener(object : DialogInterface.OnCancelListener {
                                        override fun onCancel(dialog: DialogInterface?) {
                                            userRoleDialogVisible = false
                                            alertDialog!!.dismiss()
                                            mainActivity.onBackPressed()
                                        }
                                    })
                                    alertDialog.show()
                                }
                            } else {
                                // create task to read group count
                                mainActivity.setHomeResume(false)
                                groupCount = 0
                                groupIterator = 0
                                updateStage = "GroupCount"
                                // setHomeResume(false) is called above before the read starts.
                                // Every branch that ends group reading (an empty reply or the last
                                // group) hides the progress bar and sets it back to true.
                                CoroutineScope(Dispatchers.Main).launch { requestGroupCount() }
                            }
                        } else {
                            // create task to read group count
                            mainActivity.setHomeResume(false)
                            groupCount = 0
                            groupIterator = 0
                            updateStage = "GroupCount"
                            CoroutineScope(Dispatchers.Main).launch { requestGroupCount() }
                        }
                    }
                }
            }
        })
    }

    /**
     * The pause happens before the base class finishes, so pending replies and tasks check mResume
     * and stop. Clearing the list makes the next resume start from group 0.
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG,"onPause() -> mResume = FALSE")
        mResume = false
        groupLayoutViewModel.clearGroupList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the adapter from the RecyclerView when the view is destroyed.
        requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter = null
    }

    suspend fun requestGroupCount() {
        // Shown on the main thread before the request is built on Dispatchers.Default; it is
        // hidden in updateData when reading ends.
        mainActivity.showProgressBar("Getting groups", null)
        withContext(Dispatchers.Default) {
            var reqAddr: String = "0x2111"
            // Asks for one value, which the GroupCount stage reads as the number of groups.
            var reqSize: ByteArray = byteArrayOf(0, 0x01)
            GroupLayoutTask(AddressByteConverter.stringToByteArray(reqAddr), reqSize).run()
        }
    }

    suspend fun requestGroupDetail() {
        withContext(Dispatchers.Default) {
            // The low address byte is the group index in two hex digits. For example, index 5
            // gives "0x3105" and index 12 gives "0x310c".
            var reqAddr: String = "0x31" + String.format("%2s", Integer.toHexString(groupIterator)).replace(" ", "0")
            // Ten units are requested for the group description, which GroupDesc decodes as a
            // label.
            var reqSize: ByteArray = byteArrayOf(0, 0x0A)
            GroupLayoutTask(AddressByteConverter.stringToByteArray(reqAddr), reqSize).run()
        }
    }

    suspend fun requestParameterCount() {
        withContext(Dispatchers.Default) {
            // The high byte is groupCount + 1 and the low byte is the group index, both in two hex
            // digits. For example, groupCount = 3 and index 1 give "0x0401".
            var reqAddr: String = "0x"+ String.format("%2s", Integer.toHexString(groupCount+1)).replace(" ", "0") +
                    String.format("%2s", Integer.toHexString(groupIterator)).replace(" ", "0")
            var reqSize: ByteArray = byteArrayOf(0, 0x01)
            GroupLayoutTask(AddressByteConverter.stringToByteArray(reqAddr), reqSize).run()
        }
    }

    private fun loadGroupData() {
        requireView().findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerview).setHasFixedSize(true)
        // This fragment is passed in as the SelectedGroupListener, so a tapped row calls
        // onGroupSelected.
        val adapter = GroupAdapter(groupLayoutViewModel.getGroupList(), this)
        requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
    }

    // Handles a drive response according to the current request stage
    fun updateData(data: ByteArray, requestAddress: ByteArray) {
        // Replies are dropped unless the fragment is resumed and connected. Each handled branch
        // either sends the next request after setting updateStage, or ends the chain.
        if(mResume) {
            when(updateStage) {
                "UserRole" -> {
                    if(data.isNotEmpty()) {
                        // Only these three values of data[1] count as a reply to the key write.
                        // The two negative values report a protected key, and 6 reports success;
                        // any other value goes to the error branch.
                        if (data[1] == "06".toByte() || data[1] == "-125".toByte() || data[1] == "-122".toByte()) {
                            if (data[1] == "-125".toByte() || data[1] == "-122".toByte()) {
                                var errorMsg = "Password Protected"
                                HomePageActivity.userRole = -1
                                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show()
                                dialogLayout.error = errorMsg
                                dialogLayout.isErrorEnabled = true
                            } else {
                                // write successful
                                var respLareBit = Integer.toHexString(data[4].toInt()).takeLast(2)
                                var converter = String.format("%2s", Integer.toHexString(data[5].toInt()).takeLast(2)).replace(" ", "0")
                                var convertedValue = Integer.parseInt(respLareBit + converter, 16)
                                var newValue: Int
                                var newRole: Int
                                // Maps the value returned by the drive to the stored key and the
                                // remembered role. For example, 597 stores 3 and sets the role to
                                // 597. Any value not listed stores -1, so the dialog is asked for
                                // again on the next resume.
                                when (convertedValue) {
                                    7 -> { newValue = 1; newRole = 7 }
                                    88 -> { newValue = 2; newRole = 88 }
                                    597 -> { newValue = 3; newRole = 597 }
                                    7497 -> { newValue = 4; newRole = 7497 }
                                    61913 -> { newValue = 99; newRole = 61913 }
                                    else -> { newValue = -1; newRole = -1 }
                                }
                                // The stored key decides on the next resume whether the key dialog
                                // is shown at all (below zero means it is shown).
                                sharedRepository.setUserRoleKey(newValue)
                                HomePageActivity.userRole = newRole

                                userRoleDialogVisible = false
                                // The dialog stays open on error replies and closes only here,
                                // after a successful write.
                                alertDialog!!.dismiss()
                                mainActivity.setHomeResume(false)
                                updateStage = "GroupCount"
                                // create task to read group count
                                Toast.makeText(getActivity(), "Value change successful", Toast.LENGTH_LONG).show()
                                // Moves straight on to reading the group count, with the stage
                                // already set to GroupCount.
                                CoroutineScope(Dispatchers.Main).launch { requestGroupCount() }
                            }
                        } else {
                            // write or read error
                            HomePageActivity.userRole = -1
                            var errorMsg: String
                            // For this 86 code, data[2] picks the reason added to the message: 1,
                            // 2 and 3 each have their own text, and any other value counts as a
                            // device failure.
                            if (data[1] == "86".toByte()) {
                                errorMsg = "Write error"
                                if (data[2] == "01".toByte()) {
                                    errorMsg += "due to illegal function"
                                } else if (data[2] == "02".toByte()) {
                                    errorMsg += "due to illegal data address"
                                } else if (data[2] == "03".toByte()) {
                                    errorMsg += "due to illegal data value"
                                } else {
                                    errorMsg += "due to slave device failure"
                                }
                            } else {
                                errorMsg = "Read error"
                            }
                            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show()
                            dialogLayout.error = errorMsg
                            dialogLayout.isErrorEnabled = true
                        }
                    } else {
                        // An empty reply leaves the key dialog open and unchanged, shows a toast
                        // and resets the role.
                        HomePageActivity.userRole = -1
                        mainActivity.setHomeResume(true)
                        Toast.makeText(getActivity(), "Error in user role key request", Toast.LENGTH_LONG).show()
                    }
                }
                "GroupCount" -> {
                    if(data.isNotEmpty()) {
                        // The count read here limits the GroupDesc/ParamCount loop. A count of 0
                        // still makes one description request, because requestGroupDetail is sent
                        // before the index is checked.
                        groupCount = ResponseByteConverter.numericByteConverter(data, 0, "UINT").toDouble().toInt()
                        updateStage = "GroupDesc"
                        CoroutineScope(Dispatchers.Main).launch { requestGroupDetail() }
                    } else {
                        mainActivity.hideProgressBar()
                        mainActivity.setHomeResume(true)
                        Toast.makeText(getActivity(), "Unable to retrieve groups", Toast.LENGTH_LONG).show()
                    }
                }
                "GroupDesc" -> {
                    if(data.isNotEmpty()) {
                        var groupDesc: String = ResponseByteConverter.labelModelByteConverter(data)
                        // The last two characters of the decoded label are the version and the
                        // rest is the name. For example, "Motor   01" gives the name "Motor" and
                        // the version "01".
                        val label = groupDesc.dropLast(2)
                        val groupName = label.trim()
                        val version = groupDesc.takeLast(2).trim()
                        // The group number is the current index, and paramRange stays empty until
                        // the ParamCount reply fills it.
                        groupTB = GroupTB(groupIterator, version, groupName, "")
                        updateStage = "ParamCount"
                        CoroutineScope(Dispatchers.Main).launch { requestParameterCount() }
                    } else {
                        mainActivity.hideProgressBar()
                        mainActivity.setHomeResume(true)
                        loadGroupData()
                        Toast.makeText(getActivity(), "Unable to retrieve all groups", Toast.LENGTH_LONG).show()

                    }
                }
                "ParamCount" -> {
                    if(data.isNotEmpty()) {
                        var paramEndAddr: Double = ResponseByteConverter.numericByteConverter(data, 0, "UINT").toDouble()
                        // Builds the display range with an en dash. For example, index 3 and end
                        // value 25 give " 03-00 – 03-25". onGroupSelected parses this exact
                        // format, so the two must change together.
                        groupTB.paramRange = " "+String.format("%2s", ("$groupIterator")).replace(" ", "0")+"-00"+" – "+String.format("%2s", ("$groupIterator")).replace(" ", "0")+"-"+String.format("%2s", (""+paramEndAddr.toInt())).replace(" ", "0")
                        groupLayoutViewModel.addGroup(groupTB)
                        // The index is moved on only after the group has been added. The loop
                        // stops once it reaches groupCount; for example, groupCount 3 reads
                        // indices 0, 1 and 2.
                        groupIterator += 1
                        if(groupIterator < groupCount) {
                            updateStage = "GroupDesc"
                            CoroutineScope(Dispatchers.Main).launch { requestGroupDetail() }
                        } else {
                            mainActivity.hideProgressBar()
                            mainActivity.setHomeResume(true)
                            loadGroupData()
                        }
                    } else {
                        mainActivity.hideProgressBar()
                        mainActivity.setHomeResume(true)
                        // A failure partway through still shows the groups read so far.
                        loadGroupData()
                        Toast.makeText(getActivity(), "Unable to retrieve all groups", Toast.LENGTH_LONG).show()

                    }
                }
                else -> {

                }
            }
        }
    }

    /**
     * Builds a request with function type 0x03, a two-byte address and a two-byte size, and sends
     * it through the application's BLEService. Only the first two bytes of each array are used.
     */
    inner class GroupLayoutTask(private val request: ByteArray, private val size: ByteArray) : Runnable {
        override fun run() {
            if(mResume) {
                Log.d(TAG, "Sending Task : ${request[0]} ${request[1]}")
                val task: ByteArray = BLERequestBuilder()
                    .functionType(0x03)
                    .address(byteArrayOf(request[0], request[1]))
                    .dataSize(byteArrayOf(size[0], size[1]))
                    .build()
                // Tagged with this fragment's TAG when handed to the BLE service.
                task.read((activity!!.applicationContext as MainApplication).BLEService, TAG)
            }
        }
    }

    /**
     * Same as GroupLayoutTask but with function type 0x06. Here the size bytes carry the typed key
     * value, not a count.
     */
    inner class UserRoleKeyTask(private val request: ByteArray, private val size: ByteArray) :Runnable {
        override fun run() {
            if(mResume) {
                Log.d(TAG, "Sending Task : ${request[0]} ${request[1]}")
                val task: ByteArray = BLERequestBuilder()
                    .functionType(0x06)
                    .address(byteArrayOf(request[0], request[1]))
                    .dataSize(byteArrayOf(size[0], size[1]))
                    .build()
                task.read((activity!!.applicationContext as MainApplication).BLEService, TAG)
            }
        }
    }

    /**
     * Opens the parameter list of the selected group
     *
     * @param selectedGroup The group selected from the list
     */
    override fun onGroupSelected(selectedGroup: GroupTB) {
        var bundle = Bundle()
        bundle.putSerializable("selGroup", selectedGroup)
        // Takes the part after the en dash and then the number after its hyphen. For example, "
        // 03-00 – 03-25" gives "25", so paramCount is 25.
        var pCount = selectedGroup.paramRange.split("–")[1].trim().split('-')[1].trim()
        bundle.putInt("paramCount", pCount.toInt())
        findNavController().navigate(R.id.from_group_to_parameter, bundle)
    }
}
