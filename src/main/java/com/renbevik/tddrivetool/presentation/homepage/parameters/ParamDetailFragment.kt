/*
 * Shows one selected drive parameter with its value, min and max, lets the user enter a new value,
 * and writes it to the connected drive over BLE. onCreateView builds the view model from the
 * parameter's show id and sets the input type from the parameter's size, while a text watcher
 * limits the decimal places typed. The onResume observer calls loadView when the connection
 * reports true, and navigates away or shows a dialog otherwise. loadView fills the fields and
 * wires the Set button, which turns the value into four hex digits, sends it through
 * ParameterDetailTask and shows a progress bar. updateData then handles the drive's reply, but
 * only while mResume is true, which the observer sets and onPause clears.
 */
package com.renbevik.tddrivetool.presentation.homepage.parameters

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renbevik.businesslayer.Builder.BLERequestBuilder
import com.renbevik.ddfparserlibrary.dataModel.ParamItemData
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.adapters.ComboParItemAdapter
import com.renbevik.tddrivetool.database.entity.ParamTB
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.presentation.homepage.read
import com.renbevik.tddrivetool.utils.converters.AddressByteConverter

import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt

class ParamDetailFragment : Fragment() {
    private var TAG = ParamDetailFragment::class.java.simpleName
    private lateinit var root: View
    private lateinit var paramDetailViewModel: ParamDetailViewModel
    /**
     * Gate for updateData: true only after the connection observer has seen a connected state and
     * before onPause, so replies arriving at other times are ignored.
     */
    private var mResume: Boolean = false
    /**
     * Last value shown or confirmed by the drive, written back into the field after any reply or
     * after an out-of-range entry.
     */
    private var currentValue: String = ""
    /**
     * Formatted value awaiting the drive's reply, copied into currentValue only when the reply
     * reports success.
     */
    private var setValue: String = ""
    lateinit var mainActivity: HomePageActivity
    /**
     * Stops a second dialog from opening when the connection state emits several disconnected
     * values in a row.
     */
    var isDialogVisible = false

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        root = inflater.inflate(R.layout.fragment_param_detail, container, false)

        // Roles below 99 address the parameter with its group number shifted by 16
        val hexadecimalStr = if(sharedRepository.getUserRoleKey() < 99) {
            // For example, show id "3-12" becomes "19-12". Without a '-', both substring calls
            // return the whole id, so "5" becomes "21-5". toInt throws if the text before '-' is
            // not an integer.
            val paramId = (requireArguments().getSerializable("selParam") as ParamTB).paramShowId.substringBefore('-').trim().toInt() + 16
            val driveId = (requireArguments().getSerializable("selParam") as ParamTB).paramShowId.substringAfter('-').trim()
            "$paramId-$driveId"
        } else
            (requireArguments().getSerializable("selParam") as ParamTB).paramShowId

        // The view model is scoped to this fragment, so the factory and its id are only used when
        // no instance exists yet.
        paramDetailViewModel =
            ViewModelProvider(
                this,
                ParamViewModelFactory(hexadecimalStr)
            )[ParamDetailViewModel::class.java]
        paramDetailViewModel.setSelectedParameter(
            requireArguments().getSerializable("selParam") as ParamTB)

        mainActivity = activity as HomePageActivity
        mainActivity.supportActionBar?.title = paramDetailViewModel.getSelectedParameter().name

        // Size 0 means integer-only input, and a negative minimum also allows a sign.
        if(paramDetailViewModel.getSelectedParameter().size.toInt() == 0){
            if (paramDetailViewModel.getSelectedParameter().min < 0.0)
                root.findViewById<EditText>(R.id.settxt).inputType =
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            else
                root.findViewById<EditText>(R.id.settxt).inputType =
                    InputType.TYPE_CLASS_NUMBER
        }else {
            if (paramDetailViewModel.getSelectedParameter().min < 0.0)
                root.findViewById<EditText>(R.id.settxt).inputType =
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or
                            InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_DECIMAL
            else
                root.findViewById<EditText>(R.id.settxt).inputType =
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
                            InputType.TYPE_NUMBER_FLAG_DECIMAL
        }

