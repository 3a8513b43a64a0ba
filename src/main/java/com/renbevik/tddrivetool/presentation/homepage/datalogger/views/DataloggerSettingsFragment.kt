/*
 * Shows and edits the datalogger trigger and waveform-channel settings kept in thirteen device
 * registers. It reads them over BLE whenever the connection state emits and writes them back when
 * the save button is pressed. Spinner item lists come from DataloggerSettingsViewModel, while
 * Constants.dataLoggerSourceMap gives each source position the datatype, scale, limits and unit
 * that shape the two trigger-level fields. Requests go out through SaveSettingsTask or
 * DataloggerEnabledTask only while HomePageActivity.isBackgroundTaskOngoing is true. Replies are
 * handled in updateData, which routes them by request address or by the save flag and counts them
 * in updateCount until thirteen have arrived. A save first reads register 0x918C and only goes on
 * to the thirteen writes when that reply allows it.
 */
package com.renbevik.tddrivetool.presentation.homepage.datalogger.views

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.renbevik.businesslayer.Builder.BLERequestBuilder
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.database.entity.ParamTB
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import com.renbevik.tddrivetool.presentation.homepage.read
import com.renbevik.tddrivetool.presentation.homepage.datalogger.viewModels.DataloggerSettingsViewModel
import com.renbevik.tddrivetool.utils.Constants
import com.renbevik.tddrivetool.utils.converters.AddressByteConverter
import com.renbevik.tddrivetool.utils.converters.ResponseByteConverter
import com.renbevik.tddrivetool.utils.filters.EditTextDoubleLimitFilter

import kotlinx.android.synthetic.main.fragment_datalogger_settings.*
import kotlinx.android.synthetic.main.fragment_datalogger_settings.view.*

import java.text.DecimalFormatSymbols
import java.util.Arrays
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Fragment for the datalogger settings form. Its value fields mirror the last values read from or
 * written to the device, and the listeners compare them with the widgets to set
 * HomePageActivity.isSaved.
 */
class DataloggerSettingsFragment : Fragment() {
    var isDialogVisible = false
    /**
     * Created in onCreateView and scoped to this fragment; it supplies one LiveData of ParamTB per
     * spinner, and the observers below turn each into an adapter.
     */
    private lateinit var dataloggerSettingsViewModel: DataloggerSettingsViewModel
    /**
     * Item-name lists behind the spinner adapters. Each is cleared and refilled when its LiveData
     * emits a ParamTB that has sub-params, so a spinner position is the index into that
     * subParamList order.
     */
    private var condition1List = ArrayList<String>()
    private var condition2List = ArrayList<String>()
    private var source1List = ArrayList<String>()
    private var source2List = ArrayList<String>()
    private var logicOperationList = ArrayList<String>()
    private var channel1List = ArrayList<String>()
    private var channel2List = ArrayList<String>()
    private var channel3List = ArrayList<String>()
    private var channel4List = ArrayList<String>()
    /**
     * Set in onCreateView by casting the host activity, so the cast throws if the fragment is
     * hosted elsewhere; it drives the progress bar and setHomeResume.
     */
    lateinit var mainActivity: HomePageActivity
    /**
     * True from startSaving until the thirteenth write reply. While it is true, updateData treats
     * every reply except the 0x918C one as a write reply, whatever its address.
     */
    private var isSaveSettingsOngoing = false
    /**
     * Log tag, and also the tag passed with each BLE request in the two task classes.
     */
    private var TAG = DataloggerSettingsFragment::class.java.simpleName

    /****************Stores the settings values******************/
    private var source1Value = 0 //Trigger Level Configuration
    /**
     * The spinner-backed values in this block are selected positions, written to and read from the
     * device as raw register numbers; updateData fills them from replies and startSaving fills
     * them from the widgets.
     */
    private var source2Value = 0 //Trigger Level Configuration
    private var condition1Value = 0 //Trigger Level Configuration
    private var condition2Value = 0 //Trigger Level Configuration
    private var logicOperatorValue = 0 //Trigger Level Configuration
    private var channel1Value = 0 //Waveform Channel
    private var channel2Value = 0 //Waveform Channel
    private var channel3Value = 0 //Waveform Channel
    private var channel4Value = 0 //Waveform Channel
    /**
     * Kept as the exact text shown in the trigger fields, because the watchers compare strings:
     * after a reply is shown as "12.5", the user must leave "12.5" in place for isSaved to stay
     * true.
     */
    private var trigger1Value = "" // Trigger Level Configuration
    private var trigger2Value = "" // Trigger Level Configuration
    /**
     * Written to the device multiplied by ten and read back with scale 1. Its Double.toString form
     * is what the pre-trigger field shows and is compared with, so a value of ten appears as
     * "10.0".
     */
    private var preTriggerValue = 0.0 //Trigger Level Configuration
    /**
     * Written and read as a plain unsigned integer with no scale.
     */
    private var samplingTimeValue = 0 //Trigger Level Configuration
    /***********************************************************/

    private var source1DataType = "UINT" //Trigger Level 1 Configuration for UINT or INT Datatypes
    /**
     * Datatype string passed to ResponseByteConverter when the trigger-2 reply is decoded; it is
     * set together with triggerLevel2Scale by the source-2 listener or the 0x9184 reply.
     */
    private var source2DataType = "UINT" //Trigger Level 2 Configuration
    /**
     * Number of decimals allowed in trigger field 1 and the power of ten used to encode it. With
     * scale 2, a typed 1.25 is written as 125. It comes from entry [1] of the chosen source in
     * dataLoggerSourceMap.
     */
    private var triggerLevel1Scale = 0
    private var triggerLevel2Scale = 0

    /**
     * True until the first complete read cycle ends at the 0x9180 reply. While it is true, the
     * source listeners only reconfigure input type and filters, so the trigger values loaded from
     * the device are not wiped.
     */
    var isStarting = true

    /**
     * Reset to zero before each read cycle and each save. During a save every reply counts; during
     * a read only non-empty replies count. Thirteen means all registers were covered.
     */
    var updateCount = 0

    /**
     * Builds the form: adapters filled from ViewModel observers, selection listeners, text
     * watchers and the save button. The two source listeners are created here but are attached to
     * their spinners only in updateData, after the matching source reply.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.fragment_datalogger_settings, container, false)

        mainActivity = activity as HomePageActivity
        dataloggerSettingsViewModel =
                ViewModelProvider(this).get(DataloggerSettingsViewModel::class.java)

        // Every observer below follows one pattern. An empty subParamList is ignored so the
        // current adapter stays; otherwise the list is rebuilt and a new adapter is set on the
        // matching spinner. itemName!! throws if any entry has a null name.
        dataloggerSettingsViewModel.condition1.observe(viewLifecycleOwner, object : Observer<ParamTB> {
            override fun onChanged(condition1TB: ParamTB) {
                if (condition1TB.subParamList.isNotEmpty()) {
                    condition1List.clear()
                    for (data in condition1TB.subParamList) {
                        condition1List.add(data.itemName!!)
                    }
                    val adapter = ArrayAdapter(
                            requireContext(),
                            R.layout.item_spinner_datalogger_settings,
                            condition1List
                    )
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    // spinner is the condition-1 control; its position is what startSaving writes
                    // to 0x9182.
                    val targetSpinner = root.findViewById<View>(R.id.spinner) as Spinner
                    targetSpinner.adapter = adapter
                }
            }

        })

        // Fills the source-1 spinner (spinner2). Its positions are also used as keys into
        // Constants.dataLoggerSourceMap, so the list order has to line up with those keys.
        dataloggerSettingsViewModel.source1.observe(viewLifecycleOwner, object : Observer<ParamTB> {
            override fun onChanged(src1TB: ParamTB) {
                if (src1TB.subParamList.isNotEmpty()) {
                    source1List.clear()
                    for (data in src1TB.subParamList) {
                        source1List.add(data.itemName!!)
                    }
                    val adapter = ArrayAdapter(
                            requireContext(),
                            R.layout.item_spinner_datalogger_settings,
                            source1List
                    )
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    val targetSpinner = root.findViewById<View>(R.id.spinner2) as Spinner
                    targetSpinner.adapter = adapter
                }
            }

        })

        // Condition-2 list for spinner4, whose position is written to 0x9185.
        dataloggerSettingsViewModel.condition2.observe(viewLifecycleOwner, object : Observer<ParamTB> {
            override fun onChanged(condition2TB: ParamTB) {
                if (condition2TB.subParamList.isNotEmpty()) {
                    condition2List.clear()
                    for (data in condition2TB.subParamList) {
                        condition2List.add(data.itemName!!)
                    }
                    val adapter = ArrayAdapter(
                            requireContext(),
                            R.layout.item_spinner_datalogger_settings,
                            condition2List
                    )
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    val targetSpinner = root.findViewById<View>(R.id.spinner4) as Spinner
                    targetSpinner.adapter = adapter
                }
            }

        })

        // Source-2 list for spinner5; like source 1, its positions key into dataLoggerSourceMap.
        dataloggerSettingsViewModel.source2.observe(viewLifecycleOwner, object : Observer<ParamTB> {
            override fun onChanged(src2TB: ParamTB) {
                if (src2TB.subParamList.isNotEmpty()) {
                    source2List.clear()
                    for (data in src2TB.subParamList) {
                        source2List.add(data.itemName!!)
                    }
                    val adapter = ArrayAdapter(
                            requireContext(),
                            R.layout.item_spinner_datalogger_settings,
                            source2List
                    )
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    val targetSpinner = root.findViewById<View>(R.id.spinner5) as Spinner
                    targetSpinner.adapter = adapter
                }
            }

        })

        // Logic-operation list for spinner3, whose position is written to 0x9187.
        dataloggerSettingsViewModel.logicOperation.observe(viewLifecycleOwner, object : Observer<ParamTB> {
            override fun onChanged(logicOperationTB: ParamTB) {
                if (logicOperationTB.subParamList.isNotEmpty()) {
                    logicOperationList.clear()
                    for (data in logicOperationTB.subParamList) {
                        logicOperationList.add(data.itemName!!)
                    }
                    val adapter = ArrayAdapter(
                            requireContext(),
                            R.layout.item_spinner_datalogger_settings,
                            logicOperationList
                    )
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    val targetSpinner = root.findViewById<View>(R.id.spinner3) as Spinner
                    targetSpinner.adapter = adapter
                }
            }

        })

        // The four channel lists go to spinner6 through spinner9, whose positions are written to
        // 0x917D, 0x917E, 0x917F and 0x9180.
        dataloggerSettingsViewModel.channel1.observe(viewLifecycleOwner, object : Observer<ParamTB> {
            override fun onChanged(channel1TB: ParamTB) {
                if (channel1TB.subParamList.isNotEmpty()) {
                    channel1List.clear()
                    for (data in channel1TB.subParamList) {
                        channel1List.add(data.itemName!!)
                    }
                    val adapter = ArrayAdapter(
                            requireContext(),
                            R.layout.item_spinner_datalogger_settings,
                            channel1List
                    )
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    val targetSpinner = root.findViewById<View>(R.id.spinner6) as Spinner
                    targetSpinner.adapter = adapter
                }
            }

        })

        dataloggerSettingsViewModel.channel2.observe(viewLifecycleOwner, object : Observer<ParamTB> {
            override fun onChanged(channel2TB: ParamTB) {
                if (channel2TB.subParamList.isNotEmpty()) {
                    channel2List.clear()
                    for (data in channel2TB.subParamList) {
                        channel2List.add(data.itemName!!)
                    }
                    val adapter = ArrayAdapter(
                            requireContext(),
                            R.layout.item_spinner_datalogger_settings,
                            channel2List
                    )
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    val targetSpinner = root.findViewById<View>(R.id.spinner7) as Spinner
                    targetSpinner.adapter = adapter
                }
            }

        })

        dataloggerSettingsViewModel.channel3.observe(viewLifecycleOwner, object : Observer<ParamTB> {
            override fun onChanged(channel3TB: ParamTB) {
                if (channel3TB.subParamList.isNotEmpty()) {
                    channel3List.clear()
                    for (data in channel3TB.subParamList) {
                        channel3List.add(data.itemName!!)
                    }
                    val adapter = ArrayAdapter(
                            requireContext(),
                            R.layout.item_spinner_datalogger_settings,
                            channel3List
                    )
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    val targetSpinner = root.findViewById<View>(R.id.spinner8) as Spinner
                    targetSpinner.adapter = adapter
                }
            }

        })

        dataloggerSettingsViewModel.channel4.observe(viewLifecycleOwner, object : Observer<ParamTB> {
            override fun onChanged(channel4TB: ParamTB) {
                if (channel4TB.subParamList.isNotEmpty()) {
                    channel4List.clear()
                    for (data in channel4TB.subParamList) {
                        channel4List.add(data.itemName!!)
                    }
                    val adapter = ArrayAdapter(
                            requireContext(),
                            R.layout.item_spinner_datalogger_settings,
                            channel4List
                    )
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    val targetSpinner = root.findViewById<View>(R.id.spinner9) as Spinner
                    targetSpinner.adapter = adapter
                }
            }

        })

        /****************** Source 1*******************/
        source1Listener = object : AdapterView.OnItemSelectedListener {
            // Reconfigures trigger field 1 for the chosen source. Only "UINT" counts as unsigned
            // and only a scale of "0" means integer-only, so any other datatype gets the signed
            // flag and any other scale allows a decimal point.
            override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
            ) {
                // Entry layout used throughout: [0] datatype, [1] scale as a digit string, [2] and
                // [3] the two limits given to EditTextDoubleLimitFilter, [4] the unit text. The !!
                // throws if the position has no map entry.
                val selectedItem = Constants.dataLoggerSourceMap[position]!!

                if (selectedItem[0] == "UINT") { // when the source datatype is UINT
                    if (selectedItem[1] == "0") { // when the scale is 0
                        root.settxt.inputType = InputType.TYPE_CLASS_NUMBER
                    }
                    else{ //when the scale is positive
                        root.settxt.inputType = (InputType.TYPE_CLASS_NUMBER
                                or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                    }
                }
                else{ //when the source datatype is INT
                    if (selectedItem[1] == "0") { //when the scale is 0
                        root.settxt.inputType = (InputType.TYPE_CLASS_NUMBER
                                or InputType.TYPE_NUMBER_FLAG_SIGNED)
                    }
                    else{ //when the scale is positive
                        root.settxt.inputType = (InputType.TYPE_CLASS_NUMBER
                                or InputType.TYPE_NUMBER_FLAG_DECIMAL
                                or InputType.TYPE_NUMBER_FLAG_SIGNED)
                    }
                }
                // The scale drives both the decimal-count check in the text watcher and the power
                // of ten in startSaving; the datatype is used when the 0x9183 reply is decoded.
                source1DataType = selectedItem[0] //UINT or INT
                triggerLevel1Scale = selectedItem[1].toInt() //Scale

                // Emptying the filter array first leaves only the new source's limit filter in
                // place; the reply handlers in updateData append to the existing array instead.
                root.settxt.filters = emptyArray()
                root.settxt.filters += EditTextDoubleLimitFilter(
                        selectedItem[2],
                        selectedItem[3]
                )
                // Once loading is over, a new source makes the old trigger text meaningless.
                // setText("") fires the watcher before trigger1Value is cleared, so the old value
                // no longer matches and isSaved ends false. The source value is updated so the
                // spinner and stored value agree.
                if (!isStarting) {
                    root.findViewById<EditText>(R.id.settxt).setText("")
                    root.findViewById<TextView>(R.id.trigger1unit).text = selectedItem[4]
                    trigger1Value = ""
                    source1Value = position
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Sets the shared flag to whether the selection equals the stored condition1Value: with 2
        // stored, picking 3 gives false and going back to 2 gives true. The flag holds only the
        // result of whichever control fired last.
        val conditionSpinner = root.findViewById<View>(R.id.spinner) as Spinner
        conditionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
            ) {
                HomePageActivity.isSaved = condition1Value == position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        /****************** Source 2*******************/
        source2Listener = object : AdapterView.OnItemSelectedListener {
            // Mirror of the source-1 listener for settxt1, trigger2unit, trigger2Value,
            // triggerLevel2Scale and source2Value.
            override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
            ) {
                val selectedItem = Constants.dataLoggerSourceMap[position]!!

                if (selectedItem[0] == "UINT") { // when the source datatype is UINT
                    if (selectedItem[1] == "0") { // when the scale is 0
                        root.settxt1.inputType = InputType.TYPE_CLASS_NUMBER
                    }
                    else{ //when the scale is positive
                        root.settxt1.inputType = (InputType.TYPE_CLASS_NUMBER
                                or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                    }
                }
                else{ //when the source datatype is INT
                    if (selectedItem[1] == "0") { //when the scale is 0
                        root.settxt1.inputType = (InputType.TYPE_CLASS_NUMBER
                                or InputType.TYPE_NUMBER_FLAG_SIGNED)
                    }
                    else{ //when the scale is positive
                        root.settxt1.inputType = (InputType.TYPE_CLASS_NUMBER
                                or InputType.TYPE_NUMBER_FLAG_DECIMAL
                                or InputType.TYPE_NUMBER_FLAG_SIGNED)
                    }
                }
                source2DataType = selectedItem[0] //UINT or INT
                triggerLevel2Scale = selectedItem[1].toInt() //Scale

                root.settxt1.filters = emptyArray()
                root.settxt1.filters += EditTextDoubleLimitFilter(
                        selectedItem[2],
                        selectedItem[3]
                )

                if (!isStarting) {
                    root.findViewById<EditText>(R.id.settxt1).setText("")
                    root.findViewById<TextView>(R.id.trigger2unit).text = selectedItem[4]
                    trigger2Value = ""
                    source2Value = position
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Same comparison pattern against condition2Value.
        val condition2Spinner = root.findViewById<View>(R.id.spinner4) as Spinner
        condition2Spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
            ) {
                HomePageActivity.isSaved = condition2Value == position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Same comparison pattern against logicOperatorValue.
        val logicOperatorSpinner =
                root.findViewById<View>(R.id.spinner3) as Spinner
        logicOperatorSpinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                    ) {
                        HomePageActivity.isSaved =
                                logicOperatorValue == position
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }

        // This and the next three listeners compare the channel spinners with channel1Value to
        // channel4Value in the same way.
        val channel1Spinner = root.findViewById<View>(R.id.spinner6) as Spinner
        channel1Spinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                    ) {
                        HomePageActivity.isSaved = channel1Value == position
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }

        val channel2Spinner = root.findViewById<View>(R.id.spinner7) as Spinner
        channel2Spinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                    ) {
                        HomePageActivity.isSaved = channel2Value == position
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }

        val channel3Spinner = root.findViewById<View>(R.id.spinner8) as Spinner
        channel3Spinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                    ) {
                        HomePageActivity.isSaved = channel3Value == position
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }

        val channel4Spinner = root.findViewById<View>(R.id.spinner9) as Spinner
        channel4Spinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                    ) {
                        HomePageActivity.isSaved = channel4Value == position
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }

        /******** editText changed here****************/

        /******************* Trigger Level 1***********************/
        root.settxt.addTextChangedListener(object : TextWatcher {
            // Text before the current edit, captured in beforeTextChanged so afterTextChanged can
            // put it back.
            var beforeText = ""
            override fun afterTextChanged(s: Editable?) {
                val text: String = s.toString()
                // Locale.ENGLISH fixes the separator to '.', whatever the device locale. Text with
                // no '.' yields an empty suffix and so zero decimals.
                val symbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH)
                val decimalsLength: Int =
                        text.substringAfter(symbols.decimalSeparator, "").length
                // Example at scale 1: "12.3" plus a typed 4 becomes "12.34", which has 2 decimals,
                // more than 1. The text reverts to "12.3" and the cursor goes to index 3, just
                // before the last character.
                if (decimalsLength > triggerLevel1Scale) {
                    // setText calls this watcher again; the restored text passes the check, so the
                    // revert does not repeat.
                    root.settxt.setText(beforeText)
                    root.settxt.setSelection(beforeText.length - 1)
                }
                // Compared after any revert, so the flag reflects the text that actually stays in
                // the field.
                HomePageActivity.isSaved = root.settxt.text.toString() == trigger1Value
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                beforeText = s.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        /******************* Trigger Level 2***********************/
        root.settxt1.addTextChangedListener(object : TextWatcher {
            // Same decimal limit as trigger 1, using triggerLevel2Scale from the source-2
            // configuration.
            var beforeText = ""
            override fun afterTextChanged(s: Editable?) {
                val text: String = s.toString()
                val symbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH)
                val decimalsLength: Int =
                        text.substringAfter(symbols.decimalSeparator, "").length
                if (decimalsLength > triggerLevel2Scale) {
                    root.settxt1.setText(beforeText)
                    root.settxt1.setSelection(beforeText.length - 1)
                }
                HomePageActivity.isSaved = root.settxt1.text.toString() == trigger2Value
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                beforeText = s.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        /******************* Sampling Time***********************/
        root.settxt2.filters += EditTextDoubleLimitFilter("1", "200")
        // The filter added just above receives the limits "1" and "200" and is appended to any
        // layout filters. The saved check compares the text with samplingTimeValue as a plain
        // integer string.
        root.settxt2.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                HomePageActivity.isSaved =
                        root.settxt2.text.toString() == samplingTimeValue.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        /******************* Pre Trigger Time***********************/
        root.settxt4.filters += EditTextDoubleLimitFilter("0", "100")
        // Allows at most one decimal, which matches the times-ten encoding in startSaving. The
        // comparison uses Double.toString, so "10" does not match a stored 10.0 but "10.0" does.
        root.settxt4.addTextChangedListener(object : TextWatcher {
            var beforeText = ""
            override fun afterTextChanged(s: Editable?) {
                val text: String = s.toString()
                val symbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH)
                val decimalsLength: Int =
                        text.substringAfter(symbols.decimalSeparator, "").length
                if (decimalsLength > 1) {
                    root.settxt4.setText(beforeText)
                    root.settxt4.setSelection(beforeText.length - 1)
                }
                HomePageActivity.isSaved =
                        root.settxt4.text.toString() == preTriggerValue.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                beforeText = s.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Saving starts only when checkEmptyFields finds every field usable.
        root.savesettings.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!checkEmptyFields()) {
                    saveSettings()
                }
            }
        })

        return root
    }

    private fun checkEmptyFields(): Boolean{
        if (settxt.text.isBlank() || settxt.text.toString() == "." || settxt.text.toString() == "-")
        {
            Toast.makeText(context, "Trigger level 1 cannot be empty",
                    Toast.LENGTH_SHORT).show()
            return true
        }
        else if (settxt1.text.isBlank() || settxt1.text.toString() == "." || settxt1.text.toString() == "-")
        {
            Toast.makeText(context, "Trigger level 2 cannot be empty",
                    Toast.LENGTH_SHORT).show()
            return true
        }
        else if (settxt2.text.isBlank())
        {
            Toast.makeText(context, "Sampling time field cannot be empty",
                    Toast.LENGTH_SHORT).show()
            return true
        }
        else if (settxt4.text.isBlank() || settxt4.text.toString() == ".")
        {
            Toast.makeText(context, "Pre-trigger field cannot be empty",
                    Toast.LENGTH_SHORT).show()
            return true
        }
        else{
            return false
        }
    }

    /**
     * Shows progress, disables the home buttons and raises isBackgroundTaskOngoing, without which
     * the tasks send nothing. It then reads the one register at 0x918C; the actual writes begin
     * from updateData once that reply permits them.
     */
    private fun saveSettings() {
        mainActivity.showProgressBar("Saving Datalogger Settings",null)
        mainActivity.setHomeResume(false)
        HomePageActivity.isBackgroundTaskOngoing = true
        val datalogger_enabled_address_int = "0x918C"
        DataloggerEnabledTask(
                addr = AddressByteConverter.stringToByteArray(datalogger_enabled_address_int),
                datasize = byteArrayOf(0x00, 0x01)
        ).run()
    }

    /**
     * Kept as fields so updateData can attach them after a source reply and onPause can detach
     * them. They are set in onCreateView, so reaching updateData's source branches before then
     * would throw on the uninitialized property.
     */
    private lateinit var source1Listener: AdapterView.OnItemSelectedListener
    private lateinit var source2Listener: AdapterView.OnItemSelectedListener
    /**
     * Reads each widget, stores the value in its field and writes 13 registers in a fixed order.
     * Each value is sent as four zero-padded hex digits: position 5 becomes "5", then "   5", then
     * "0005", then "0x0005". Only two value bytes reach the request, so values must fit in 16
     * bits.
     */
    private fun startSaving() {
        // Resetting the counter lets the thirteenth reply of this save close it.
        updateCount = 0
        isSaveSettingsOngoing = true
        source1Value = requireView().findViewById<Spinner>(R.id.spinner2).selectedItemPosition
        var temp = String.format("%4s", Integer.toHexString(source1Value)).replace(" ", "0")
        SaveSettingsTask(
                addr = AddressByteConverter.stringToByteArray("0x9181"),
                value = AddressByteConverter.stringToByteArray("0x$temp")
        ).run()

        condition1Value = requireView().findViewById<Spinner>(R.id.spinner).selectedItemPosition
        temp = String.format("%4s", Integer.toHexString(condition1Value)).replace(" ", "0")
        SaveSettingsTask(
                addr = AddressByteConverter.stringToByteArray("0x9182"),
                value = AddressByteConverter.stringToByteArray("0x$temp")
        ).run()

        trigger1Value = requireView().findViewById<EditText>(R.id.settxt).text.toString()
        // Scales the typed value to the register's integer form by 10^scale. roundToInt() rounds
        // to the nearest integer.
        val finalValue = (trigger1Value.toDouble() * 10.0.pow(triggerLevel1Scale.toDouble())).roundToInt()
        // takeLast(4) keeps the low 16 bits of the two's-complement hex. Typed -10 at scale 0
        // gives "fffffff6", then "fff6". Typed 12.5 at scale 1 gives 125, then "7d", which is
        // padded to "007d".
        temp =
            Integer.toHexString(finalValue).takeLast(4).trim()
        SaveSettingsTask(
                addr = AddressByteConverter.stringToByteArray("0x9183"),
                value = AddressByteConverter.stringToByteArray("0x${String.format("%4s", temp).replace(" ", "0")}")
        ).run()

        source2Value = requireView().findViewById<Spinner>(R.id.spinner5).selectedItemPosition
        temp = String.format("%4s", Integer.toHexString(source2Value)).replace(" ", "0")
        SaveSettingsTask(
                addr = AddressByteConverter.stringToByteArray("0x9184"),
                value = AddressByteConverter.stringToByteArray("0x$temp")
        ).run()

        condition2Value = requireView().findViewById<Spinner>(R.id.spinner4).selectedItemPosition
        temp = String.format("%4s", Integer.toHexString(condition2Value)).replace(" ", "0")
        SaveSettingsTask(
                addr = AddressByteConverter.stringToByteArray("0x9185"),
                value = AddressByteConverter.stringToByteArray("0x$temp")
        ).run()

        trigger2Value = requireView().findViewById<EditText>(R.id.settxt1).text.toString()
        // Same encoding with triggerLevel2Scale: -1.25 at scale 2 gives -125, then "ffffff83",
        // then "ff83".
        val finalValue2 = (trigger2Value.toDouble() * 10.0.pow(triggerLevel2Scale.toDouble())).roundToInt()
        temp =
            Integer.toHexString(finalValue2).takeLast(4).trim()
        SaveSettingsTask(
                addr = AddressByteConverter.stringToByteArray("0x9186"),
                value = AddressByteConverter.stringToByteArray("0x${String.format("%4s", temp).replace(" ", "0")}")
        ).run()

        logicOperatorValue =
                requireView().findViewById<Spinner>(R.id.spinner3).selectedItemPosition
        temp = String.format("%4s", Integer.toHexString(logicOperatorValue)).replace(" ", "0")
        SaveSettingsTask(
                addr = AddressByteConverter.stringToByteArray("0x9187"),
                value = AddressByteConverter.stringToByteArray("0x$temp")
        ).run()

        // The sampling field holds digits only once the empty check passes, and its text is parsed
        // as a plain integer.
        samplingTimeValue = requireView().findViewById<EditText>(R.id.settxt2).text.toString().toInt()
        temp = String.format("%4s", Integer.toHexString(samplingTimeValue)).replace(" ", "0")
        SaveSettingsTask(
                addr = AddressByteConverter.stringToByteArray("0x9188"),
                value = AddressByteConverter.stringToByteArray("0x$temp")
        ).run()

        preTriggerValue = requireView().findViewById<EditText>(R.id.settxt4).text.toString().toDouble()
        // Multiplied by ten and truncated toward zero with toInt, unlike the triggers' roundToInt.
        // For example, 12.5 becomes 125, which is sent as "007d".
        val preTriggerValueFinal = (preTriggerValue * 10.0).toInt()
        temp = String.format("%4s", Integer.toHexString(preTriggerValueFinal)).replace(" ", "0")
        SaveSettingsTask(
                addr = AddressByteConverter.stringToByteArray("0x9189"),
                value = AddressByteConverter.stringToByteArray("0x$temp")
        ).run()

        // The channels are written last, in register order 0x917D to 0x9180, so channel 4 is the
        // thirteenth write.
        channel1Value =
                requireView().findViewById<Spinner>(R.id.spinner6).selectedItemPosition
        temp = String.format("%4s", Integer.toHexString(channel1Value)).replace(" ", "0")
        SaveSettingsTask(
                addr = AddressByteConverter.stringToByteArray("0x917D"),
                value = AddressByteConverter.stringToByteArray("0x$temp")
        ).run()

        channel2Value =
                requireView().findViewById<Spinner>(R.id.spinner7).selectedItemPosition
        temp = String.format("%4s", Integer.toHexString(channel2Value)).replace(" ", "0")
        SaveSettingsTask(
                addr = AddressByteConverter.stringToByteArray("0x917E"),
                value = AddressByteConverter.stringToByteArray("0x$temp")
        ).run()

        channel3Value =
                requireView().findViewById<Spinner>(R.id.spinner8).selectedItemPosition
        temp = String.format("%4s", Integer.toHexString(channel3Value)).replace(" ", "0")
        SaveSettingsTask(
                addr = AddressByteConverter.stringToByteArray("0x917F"),
                value = AddressByteConverter.stringToByteArray("0x$temp")
        ).run()

        channel4Value =
                requireView().findViewById<Spinner>(R.id.spinner9).selectedItemPosition
        temp = String.format("%4s", Integer.toHexString(channel4Value)).replace(" ", "0")
        SaveSettingsTask(
                addr = AddressByteConverter.stringToByteArray("0x9180"),
                value = AddressByteConverter.stringToByteArray("0x$temp")
        ).run()
    }

    /**
     * The observer is registered on each resume and removed in onPause, so only one is active at a
     * time.
     */
    override fun onResume() {
        super.onResume()
        // reload the settings from the device when the connection state changes
        mConnectState.observe(viewLifecycleOwner, Observer {
            // Resetting the count means the 0x9180 reply judges only this cycle. Raising the flag
            // lets the read tasks send and lets updateData accept their replies.
            updateCount = 0
            HomePageActivity.isBackgroundTaskOngoing = true
            readSettings()
        })
    }

    /**
     * Detaching the source listeners keeps the setSelection calls of the next read from reaching
     * them; once isStarting is false they would clear the trigger fields. updateData attaches them
     * again after each source reply.
     */
    override fun onPause() {
        super.onPause()
        mConnectState.removeObservers(viewLifecycleOwner)
        requireView().findViewById<Spinner>(R.id.spinner2).onItemSelectedListener = null
        requireView().findViewById<Spinner>(R.id.spinner5).onItemSelectedListener = null
    }

    /**
     * Sends 13 single-register reads with a size of 0x0001. Each run() is called directly, so each
     * is issued at once on the calling thread, in this order. The 0x9181 and 0x9184 replies set
     * the scale and type that decoding 0x9183 and 0x9186 depends on, and 0x9180 comes last because
     * its reply closes the cycle. The caller must raise isBackgroundTaskOngoing first.
     */
    fun readSettings() {
        mainActivity.setHomeResume(false) //set home resume to false to disable all buttons
        val datasize = byteArrayOf(0x00,0x01)
        DataloggerEnabledTask(
                addr = AddressByteConverter.stringToByteArray("0x9181"),
                datasize = datasize
        ).run()
        DataloggerEnabledTask(
                addr = AddressByteConverter.stringToByteArray("0x9182"),
                datasize = datasize
        ).run()
        DataloggerEnabledTask(
                addr = AddressByteConverter.stringToByteArray("0x9183"),
                datasize = datasize
        ).run()
        DataloggerEnabledTask(
                addr = AddressByteConverter.stringToByteArray("0x9184"),
                datasize = datasize
        ).run()
        DataloggerEnabledTask(
                addr = AddressByteConverter.stringToByteArray("0x9185"),
                datasize = datasize
        ).run()
        DataloggerEnabledTask(
                addr = AddressByteConverter.stringToByteArray("0x9186"),
                datasize = datasize
        ).run()
        DataloggerEnabledTask(
                addr = AddressByteConverter.stringToByteArray("0x9187"),
                datasize = datasize
        ).run()
        DataloggerEnabledTask(
                addr = AddressByteConverter.stringToByteArray("0x9188"),
                datasize = datasize
        ).run()
        DataloggerEnabledTask(
                addr = AddressByteConverter.stringToByteArray("0x9189"),
                datasize = datasize
        ).run()
        DataloggerEnabledTask(
                addr = AddressByteConverter.stringToByteArray("0x917D"),
                datasize = datasize
        ).run()
        DataloggerEnabledTask(
                addr = AddressByteConverter.stringToByteArray("0x917E"),
                datasize = datasize
        ).run()
        DataloggerEnabledTask(
                addr = AddressByteConverter.stringToByteArray("0x917F"),
                datasize = datasize
        ).run()
        DataloggerEnabledTask(
                addr = AddressByteConverter.stringToByteArray("0x9180"),
                datasize = datasize
        ).run()
    }

    /**
     * Handles one reply, given its data and the address it was requested with. Replies are ignored
     * unless isBackgroundTaskOngoing is true. The 0x918C reply is tested first, then any reply
     * during a save, then the read addresses one by one.
     */
    fun updateData(data: ByteArray, requestAddress: ByteArray) {
        if (HomePageActivity.isBackgroundTaskOngoing) {
            // Saving continues only when the fifth byte of the reply is one of the four listed
            // values; any other value, or an empty reply, ends the task with a toast. Reading
            // data[4] needs at least five bytes.
            if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x918C"))) {
                if(data.isNotEmpty()){ //If the data is received correctly
                    when (data[4]) {
                        0x07.toByte(), 0x0A.toByte(), 0x12.toByte(), 0x22.toByte() -> startSaving()
                        else -> {
                            mainActivity.setHomeResume(true) //set home resume to true to enable all buttons
                            HomePageActivity.isBackgroundTaskOngoing = false
                            mainActivity.hideProgressBar()
                            Toast.makeText(context, "Saving Datalogger settings not enabled",
                                    Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                else{ //if there is an error reading the data
                    mainActivity.setHomeResume(true) //set home resume to true to enable all buttons
                    HomePageActivity.isBackgroundTaskOngoing = false
                    mainActivity.hideProgressBar()
                    Toast.makeText(context, "Error in Saving Datalogger Settings",
                            Toast.LENGTH_SHORT).show()
                }
            }
            else if (isSaveSettingsOngoing) {
                // Every write reply counts, empty ones included, so the thirteenth reply ends the
                // save either way.
                updateCount++
                if (data.isNotEmpty()) { //when the ble read data is not empty
                    // A second byte of 0x06 passes without a toast, the bytes (-125) and (-122)
                    // get the Password Protected toast below, and any other value shows an error
                    // toast.
                    if (data[1] != 0x06.toByte() &&
                            data[1] != (-125).toByte() &&
                            data[1] != (-122).toByte()) { //when writing is not successful
                        var errorMessage = "Read error"
                        // Only a data[1] of 0x86 gets the write-error text; data[2] then
                        // picks the reason. Any other failure keeps "Read error".
                        if (data[1] == 0x86.toByte()) {
                            errorMessage = "Write error"
                            errorMessage += when (data[2]) {
                                0x01.toByte() -> "due to illegal function"
                                0x02.toByte() -> "due to illegal data address"
                                0x03.toByte() -> "due to illegal data value"
                                else -> "due to slave device failure"
                            }
                        }
                        Toast.makeText(requireActivity().applicationContext,errorMessage,
                                Toast.LENGTH_LONG).show()
                    }
                    else if (data[1] == (-125).toByte() || data[1] == (-122).toByte()){
                        Toast.makeText(requireActivity().applicationContext,"Password Protected",
                                Toast.LENGTH_LONG).show()
                    }
                    // Reached only when the thirteenth reply is not empty. isSaved is set true
                    // here whatever the earlier replies reported.
                    if (updateCount == 13) { //when all the data is set
                        mainActivity.setHomeResume(true) //set home resume to true to enable all buttons
                        HomePageActivity.isSaved = true
                        isSaveSettingsOngoing = false
                        HomePageActivity.isBackgroundTaskOngoing = false
                        mainActivity.hideProgressBar()
                        Toast.makeText(requireActivity().applicationContext,"Settings Saved",
                                Toast.LENGTH_SHORT).show()
                    }
                }
                else{
                    // An empty thirteenth reply ends the save with the failure toast and isSaved
                    // false; empty replies before it are only counted.
                    if (updateCount == 13) { //when all the data is set
                        Toast.makeText(requireActivity().applicationContext,"All settings not saved properly",
                                Toast.LENGTH_LONG).show()
                        mainActivity.setHomeResume(true) //set home resume to true to enable all buttons
                        HomePageActivity.isSaved = false
                        isSaveSettingsOngoing = false
                        HomePageActivity.isBackgroundTaskOngoing = false
                        mainActivity.hideProgressBar()
                    }
                }
            }
            else if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x9181"))) {

                // The value is decoded as unsigned with scale 0 and serves as both the spinner
                // position and the dataLoggerSourceMap key, so a position missing from the map
                // throws at the !! lookup. Only non-empty replies advance updateCount.
                if (data.isNotEmpty()){
                    source1Value =
                        ResponseByteConverter.numericByteConverter(
                            data,
                            0,
                            "UINT"
                        ).toInt() //get spinner position
                    // Selected while the source listener is detached, so the trigger field is not
                    // cleared here.
                    requireView().findViewById<Spinner>(R.id.spinner2).setSelection(source1Value)
                    updateCount++
                    val selectedItem = Constants.dataLoggerSourceMap[source1Value]!!

                    if (selectedItem[0] == "UINT") { // when the source datatype is UINT
                        if (selectedItem[1] == "0") { // when the scale is 0
                            settxt.inputType = InputType.TYPE_CLASS_NUMBER
                        }
                        else{ //when the scale is positive
                            settxt.inputType = (InputType.TYPE_CLASS_NUMBER
                                    or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        }
                    }
                    else{ //when the source datatype is INT
                        if (selectedItem[1] == "0") { //when the scale is 0
                            settxt.inputType = (InputType.TYPE_CLASS_NUMBER
                                    or InputType.TYPE_NUMBER_FLAG_SIGNED)
                        }
                        else{ //when the scale is positive
                            settxt.inputType = (InputType.TYPE_CLASS_NUMBER
                                    or InputType.TYPE_NUMBER_FLAG_DECIMAL
                                    or InputType.TYPE_NUMBER_FLAG_SIGNED)
                        }
                    }

                    // These must be set before the 0x9183 reply is handled, because that decode
                    // reads them.
                    source1DataType = selectedItem[0] //UINT or INT
                    triggerLevel1Scale = selectedItem[1].toInt() //scale value

                    // The limit filter is appended to the filters settxt already holds, whereas
                    // source1Listener empties the array first.
                    requireView().findViewById<EditText>(R.id.settxt).filters += EditTextDoubleLimitFilter(
                            selectedItem[2],
                            selectedItem[3]
                    )

                    val unitTxt = requireView().findViewById<TextView>(R.id.trigger1unit)
                    unitTxt.text = selectedItem[4] //update unit text

                    // Attached only now. During the first cycle isStarting is still true, so a
                    // delayed callback from the selection above only reconfigures the field.
                    val sourceSpinner = requireView().findViewById<Spinner>(R.id.spinner2)
                    sourceSpinner.onItemSelectedListener = source1Listener
                }
                else {
                    // An empty reply falls back to the position-0 configuration. source1Value is
                    // left as it was, and updateCount is not advanced, so the end-of-read toast
                    // will appear.
                    requireView().findViewById<Spinner>(R.id.spinner2).setSelection(0)
                    val selectedItem = Constants.dataLoggerSourceMap[0]!!
                    if (selectedItem[0] == "UINT") { // when the source datatype is UINT
                        if (selectedItem[1] == "0") { // when the scale is 0
                            settxt.inputType = InputType.TYPE_CLASS_NUMBER
                        }
                        else{ //when the scale is positive
                            settxt.inputType = (InputType.TYPE_CLASS_NUMBER
                                    or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        }
                    }
                    else{ //when the source datatype is INT
                        if (selectedItem[1] == "0") { //when the scale is 0
                            settxt.inputType = (InputType.TYPE_CLASS_NUMBER
                                    or InputType.TYPE_NUMBER_FLAG_SIGNED)
                        }
                        else{ //when the scale is positive
                            settxt.inputType = (InputType.TYPE_CLASS_NUMBER
                                    or InputType.TYPE_NUMBER_FLAG_DECIMAL
                                    or InputType.TYPE_NUMBER_FLAG_SIGNED)
                        }
                    }

                    source1DataType = selectedItem[0] //UINT or INT
                    triggerLevel1Scale = selectedItem[1].toInt() //scale value

                    requireView().findViewById<EditText>(R.id.settxt).filters += EditTextDoubleLimitFilter(
                            selectedItem[2],
                            selectedItem[3]
                    )

                    val unitTxt = requireView().findViewById<TextView>(R.id.trigger1unit)
                    unitTxt.text = selectedItem[4] //update unit text

                    val sourceSpinner = requireView().findViewById<Spinner>(R.id.spinner2)
                    sourceSpinner.onItemSelectedListener = source1Listener
                }
            }
            else if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x9182"))) {

                if (data.isNotEmpty()){
                    // Decoded as an unsigned position with scale 0 and shown on the condition-1
                    // spinner.
                    condition1Value =
                        ResponseByteConverter.numericByteConverter(data, 0, "UINT").toInt() //get spinner position
                    requireView().findViewById<Spinner>(R.id.spinner).setSelection(condition1Value)
                    updateCount++
                }
                else{
                    // An empty reply shows position 0 but leaves condition1Value unchanged.
                    requireView().findViewById<Spinner>(R.id.spinner).setSelection(0)
                }
            }

            else if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x9183"))) {

                if (data.isNotEmpty()){
                    // Decoded with the scale and datatype from the 0x9181 handling. trigger1Value
                    // is assigned before setText, so the watcher fired by setText finds a match
                    // and sets isSaved true.
                    val stringDataValue = ResponseByteConverter.numericByteConverter(data, triggerLevel1Scale.toByte(), source1DataType)
                    trigger1Value = stringDataValue
                    requireView().findViewById<EditText>(R.id.settxt).setText(stringDataValue)
                    updateCount++
                }
                else{
                    // An empty reply puts back the last known trigger text.
                    requireView().findViewById<EditText>(R.id.settxt).setText(trigger1Value)
                }
            }

            else if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x9184"))) {

                if (data.isNotEmpty()){
                    // Same handling as source 1, applied to spinner5, settxt1 and trigger2unit.
                    source2Value =
                        ResponseByteConverter.numericByteConverter(
                            data,
                            0,
                            "UINT"
                        ).toInt() //get spinner position
                    requireView().findViewById<Spinner>(R.id.spinner5).setSelection(source2Value)
                    updateCount++
                    val selectedItem = Constants.dataLoggerSourceMap[source2Value]!!

                    if (selectedItem[0] == "UINT") { // when the source datatype is UINT
                        if (selectedItem[1] == "0") { // when the scale is 0
                            settxt1.inputType = InputType.TYPE_CLASS_NUMBER
                        }
                        else{ //when the scale is positive
                            settxt1.inputType = (InputType.TYPE_CLASS_NUMBER
                                    or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        }
                    }
                    else{ //when the source datatype is INT
                        if (selectedItem[1] == "0") { //when the scale is 0
                            settxt1.inputType = (InputType.TYPE_CLASS_NUMBER
                                    or InputType.TYPE_NUMBER_FLAG_SIGNED)
                        }
                        else{ //when the scale is positive
                            settxt1.inputType = (InputType.TYPE_CLASS_NUMBER
                                    or InputType.TYPE_NUMBER_FLAG_DECIMAL
                                    or InputType.TYPE_NUMBER_FLAG_SIGNED)
                        }
                    }
                    source2DataType = selectedItem[0] //UINT or INT
                    triggerLevel2Scale = selectedItem[1].toInt() //Scale
                    // The limit filter is appended here too, not reset.
                    requireView().findViewById<EditText>(R.id.settxt1).filters += EditTextDoubleLimitFilter(
                            selectedItem[2],
                            selectedItem[3]
                    )
                    requireView().findViewById<TextView>(R.id.trigger2unit).text = selectedItem[4]
                    // Attached only after the selection above, as for source 1.
                    requireView().findViewById<Spinner>(R.id.spinner5)
                        .onItemSelectedListener = source2Listener
                }
                else{
                    // An empty reply falls back to the position-0 configuration without changing
                    // source2Value or the count.
                    requireView().findViewById<Spinner>(R.id.spinner5).setSelection(0)
                    val selectedItem = Constants.dataLoggerSourceMap[0]!!

                    if (selectedItem[0] == "UINT") { // when the source datatype is UINT
                        if (selectedItem[1] == "0") { // when the scale is 0
                            settxt1.inputType = InputType.TYPE_CLASS_NUMBER
                        }
                        else{ //when the scale is positive
                            settxt1.inputType = (InputType.TYPE_CLASS_NUMBER
                                    or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        }
                    }
                    else{ //when the source datatype is INT
                        if (selectedItem[1] == "0") { //when the scale is 0
                            settxt1.inputType = (InputType.TYPE_CLASS_NUMBER
                                    or InputType.TYPE_NUMBER_FLAG_SIGNED)
                        }
                        else{ //when the scale is positive
                            settxt1.inputType = (InputType.TYPE_CLASS_NUMBER
                                    or InputType.TYPE_NUMBER_FLAG_DECIMAL
                                    or InputType.TYPE_NUMBER_FLAG_SIGNED)
                        }
                    }
                    source2DataType = selectedItem[0] //UINT or INT
                    triggerLevel2Scale = selectedItem[1].toInt() //Scale
                    requireView().findViewById<EditText>(R.id.settxt1).filters += EditTextDoubleLimitFilter(
                            selectedItem[2],
                            selectedItem[3]
                    )
                    requireView().findViewById<TextView>(R.id.trigger2unit).text = selectedItem[4]
                    requireView().findViewById<Spinner>(R.id.spinner5)
                        .onItemSelectedListener = source2Listener
                }
            }

            else if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x9185"))) {

                if (data.isNotEmpty()){
                    // Decoded as an unsigned position with scale 0 and shown on spinner4.
                    condition2Value =
                        ResponseByteConverter.numericByteConverter(data, 0, "UINT").toInt() //get spinner position
                    requireView().findViewById<Spinner>(R.id.spinner4).setSelection(condition2Value)
                    updateCount++
                }
                else {
                    requireView().findViewById<Spinner>(R.id.spinner4).setSelection(0)
                }
            }
            else if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x9186"))) {

                if (data.isNotEmpty()){
                    // Decoded with the scale and datatype from the 0x9184 handling. It is stored
                    // before setText so the watcher reports a match.
                    val stringDataValue = ResponseByteConverter.numericByteConverter(data, triggerLevel2Scale.toByte(), source2DataType)
                    trigger2Value = stringDataValue
                    requireView().findViewById<EditText>(R.id.settxt1).setText(stringDataValue)
                    updateCount++
                }
                else{
                    requireView().findViewById<EditText>(R.id.settxt1).setText(trigger2Value)
                }
            }

            else if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x9187"))) {

                if (data.isNotEmpty()) {
                    // The logic-operator position is decoded as unsigned with scale 0.
                    logicOperatorValue =
                        ResponseByteConverter.numericByteConverter(
                            data,
                            0,
                            "UINT"
                        ).toInt() //get spinner position
                    requireView().findViewById<Spinner>(R.id.spinner3)
                        .setSelection(logicOperatorValue)
                    updateCount++
                }
                else{
                    requireView().findViewById<Spinner>(R.id.spinner3)
                        .setSelection(0)
                }
            }

            else if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x9188"))) {

                if(data.isNotEmpty()){
                    // Decoded as an unsigned integer with scale 0. An empty reply redisplays the
                    // stored value.
                    samplingTimeValue =
                        ResponseByteConverter.numericByteConverter(data, 0, "UINT").toInt()

                    requireView().findViewById<EditText>(R.id.settxt2).setText(samplingTimeValue.toString())
                    updateCount++
                }
                else{
                    requireView().findViewById<EditText>(R.id.settxt2).setText(samplingTimeValue.toString())
                }
            }

            else if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x9189"))) {
                if(data.isNotEmpty()){
                    // Decoded as signed with scale 1, matching the times-ten encoding in
                    // startSaving. It is stored before setText so the watcher's Double.toString
                    // comparison matches.
                    val preTriggerValue2 = ResponseByteConverter.numericByteConverter(data, 1, "INT").toDouble()
                    preTriggerValue = preTriggerValue2
                    requireView().findViewById<EditText>(R.id.settxt4).setText(preTriggerValue.toString())
                    updateCount++
                }
                else{
                    requireView().findViewById<EditText>(R.id.settxt4).setText(preTriggerValue.toString())
                }
            }
            else if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x917D"))) {
                if(data.isNotEmpty()){
                    // Each channel reply is decoded as an unsigned position; an empty reply shows
                    // position 0 without changing the stored value or the count.
                    channel1Value =
                        ResponseByteConverter.numericByteConverter(data, 0, "UINT").toInt() //get spinner position
                    requireView().findViewById<Spinner>(R.id.spinner6).setSelection(channel1Value)
                    updateCount++
                }
                else{
                    requireView().findViewById<Spinner>(R.id.spinner6).setSelection(0)
                }
            }
            else if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x917E"))) {

                if(data.isNotEmpty()){
                    channel2Value =
                        ResponseByteConverter.numericByteConverter(data, 0, "UINT").toInt() //get spinner position
                    requireView().findViewById<Spinner>(R.id.spinner7).setSelection(channel2Value)
                    updateCount++
                }
                else{
                    requireView().findViewById<Spinner>(R.id.spinner7).setSelection(0)
                }
            }
            else if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x917F"))) {