        // Enables Set only for usable text, and reverts any edit that exceeds size decimal places.
        root.findViewById<EditText>(R.id.settxt).addTextChangedListener(object :
            TextWatcher {
            // Snapshot of the text before each edit, used to undo an edit with too many decimals.
            private var beforeText = ""

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                beforeText = s.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // A lone "." or "-" or blank text cannot be parsed, so the button is disabled for
                // them.
                if (s.toString() != "." && s.toString() != "-" && s!!.isNotBlank() && s.isNotEmpty()) {
                    root.findViewById<Button>(R.id.setBtn).isEnabled = true

                    // Integer parameters need no decimal-count check.
                    if(paramDetailViewModel.getSelectedParameter().size.toInt() == 0)
                        return
                    else if( s.toString().substringAfter(DecimalFormatSymbols.getInstance(
                            Locale.ENGLISH).decimalSeparator,"").length > paramDetailViewModel.getSelectedParameter().size.toInt()
                    ){
                        // For example, with size 2, typing "1.234" gives three digits after '.',
                        // so the text goes back to "1.23". setText fires this watcher again with
                        // the reverted text, which passes the check.
                        root.findViewById<EditText>(R.id.settxt).setText(beforeText)
                        // setText moves the cursor to the start, so it is put back at the end for
                        // further typing.
                        root.findViewById<EditText>(R.id.settxt).setSelection(root.findViewById<EditText>(R.id.settxt).length())
                    }else{
                        return
                    }
                } else {
                    root.findViewById<Button>(R.id.setBtn).isEnabled = false
                    return
                }
            }
        })

        return root
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume() -> mResume = TRUE")
        // Each resume registers a fresh observer, so earlier ones on the same owner are removed
        // first to keep one handler.
        mConnectState.removeObservers(viewLifecycleOwner)
        mConnectState.observe(viewLifecycleOwner, Observer { isConnected ->
            if (isConnected != true && isResumed) {
                mResume = false
                // When the activity flag is set, the user goes straight to the monitor screen with
                // no prompt.
                if(HomePageActivity.toDisconnect)
                    findNavController().navigate(R.id.from_paramdetail_to_monitor)
                else if(!isDialogVisible) {
                    isDialogVisible = true
                    val dialog = AlertDialog.Builder(requireContext(),R.style.CustomDialogTheme).create()
                    dialog.setTitle("Bluetooth Required")
                    dialog.setMessage("Please connect to a Drive for Parameters")
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.setButton(
                        DialogInterface.BUTTON_POSITIVE, "OK"
                    ) { _, _ ->
                        isDialogVisible = false
                        dialog.dismiss()
                        // The OK path checks permissions, starts the BLE service and opens the
                        // bluetooth screen to reconnect.
                        mainActivity.checkPermissions()
                        (requireActivity().applicationContext as MainApplication).startBLEDeviceService()
                        findNavController().navigate(R.id.from_paramdetail_to_bluetooth)
                    }
                    dialog.setButton(
                        DialogInterface.BUTTON_NEGATIVE, "CANCEL"
                    ) { _, _ ->
                        isDialogVisible = false
                        dialog.dismiss()
                        findNavController().navigate(R.id.from_paramdetail_to_monitor)
                    }
                    // With both cancel paths off, only the two buttons close the dialog, and each
                    // resets isDialogVisible.
                    dialog.setCancelable(false)
                    dialog.show()
                }
            } else if(isConnected == true && isResumed) {
                // loadView runs on every connected emission while resumed, so the field is
                // refilled from the stored value each time.
                mResume = true
                loadView()
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the adapter, which holds this fragment, so the list does not keep it after the
        // view is gone.
        requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter = null
    }

    /**
     * Fills the value, min and max fields from the selected parameter, shows the sub-parameter
     * list for TDU drives, and wires the Set button.
     */
    @SuppressLint("SetTextI18n")
    private fun loadView() {
        val param = paramDetailViewModel.getSelectedParameter()
        // The number of decimals follows size, so size 2 gives "%.2f" and 3.14159 shows as "3.14".
        // The field value is formatted with an English locale, and min and max use the default locale.
        val decimalValueStr = "%." + param.size + "f"
        val paraVal = String.format(Locale.ENGLISH, decimalValueStr, param.addressValue)
        currentValue = paraVal
        val minVal = String.format(decimalValueStr, param.min)
        val maxVal = String.format(decimalValueStr, param.max)

        root.findViewById<EditText>(R.id.settxt).setText(paraVal)
        root.findViewById<TextView>(R.id.minVal).text = minVal
        root.findViewById<TextView>(R.id.maxVal).text = maxVal

        // Sub-parameters are listed only when the activity's drive label is "TDU", and the label
        // stays hidden otherwise.
        if((activity as HomePageActivity).getDriveLabel() == "TDU") {
            val subParamList = ArrayList<ParamItemData>()
            paramDetailViewModel.param.observe(viewLifecycleOwner) {
                if (it != null) {
                    if (it.subParamList.isNotEmpty()) {
                        requireView().findViewById<TextView>(R.id.paramListLbl).visibility =
                            View.VISIBLE
                        for (subParam in it.subParamList)
                            subParamList.add(subParam)
                        val verticalLayoutManager = LinearLayoutManager(context)
                        root.findViewById<RecyclerView>(R.id.recyclerview).apply {
                            layoutManager = verticalLayoutManager
                            // The adapter gets the collected sub-parameters together with this
                            // fragment.
                            adapter = ComboParItemAdapter(subParamList, this@ParamDetailFragment)
                        }
                    } else {
                        requireView().findViewById<TextView>(R.id.paramListLbl).visibility =
                            View.GONE
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.paramListLbl).visibility =
                        View.GONE
                }
            }
        }else{
            root.findViewById<TextView>(R.id.paramListLbl).visibility = View.GONE
        }

        root.findViewById<Button>(R.id.setBtn).setOnClickListener {
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the keyboard before validation so the toast or progress bar stays visible.
            imm.hideSoftInputFromWindow(root.findViewById<EditText>(R.id.settxt).applicationWindowToken, 0)
            setValue = requireView().findViewById<EditText>(R.id.settxt).editableText.toString()
            // Text that cannot be parsed becomes NaN, which fails both range comparisons below and
            // so takes the invalid-value branch.
            val newValue = setValue.toDoubleOrNull() ?: Double.NaN
            // Reformatted with the same decimal count as currentValue, so a confirmed value looks
            // like a loaded one.
            setValue = String.format(Locale.ENGLISH, decimalValueStr, newValue)

            // The range check includes both limits, so min and max themselves are accepted.
            if (newValue >= paramDetailViewModel.getSelectedParameter().min && newValue <= paramDetailViewModel.getSelectedParameter().max) {
                val startValue =
                    newValue * 10.0.pow(paramDetailViewModel.getSelectedParameter().size.toInt())
                // The value is scaled by 10^size and roundToInt rounds it to the nearest whole number. Only the
                // low four hex digits are sent, so negatives go out as 16-bit two's complement.
                // For example, 12.5 with size 1 gives 125, which becomes "0x007d", and -1 with
                // size 0 gives "ffffffff", which is cut to "0xffff".
                val hex = "0x" + Integer.toHexString(startValue.roundToInt()).takeLast(4).trim()
                    .padStart(4, '0')

                // run() is called directly on the click thread, not handed to another thread.
                ParameterDetailTask(
                    AddressByteConverter.stringToByteArray(paramDetailViewModel.getSelectedParameter().address),
                    AddressByteConverter.stringToByteArray(hex)
                ).apply {
                    run()
                }
                // The progress bar stays until updateData hides it on a reply.
                mainActivity.showProgressBar("Updating Device Value", null)
            } else {
                requireView().findViewById<EditText>(R.id.settxt).setText(currentValue)
                Toast.makeText(context, "Invalid value entered", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * Sends one write request: function type 6, the first two bytes of the parameter address, and
     * the first two bytes of the encoded value passed as size. Both arrays need at least two
     * bytes. The request goes out through the read extension on the application's BLE service, and
     * activity!! throws if the fragment is no longer attached.
     */
    inner class ParameterDetailTask(
        private val request: ByteArray,
        private val size: ByteArray
    ) : Runnable {
        override fun run() {
            Log.d(TAG, "Sending Task : " + request[0].toInt() + " " + request[1].toInt())
            val readRequest = BLERequestBuilder()
                .functionType(6.toByte())
                .address(byteArrayOf(request[0], request[1]))
                .dataSize(byteArrayOf(size[0], size[1]))
                .build()
            val applicationContext = activity!!.applicationContext as MainApplication
            readRequest.read(applicationContext.BLEService, TAG)
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause() -> mResume = FALSE")
        // Replies arriving after this point are ignored by updateData until the observer sees a
        // connection again.
        mResume = false
    }

    /**
     * Public setter for the value field. The text still goes through the watcher, so it is trimmed
     * to size decimals and enables or disables Set.
     */
    fun setParameterValueText(text: String){
        root.findViewById<EditText>(R.id.settxt).setText(text)
    }

    /**
     * Handles the drive's reply to a write. It hides the progress bar, reports success, password
     * protection or an error by toast, and then restores the field to currentValue.
     */
    @SuppressLint("SetTextI18n")
    fun updateData(data: ByteArray,requestAddress: ByteArray) {
        // Replies for address {33, 0} are not for this screen and are skipped, as are any replies
        // while not resumed.
        if (mResume && !requestAddress.contentEquals(byteArrayOf(33, 0))) {
            mainActivity.hideProgressBar()
            if (data.isNotEmpty()) {
                // The strings are parsed as decimal bytes, so "06" is 6 and "86" is 86. This reads
                // data[1], so a non-empty reply needs at least two bytes.
                if (data[1] == "06".toByte() || data[1] == "-125".toByte() || data[1] == "-122".toByte())
                    if(data[1] == "-125".toByte() || data[1] == "-122".toByte()) {
                        Toast.makeText(
                            context,
                            "Password Protected",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // Only here does the pending value become the current one, so the field
                        // shows it below.
                        currentValue = setValue
                        Toast.makeText(
                            context,
                            "Value change successful",
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }
                else if (data[1] == "86".toByte()) {
                    // The reason comes from data[2], and any code other than 1 to 3 falls to the
                    // last message.
                    val exception: String = "Write error" +
                            if (data[2] == "01".toByte())
                                "due to illegal function"
                            else if (data[2] == "02".toByte())
                                "due to illegal data address"
                            else if (data[2] == "03".toByte())
                                "due to illegal data value"
                            else
                                "due to slave device failure"

                    Toast.makeText(context, exception, Toast.LENGTH_LONG).show()
                } else
                    Toast.makeText(
                        context,
                        "Read error",
                        Toast.LENGTH_LONG
                    ).show()

                // After any non-empty reply the field shows currentValue: the new value on
                // success, the previous one otherwise.
                requireView().findViewById<EditText>(R.id.settxt).setText(currentValue)
            } else
                Toast.makeText(context, "Unable to process the request", Toast.LENGTH_LONG)
                    .show()
        }
    }
}