                if(data.isNotEmpty()){
                    channel3Value =
                        ResponseByteConverter.numericByteConverter(data, 0, "UINT").toInt() //get spinner position
                    requireView().findViewById<Spinner>(R.id.spinner8).setSelection(channel3Value)
                    updateCount++
                }
                else{
                    requireView().findViewById<Spinner>(R.id.spinner8).setSelection(0)
                }
            }
            else if (Arrays.equals(requestAddress, AddressByteConverter.stringToByteArray("0x9180"))) {
                // Channel 4 is the last read, so after it is stored this branch closes the cycle
                // whatever came before. The cycle ends only here.
                if (data.isNotEmpty()){
                    channel4Value =
                        ResponseByteConverter.numericByteConverter(data, 0, "UINT").toInt() //get spinner position
                    requireView().findViewById<Spinner>(R.id.spinner9).setSelection(channel4Value)
                    updateCount++
                }
                else{
                    requireView().findViewById<Spinner>(R.id.spinner9).setSelection(0)
                }

                // Fewer than 13 non-empty replies since the reset means some registers kept their
                // earlier or fallback values.
                if(updateCount!=13){
                    Toast.makeText(requireActivity().applicationContext,
                            "Unable to fetch all the settings",
                            Toast.LENGTH_LONG).show()
                }
                mainActivity.setHomeResume(true) //set home resume to true to enable all buttons
                // From now on a source change clears its trigger field and stored trigger value.
                isStarting = false
                mainActivity.hideProgressBar()
                HomePageActivity.isBackgroundTaskOngoing = false
            }
        }
    }

    /**
     * Builds a function-type 0x06 request with the two address bytes and puts the first two bytes
     * of value in the data-size slot. It is sent through the BLEService held by MainApplication.
     * Both arrays need at least two bytes, and activity!! throws once the fragment is detached.
     */
    internal inner class SaveSettingsTask(private val addr: ByteArray,
                                          private val value: ByteArray) : Runnable {
        override fun run() {
            // Nothing is sent unless the shared flag is raised, so a save that has already been
            // closed stops sending further writes.
            if (HomePageActivity.isBackgroundTaskOngoing) {
                // Bytes print as signed ints, so an address byte of 0x91 logs as -111.
                Log.d(TAG,"Sending Task : ${addr[0].toInt()} ${addr[1].toInt()}")
                val request = BLERequestBuilder()
                        .functionType(0x06)
                        .address(byteArrayOf(addr[0], addr[1]))
                        .dataSize(byteArrayOf(value[0], value[1]))
                        .build()
                request.read((activity!!.applicationContext as MainApplication).BLEService, TAG)
            }
        }
    }

    /**
     * Builds a function-type 0x03 request with the two address bytes and a two-byte size. It is
     * used both for the 0x918C check before saving and for every settings read, and it has the
     * same flag, array-length and attached-activity requirements as SaveSettingsTask.
     */
    internal inner class DataloggerEnabledTask(private val addr: ByteArray,
                                               private val datasize: ByteArray) : Runnable {
        override fun run() {
            if (HomePageActivity.isBackgroundTaskOngoing) {
                Log.d(TAG,"Sending Task : ${addr[0].toInt()} ${addr[1].toInt()}")
                val request = BLERequestBuilder()
                        .functionType(0x03)
                        .address(byteArrayOf(addr[0], addr[1]))
                        .dataSize(byteArrayOf(datasize[0], datasize[1]))
                        .build()
                request.read((activity!!.applicationContext as MainApplication).BLEService, TAG)
            }
        }
    }
}
