/*
 * Shows a four-channel trend chart and drives a step-by-step backup of the device's datalogger
 * over a Bluetooth Modbus link, plus user-role and enable/disable writes. Every outgoing read or
 * write is built by one of three Runnable inner classes. Every reply comes back through
 * updateDataLoggerData, which picks its branch by the string in dataloggerViewModel.backupStatus;
 * each request helper sets that string before sending, so the reply lands in the matching branch.
 * A backup is a chain in which each branch stores its result and issues the next request, from
 * channel labels through scope data and trigger info to writing the file. stopDataLogging resets
 * the shared state at the end or on an error. The flags mResume and
 * HomePageActivity.isBackgroundTaskOngoing decide which tasks may send and which replies are
 * handled, so they must be set in the order the existing methods use.
 */
package com.renbevik.tddrivetool.presentation.homepage.datalogger.views

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.renbevik.businesslayer.Builder.BLERequestBuilder
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.models.TrendRangeData
import com.renbevik.tddrivetool.models.TrendSettingsModel
import com.renbevik.tddrivetool.models.WaveformData
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import com.renbevik.tddrivetool.presentation.homepage.read
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.presentation.homepage.datalogger.viewModels.DataloggerViewModel
import com.renbevik.tddrivetool.utils.Constants
import com.renbevik.tddrivetool.utils.CustomRolloverModifier
import com.renbevik.tddrivetool.utils.converters.AddressByteConverter
import com.renbevik.tddrivetool.utils.converters.ResponseByteConverter
import com.renbevik.viewfileparser.ParamFileParser
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.scichart.charting.ClipMode
import com.scichart.charting.model.dataSeries.XyDataSeries
import com.scichart.charting.modifiers.AxisDragModifierBase
import com.scichart.charting.modifiers.ModifierGroup
import com.scichart.charting.modifiers.PinchZoomModifier
import com.scichart.charting.modifiers.ZoomExtentsModifier
import com.scichart.charting.modifiers.ZoomPanModifier
import com.scichart.charting.visuals.SciChartSurface
import com.scichart.charting.visuals.axes.AutoRange
import com.scichart.charting.visuals.axes.AxisAlignment
import com.scichart.charting.visuals.axes.IAxis
import com.scichart.charting.visuals.renderableSeries.FastLineRenderableSeries
import com.scichart.core.framework.UpdateSuspender
import com.scichart.extensions.builders.SciChartBuilder

import java.io.File
import java.lang.reflect.Field
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor

import model.DataLogger

/**
 * Holds chart objects built in addTrendView and backup state that only has meaning between
 * startDataLogging and stopDataLogging. The companion object keeps loaded-file data beyond a
 * single instance.
 */
class DataloggerFragment : Fragment() {
    /**
     * Used by the WriteUserRole reply branch, which dismisses alertDialog and sets errors on
     * dialogLayout. Being lateinit, they must be initialised before such a reply arrives.
     */
    internal lateinit var alertDialog: AlertDialog
    internal lateinit var dialogEditText: TextInputEditText
    internal lateinit var dialogLayout: TextInputLayout
    private val pinchZoomModifier = PinchZoomModifier()
    private val zoomPanModifier = ZoomPanModifier()
    private val zoomExtentsModifier = ZoomExtentsModifier()
    private val modifierGroup: ModifierGroup =
        ModifierGroup(pinchZoomModifier, zoomPanModifier, zoomExtentsModifier)
    private var sciChartBuilder: SciChartBuilder? = null
    /**
     * Per-channel point series, created in addTrendView and bound to lineSeries1..4.
     * updateOfflineData appends to all four, so addTrendView must have run before it.
     */
    internal lateinit var channel1Data: XyDataSeries<Double, Double>
    internal lateinit var channel2Data: XyDataSeries<Double, Double>
    internal lateinit var channel3Data: XyDataSeries<Double, Double>
    internal lateinit var channel4Data: XyDataSeries<Double, Double>
    private var xAxis: IAxis? = null
    /**
     * Axes rebuilt by addTrendView. plotChannel attaches to the surface only the y axes of enabled
     * channels.
     */
    internal var yAxis1: IAxis? = null
    internal var yAxis2: IAxis? = null
    internal var yAxis3: IAxis? = null
    internal var yAxis4: IAxis? = null
    /**
     * Each line series is tied to one y axis through the matching axis id string set in
     * addTrendView.
     */
    internal var lineSeries1: FastLineRenderableSeries? = null
    internal var lineSeries2: FastLineRenderableSeries? = null
    internal var lineSeries3: FastLineRenderableSeries? = null
    internal var lineSeries4: FastLineRenderableSeries? = null
    internal lateinit var surface: SciChartSurface
    private var rolloverModifier: CustomRolloverModifier? = null
    private var rolloverModifier1: CustomRolloverModifier? = null
    /**
     * Gets one '0' or '1' per ChannelDescription reply, in arrival order, where '1' marks a
     * channel whose label is not "No Selection". For example, labels (used, No Selection, used, No
     * Selection) give "1010" and channelCount 2; both values feed channelScopeDataConverter.
     */
    private var channelDescCount: String = ""
    private var channelCount = 0
    /**
     * Must be initialised before cancelAllRequest runs; onDestroyView checks isInitialized before
     * shutting it down.
     */
    internal lateinit var dataLoggerTaskExecutor: ScheduledThreadPoolExecutor
    internal lateinit var dataLoggerFileName: String
    /**
     * The first preTriggerSize*2 bytes of the scope buffer, copied in the PreTriggerDataSize
     * branch, reordered by rearrangePreTriggerData and then put back in front of the remaining
     * scope bytes.
     */
    private var preTriggerData = ByteArray(0)
    /**
     * Collects the payloads of the ChannelScopeData replies. The SamplingTime branch resets it to
     * empty, so that branch must run before any scope reply is appended.
     */
    private lateinit var scopeByteData: ByteArray
    /**
     * Sample indexes (two bytes per sample) read from the device; rearrangePreTriggerData uses
     * them to reorder the pre-trigger ring.
     */
    private var startIndex = 0
    private var stopIndex = 0
    /**
     * The file being assembled. It is non-null only from startDataLogging until stopDataLogging,
     * and every backup branch dereferences it with !!.
     */
    private var dataLoggerFile: DataLogger? = null
    internal lateinit var dataloggerViewModel: DataloggerViewModel
    internal lateinit var mainActivity: HomePageActivity
    /**
     * Item names from the view model's LiveData, refilled on each non-empty emission. The info
     * branch indexes condition1List, condition2List and logicOperationList with values read from
     * the device.
     */
    internal var condition1List = ArrayList<String>()
    internal var condition2List = ArrayList<String>()
    internal var source1List = ArrayList<String>()
    internal var source2List = ArrayList<String>()
    internal var logicOperationList = ArrayList<String>()
    /**
     * Byte offset and type passed to numericByteConverter when value1 and value2 are decoded.
     * stopDataLogging does not reset them, so a point or type reply outside the handled set keeps
     * the previous run's value.
     */
    private var triggerPoint1 = 0
    private var triggerPoint2 = 0
    private var triggerType1 = "UINT"
    private var triggerType2 = "UINT"
    /**
     * Copied onto rolloverModifier each time offline data is plotted.
     */
    private var showTooltip = true
    private var showAxisLabels = true
    private var drawVerticalLine = true
    /**
     * Counts ChannelScopeData replies; the 80th reply starts the pre-trigger size read.
     */
    private var dataLoggerIterator = 0

    /**
     * Shared across fragment instances. fileLoaded is the path handed to the info screen,
     * offlineChannelData holds the samples to plot, and offlineRangeSettingData supplies the
     * y-axis ranges. onDestroy clears the first two but keeps the ranges.
     */
    companion object {
        var fileLoaded: String? = null
        var offlineChannelData: ArrayList<WaveformData> = ArrayList<WaveformData>()
        var offlineRangeSettingData: TrendRangeData = TrendRangeData(0.0, 120.0, 0.0, 50.0, 0.0, 50.0, 0.0, 50.0, 0.0, 50.0)
    }

    private var offlineDataIndex = 0
    /**
     * Non-null only while a status poll is scheduled; onDestroy uses it to decide whether
     * cancelAllRequest must run.
     */
    internal var switchStatusTask: ScheduledFuture<*>? = null
    internal var bluetoothDialogVisible = false
    internal var userRoleDialogVisible = false
    /**
     * When true, DataLoggerStatusTask sends and updateDataLoggerData handles replies even with no
     * background task running. onPause, the switch click and startDataLogging clear it.
     * stopDataLogging, the WriteDLStatus reply and readUserRoleKey set it again.
     */
    internal var mResume: Boolean = false
    /**
     * Trend parameter names. onCreateView puts "No Selection" at index 0, and
     * setTrendDefaultSettings uses that entry as the default parameter.
     */
    internal var paramList = ArrayList<String>()
    internal lateinit var root: View

    private val TAG = DataloggerFragment::class.java.simpleName


    /**
     * Inflates the layout and wires the buttons and LiveData observers. dataloggerViewModel is
     * created here, so reply handling and the request helpers, which all touch backupStatus, need
     * onCreateView to have run.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.fragment_datalogger, container, false)
        mainActivity = requireActivity() as HomePageActivity

        root.findViewById<ImageButton>(R.id.btn_file_list).setOnClickListener {
            findNavController().navigate(R.id.datalogger_list_to_view)
        }

        // The switch has already toggled when this runs, so isChecked is the new state: 0x0001 is
        // written when on, 0x0000 when off. isBackgroundTaskOngoing is set so that UserRoleKeyTask
        // passes its gate. backupStatus sends the reply to the WriteDLStatus branch, which
        // restores mResume and clears the flag again.
        root.findViewById<Switch>(R.id.enable_disable).setOnClickListener { view->
            mResume = false //to stop background read data loop
            val address = AddressByteConverter.stringToByteArray("0x918B")
            val dataSize: ByteArray
            HomePageActivity.isBackgroundTaskOngoing = true
            dataloggerViewModel.backupStatus = "WriteDLStatus"
            dataSize = if ((view as Switch).isChecked){
                byteArrayOf(0x00,0x01)
            } else {
                byteArrayOf(0x00, 0x00)
            }
            UserRoleKeyTask(address, dataSize).run()
        }

        root.findViewById<ImageButton>(R.id.btn_load).setOnClickListener {
            val dialog = DialogDataLoggerLoad(this)
            dialog.isCancelable = true
            dialog.show(requireActivity().supportFragmentManager, "Backup File")

        }

        // Each observer replaces its list only on a non-empty emission, so a null or empty
        // emission keeps the last names. itemName must be non-null for every sub-parameter because
        // of the !!.
        dataloggerViewModel = ViewModelProvider(this)[DataloggerViewModel::class.java]
        dataloggerViewModel.condition1.observe(viewLifecycleOwner) { dataloggerParameter ->
            if (!dataloggerParameter?.subParamList.isNullOrEmpty()) {
                condition1List.clear()
                for (data in dataloggerParameter.subParamList) {
                    condition1List.add(data.itemName!!)
                }
            }
        }

        dataloggerViewModel.source1.observe(viewLifecycleOwner) { dataloggerParameter ->
            if (!dataloggerParameter?.subParamList.isNullOrEmpty()) {
                source1List.clear()
                for (data in dataloggerParameter.subParamList) {
                    source1List.add(data.itemName!!)
                }
            }
        }
        dataloggerViewModel.condition2.observe(viewLifecycleOwner) { dataloggerParameter ->
            if (!dataloggerParameter?.subParamList.isNullOrEmpty()) {
                condition2List.clear()
                for (data in dataloggerParameter.subParamList) {
                    condition2List.add(data.itemName!!)
                }
            }
        }
        dataloggerViewModel.source2.observe(viewLifecycleOwner) { dataloggerParameter ->
            if (!dataloggerParameter?.subParamList.isNullOrEmpty()) {
                source2List.clear()
                for (data in dataloggerParameter.subParamList) {
                    source2List.add(data.itemName!!)
                }
            }
        }
        dataloggerViewModel.logicOperation.observe(viewLifecycleOwner) { dataloggerParameter ->
            if (!dataloggerParameter?.subParamList.isNullOrEmpty()) {
                logicOperationList.clear()
                for (data in dataloggerParameter.subParamList) {
                    logicOperationList.add(data.itemName!!)
                }
            }
        }

        // "No Selection" is put first so that setTrendDefaultSettings can use paramList[0] as the
        // unselected parameter. On every emission, including a null one, the observer appends the
        // names after it, applies the defaults and rebuilds the chart.
        paramList.clear()
        paramList.add("No Selection")
        dataloggerViewModel.allTrendParams.observe(viewLifecycleOwner) { paramData ->
            if (paramData != null) {
                for (data in paramData) {
                    paramList.add(data.name)
                }
            }
            setTrendDefaultSettings()
            updateTrendSettings()
        }

        root.findViewById<LinearLayout>(R.id.expand_view).setOnClickListener {
            expanbleView()
        }
        root.findViewById<ImageButton>(R.id.btn_settings).setOnClickListener {
            findNavController().navigate(R.id.datalogger_to_settings)
        }
        // The info screen gets one of three filePath values: the loaded file's path if it still
        // exists on disk, "not_exist" if a file was loaded but is gone, or null if none was
        // loaded.
        root.findViewById<ImageButton>(R.id.btn_info).setOnClickListener {
            val bundle = Bundle()
            if (fileLoaded != null) {
                if (File(fileLoaded!!).exists())
                    bundle.putString("filePath", fileLoaded)
                else
                    bundle.putString("filePath", "not_exist")
            } else
                bundle.putString("filePath", null)
            findNavController().navigate(R.id.datalogger_to_info, bundle)
        }

        return root
    }

    /**
     * removeObservers drops every observer this owner put on the shared connection-state LiveData,
     * so repeated resumes do not stack duplicate observers.
     */
    override fun onResume() {
        super.onResume()
        (mConnectState as LiveData<Boolean>).removeObservers(viewLifecycleOwner)
        (mConnectState as LiveData<Boolean>).observe(viewLifecycleOwner, DataloggerOnResumeObserver<Boolean>(this))
    }

    /**
     * Clearing mResume stops DataLoggerStatusTask from sending and makes updateDataLoggerData
     * ignore replies unless a backup is running.
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause() -> mResume = FALSE")
        mResume = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (::dataLoggerTaskExecutor.isInitialized) {
            dataLoggerTaskExecutor.shutdownNow()
        }
    }

    /**
     * cancelAllRequest dereferences switchStatusTask, so it runs only when a poll is scheduled.
     * The companion fields outlive this instance, so the loaded file and its samples are cleared
     * and the next instance starts without them.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (switchStatusTask != null) {
            cancelAllRequest()
        }
        fileLoaded = null
        offlineChannelData.clear()
    }

    /**
     * Cancels the scheduled status poll with interruption, purges cancelled entries, and empties
     * both the executor queue and the activity's request queue for this TAG. Requires
     * switchStatusTask to be non-null and dataLoggerTaskExecutor to be initialised.
     */
    internal fun cancelAllRequest() {
        Log.d(TAG, "Stopping Tasks")
        switchStatusTask!!.cancel(true)
        switchStatusTask = null
        dataLoggerTaskExecutor.purge()
        dataLoggerTaskExecutor.queue.clear()
        mainActivity.clearRequestQueue(TAG)
    }
    /**
     * Sends the user-role read after setting the ReadUserRole route. DataLoggerTask sends only
     * while isBackgroundTaskOngoing is true, so callers must have set it. mResume is set
     * afterwards so that later status replies are handled.
     */
    internal fun readUserRoleKey() {
        dataloggerViewModel.backupStatus = "ReadUserRole"
        val address = AddressByteConverter.stringToByteArray("0x9038")
        val dataSize = byteArrayOf(0x00, 0x01)
        DataLoggerTask(address, dataSize).run()
        mResume = true
    }
    /**
     * Rebuilds the chart only when exactly four channel settings exist. plotChannel must come
     * after addTrendView because it attaches the axes and series that addTrendView creates.
     */
    private fun updateTrendSettings() {
        if (dataLoggerSettingsList.size == 4) {
            // To clear offlineData list
            offlineDataIndex = 0
            // updating axis,renderableSeries and setting up the view
            addTrendView()
            //updating channel settings info like parameter name , description and color.
            updateView()
            //plotting signals
            plotChannel()
        }
    }
    /**
     * Builds one x axis (0 to 120 s visible, draggable up to 2000) and, per channel, a y axis in
     * the channel's colour with alternating left and right alignment. Each y axis uses
     * AutoRange.Never and takes its fixed range from offlineRangeSettingData, with the same values
     * as its limit. Each line series finds its axis through the id string, so the ids in
     * withAxisId and withYAxisId must stay equal.
     */
    private fun addTrendView() {
        if (dataLoggerSettingsList.size != 0) {
            surface = requireView().findViewById(R.id.chart_layout)
            // SciChartBuilder.init must run before instance() is used.
            SciChartBuilder.init(context)
            sciChartBuilder = SciChartBuilder.instance()
            xAxis = sciChartBuilder!!.newNumericAxis()
                .withAxisTitle("Time (sec)")
                .withAutoRangeMode(AutoRange.Always)
                .withVisibleRange(0.0, 120.0)
                .withVisibleRangeLimit(0.0, 2000.0)
                .build()
            // yAxis 1
            yAxis1 = sciChartBuilder!!.newNumericAxis()
                .withAxisId("yAxis1")
                .withTextColor(dataLoggerSettingsList[0].color)
                .withAutoRangeMode(AutoRange.Never)
                .withVisibleRange(
                    offlineRangeSettingData.channel1MinRange,
                    offlineRangeSettingData.channel1MaxRange
                )
                .withVisibleRangeLimit(
                    offlineRangeSettingData.channel1MinRange,
                    offlineRangeSettingData.channel1MaxRange
                )
                .withAxisAlignment(AxisAlignment.Left)
                .build()
            // yAxis 2
            yAxis2 = sciChartBuilder!!.newNumericAxis()
                .withAxisId("yAxis2")
                .withTextColor(dataLoggerSettingsList[1].color)
                .withAutoRangeMode(AutoRange.Never)
                .withVisibleRange(
                    offlineRangeSettingData.channel2MinRange,
                    offlineRangeSettingData.channel2MaxRange
                )
                .withVisibleRangeLimit(
                    offlineRangeSettingData.channel2MinRange,
                    offlineRangeSettingData.channel2MaxRange
                )
                .withAxisAlignment(AxisAlignment.Right)
                .build()
            // yAxis 3
            yAxis3 = sciChartBuilder!!.newNumericAxis()
                .withAxisId("yAxis3")
                .withTextColor(dataLoggerSettingsList[2].color)
                .withAutoRangeMode(AutoRange.Never)
                .withVisibleRange(
                    offlineRangeSettingData.channel3MinRange,
                    offlineRangeSettingData.channel3MaxRange
                )
                .withVisibleRangeLimit(
                    offlineRangeSettingData.channel3MinRange,
                    offlineRangeSettingData.channel3MaxRange
                )
                .withAxisAlignment(AxisAlignment.Left)
                .build()
            // yAxis 4
            yAxis4 = sciChartBuilder!!.newNumericAxis()
                .withAxisId("yAxis4")
                .withTextColor(dataLoggerSettingsList[3].color)
                .withAutoRangeMode(AutoRange.Never)
                .withVisibleRange(
                    offlineRangeSettingData.channel4MinRange,
                    offlineRangeSettingData.channel4MaxRange
                )
                .withVisibleRangeLimit(
                    offlineRangeSettingData.channel4MinRange,
                    offlineRangeSettingData.channel4MaxRange
                )
                .withAxisAlignment(AxisAlignment.Right)
                .build()

            // The gesture modifiers share the "SharedMotionEvents" group and all receive events
            // that were already handled, so pinch, pan, zoom-to-extents and axis drags can act
            // together. Dragging the x axis scales it, and dragging a y axis pans it.
            val modifierGroup = sciChartBuilder!!.newModifierGroup()
                .withMotionEventsGroup("SharedMotionEvents")
                .withReceiveHandledEvents(true)
                .withPinchZoomModifier()
                .build()
                .withZoomPanModifier()
                .withReceiveHandledEvents(true)
                .build()
                .withZoomExtentsModifier()
                .withReceiveHandledEvents(true)
                .build()
                .withXAxisDragModifier()
                .withReceiveHandledEvents(true)
                .withDragMode(AxisDragModifierBase.AxisDragMode.Scale)
                .withClipModeX(ClipMode.None)
                .build()
                .withYAxisDragModifier()
                .withReceiveHandledEvents(true)
                .withDragMode(AxisDragModifierBase.AxisDragMode.Pan)
                .build()
                .build()

            // The x axis and the modifier group are appended to the surface on every call of this
            // method.
            Collections.addAll(surface.xAxes, xAxis)
            Collections.addAll(surface.chartModifiers, modifierGroup)
            // Accepting unsorted data lets samples be appended in any timestamp order.
            channel1Data =
                sciChartBuilder!!.newXyDataSeries(
                    Double::class.java,
                    Double::class.java
                )
                    .withAcceptsUnsortedData()
                    .build()

            channel2Data =
                sciChartBuilder!!.newXyDataSeries(
                    Double::class.java,
                    Double::class.java
                )
                    .withAcceptsUnsortedData()
                    .build()
            channel3Data =
                sciChartBuilder!!.newXyDataSeries(
                    Double::class.java,
                    Double::class.java
                )
                    .withAcceptsUnsortedData()
                    .build()
            channel4Data =
                sciChartBuilder!!.newXyDataSeries(
                    Double::class.java,
                    Double::class.java
                )
                    .withAcceptsUnsortedData()
                    .build()

            lineSeries1 = sciChartBuilder!!.newLineSeries()
                .withDataSeries(channel1Data)
                .withYAxisId("yAxis1")
                .withStrokeStyle(dataLoggerSettingsList[0].color, 2f, true)
                .build()
            lineSeries2 = sciChartBuilder!!.newLineSeries()
                .withDataSeries(channel2Data)
                .withYAxisId("yAxis2")
                .withStrokeStyle(dataLoggerSettingsList[1].color, 2f, true)
                .build()
            lineSeries3 = sciChartBuilder!!.newLineSeries()
                .withDataSeries(channel3Data)
                .withYAxisId("yAxis3")
                .withStrokeStyle(dataLoggerSettingsList[2].color, 2f, true)
                .build()
            lineSeries4 = sciChartBuilder!!.newLineSeries()
                .withDataSeries(channel4Data)
                .withYAxisId("yAxis4")
                .withStrokeStyle(dataLoggerSettingsList[3].color, 2f, true)
                .build()
        }
    }
    /**
     * Fills the legend for the four channels. A channel row is shown only when its channelstate is
     * true, and a divider appears only between two neighbouring enabled channels: with channels 1
     * and 3 enabled and 2 disabled, no divider is shown. The channel label, parameter name and
     * delta symbol all take the channel colour.
     */
    private fun updateView() {
        if (dataLoggerSettingsList.size != 0) {
            //CHANNEL VISIBILITY
            if (dataLoggerSettingsList[0].channelstate)
                requireView().findViewById<LinearLayout>(R.id.channel1_info).visibility =
                    View.VISIBLE
            else
                requireView().findViewById<LinearLayout>(R.id.channel1_info).visibility =
                    View.GONE
            if (dataLoggerSettingsList[1].channelstate)
                requireView().findViewById<LinearLayout>(R.id.channel2_info).visibility =
                    View.VISIBLE
            else
                requireView().findViewById<LinearLayout>(R.id.channel2_info).visibility =
                    View.GONE
            if (dataLoggerSettingsList[2].channelstate)
                requireView().findViewById<LinearLayout>(R.id.channel3_info).visibility =
                    View.VISIBLE
            else
                requireView().findViewById<LinearLayout>(R.id.channel3_info).visibility =
                    View.GONE
            if (dataLoggerSettingsList[3].channelstate)
                requireView().findViewById<LinearLayout>(R.id.channel4_info).visibility =
                    View.VISIBLE
            else
                requireView().findViewById<LinearLayout>(R.id.channel4_info).visibility =
                    View.GONE

            // divider visibility between channels
            if (dataLoggerSettingsList[0].channelstate && dataLoggerSettingsList[1].channelstate)
                requireView().findViewById<View>(R.id.devider1).visibility = View.VISIBLE
            else
                requireView().findViewById<View>(R.id.devider1).visibility = View.GONE

            if (dataLoggerSettingsList[1].channelstate && dataLoggerSettingsList[2].channelstate)
                requireView().findViewById<View>(R.id.devider2).visibility = View.VISIBLE
            else
                requireView().findViewById<View>(R.id.devider2).visibility = View.GONE

            if (dataLoggerSettingsList[2].channelstate && dataLoggerSettingsList[3].channelstate)
                requireView().findViewById<View>(R.id.devider3).visibility = View.VISIBLE
            else
                requireView().findViewById<View>(R.id.devider3).visibility = View.GONE

            //SETTING UP CHANNEL DESCRIPTION
            requireView().findViewById<TextView>(R.id.channel1_txt).text =
                getString(R.string.CHANNEL) + dataLoggerSettingsList[0].channelNumber
            requireView().findViewById<TextView>(R.id.channel2_txt).text =
                getString(R.string.CHANNEL) + dataLoggerSettingsList[1].channelNumber
            requireView().findViewById<TextView>(R.id.channel3_txt).text =
                getString(R.string.CHANNEL) + dataLoggerSettingsList[2].channelNumber
            requireView().findViewById<TextView>(R.id.channel4_txt).text =
                getString(R.string.CHANNEL) + dataLoggerSettingsList[3].channelNumber
            //CHANGING COLOUR CHANNEL DESCRIPTION
            requireView().findViewById<TextView>(R.id.channel1_txt).setTextColor(
                dataLoggerSettingsList[0].color
            )
            requireView().findViewById<TextView>(R.id.channel2_txt).setTextColor(
                dataLoggerSettingsList[1].color
            )
            requireView().findViewById<TextView>(R.id.channel3_txt).setTextColor(
                dataLoggerSettingsList[2].color
            )
            requireView().findViewById<TextView>(R.id.channel4_txt).setTextColor(
                dataLoggerSettingsList[3].color
            )
            //SETTING UP PARAMETER NAME
            requireView().findViewById<TextView>(R.id.param1_txt).text =
                dataLoggerSettingsList[0].parameterName
            requireView().findViewById<TextView>(R.id.param2_txt).text =
                dataLoggerSettingsList[1].parameterName
            requireView().findViewById<TextView>(R.id.param3_txt).text =
                dataLoggerSettingsList[2].parameterName
            requireView().findViewById<TextView>(R.id.param4_txt).text =
                dataLoggerSettingsList[3].parameterName
            //CHANGING COLOUR PARAMETER NAME
            requireView().findViewById<TextView>(R.id.param1_txt).setTextColor(
                dataLoggerSettingsList[0].color
            )
            requireView().findViewById<TextView>(R.id.param2_txt).setTextColor(
                dataLoggerSettingsList[1].color
            )
            requireView().findViewById<TextView>(R.id.param3_txt).setTextColor(
                dataLoggerSettingsList[2].color
            )
            requireView().findViewById<TextView>(R.id.param4_txt).setTextColor(
                dataLoggerSettingsList[3].color
            )
            //SETTING UP DELTA SYMOL
            requireView().findViewById<TextView>(R.id.delta1_txt).text =
                getString(R.string.DELTA_SYMBOL)
            requireView().findViewById<TextView>(R.id.delta2_txt).text =
                getString(R.string.DELTA_SYMBOL)
            requireView().findViewById<TextView>(R.id.delta3_txt).text =
                getString(R.string.DELTA_SYMBOL)
            requireView().findViewById<TextView>(R.id.delta4_txt).text =
                getString(R.string.DELTA_SYMBOL)
            //CHANGING COLOUR OF DELTA SYMBOL
            requireView().findViewById<TextView>(R.id.delta1_txt)
                .setTextColor(dataLoggerSettingsList[0].color)
            requireView().findViewById<TextView>(R.id.delta2_txt)
                .setTextColor(dataLoggerSettingsList[1].color)
            requireView().findViewById<TextView>(R.id.delta3_txt)
                .setTextColor(dataLoggerSettingsList[2].color)
            requireView().findViewById<TextView>(R.id.delta4_txt)
                .setTextColor(dataLoggerSettingsList[3].color)
        }
    }
    /**
     * Inside UpdateSuspender the surface redraws once after the block, not after each change. Axes
     * and series are cleared and re-added for enabled channels only, so a disabled channel keeps
     * its data series but is not drawn. Offline samples are appended only when mConnectState's
     * value is true, and that value must be non-null here.
     */
    private fun plotChannel() {
        UpdateSuspender.using(
            surface
        ) {
            if (surface.yAxes.isNotEmpty()) { // clear all yaxis
                surface.yAxes.clear()
            }
            if (surface.renderableSeries.isNotEmpty()) { // clear all line series
                surface.renderableSeries.clear()
            }
            if (dataLoggerSettingsList[0].channelstate) { // adding chanel 1
                Collections.addAll(surface.yAxes, yAxis1)
                surface.renderableSeries.add(lineSeries1)
            }
            if (dataLoggerSettingsList[1].channelstate) { // adding chanel 2
                Collections.addAll(surface.yAxes, yAxis2)
                surface.renderableSeries.add(lineSeries2)
            }
            if (dataLoggerSettingsList[2].channelstate) { // adding chanel 3
                Collections.addAll(surface.yAxes, yAxis3)
                surface.renderableSeries.add(lineSeries3)
            }
            if (dataLoggerSettingsList[3].channelstate) { // adding chanel 4
                Collections.addAll(surface.yAxes, yAxis4)
                surface.renderableSeries.add(lineSeries4)
            }
            if (mConnectState.value!!) {
                updateOfflineData()
            }
        }
    }
    /**
     * Entry point for every reply: data is the response payload and requestAddress the two-byte
     * register address it answers. Nothing is handled unless a background task is running or
     * mResume is set. The branch is chosen by dataloggerViewModel.backupStatus.
     */
    fun updateDataLoggerData(data: ByteArray, requestAddress: ByteArray) {
        Log.d(TAG, "Data received for: ${requestAddress[0].toInt()} ${requestAddress[1].toInt()}")

        if (HomePageActivity.isBackgroundTaskOngoing || mResume) {
            when(dataloggerViewModel.backupStatus) {
                "ReadUserRole" -> {
                    // The route is cleared first, so later replies fall through to the status
                    // branch. Only a reply for the role register is used: values 2, 3, 4 and 99
                    // enable the settings button and the switch, and any other value disables
                    // both. An empty reply disables them and shows a toast. The load button is
                    // enabled in both cases, setHomeResume(true) is called and the background flag
                    // is cleared.
                    dataloggerViewModel.backupStatus = ""
                    if (data.isNotEmpty()) {
                        //if not equal, then we don't need to do nothing.

                        if (requestAddress.contentEquals(
                                AddressByteConverter.stringToByteArray("0x9038")
                            )
                        ) {
                            when (ResponseByteConverter.numericByteConverter(data, 0, "UINT")
                                .toInt()) {
                                2-> {
                                    root.findViewById<ImageButton>(R.id.btn_settings).isEnabled = true
                                    root.findViewById<Switch>(R.id.enable_disable).isEnabled = true
                                }
                                3,4 -> {
                                    root.findViewById<ImageButton>(R.id.btn_settings).isEnabled = true
                                    root.findViewById<Switch>(R.id.enable_disable).isEnabled = true
                                }
                                99 -> {
                                    root.findViewById<ImageButton>(R.id.btn_settings).isEnabled = true
                                    root.findViewById<Switch>(R.id.enable_disable).isEnabled = true
                                }
                                else ->{
                                    root.findViewById<ImageButton>(R.id.btn_settings).isEnabled = false
                                    root.findViewById<Switch>(R.id.enable_disable).isEnabled = false
                                }
                            }
                            root.findViewById<ImageButton>(R.id.btn_load).isEnabled = true
                        }

                    } else {
                        root.findViewById<ImageButton>(R.id.btn_load).isEnabled = true
                        root.findViewById<ImageButton>(R.id.btn_settings).isEnabled = false
                        root.findViewById<Switch>(R.id.enable_disable).isEnabled = false
                        Toast.makeText(activity, "Unable to read user role key", Toast.LENGTH_LONG)
                            .show()
                    }
                    mainActivity.setHomeResume(true)

                    HomePageActivity.isBackgroundTaskOngoing = false

                }
                "WriteUserRole" -> {
                    // The second byte of the reply selects the case. 0x06 means the write was
                    // taken, and the role is decoded. 0x83 or 0x86 is reported as password
                    // protected. Any other value clears the role and puts an error on the dialog.
                    // In every non-empty case readUserRoleKey runs afterwards to read the role
                    // back and refresh the buttons.
                    if (data.isNotEmpty()) {
                        if (data[1] != 0x06.toByte() && data[1] != 0x83.toByte() && data[1] != 0x86.toByte()) {
                            HomePageActivity.userRole = -1
                            val msg: String = if (data[1] == 0x86.toByte()) {
                                "Write error" + if (data[2] == 0x01.toByte())
                                    "due to illegal function"
                                else if (data[2] == 0x02.toByte())
                                    "due to illegal data address"
                                else if (data[2] == 0x03.toByte()) "due to illegal data value"
                                else "due to slave device failure"
                            } else "Read error"
                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                            dialogLayout.error = msg
                            dialogLayout.isErrorEnabled = true
                        } else if (data[1] != 0x83.toByte() && data[1] != 0x86.toByte()) {
                            // key accepted, map the written value to a user role
                            var hex = Integer.toHexString(data[4].toInt()).takeLast(2)
                            val temp = String.format(
                                "%2s", Integer.toHexString(data[5].toInt()).takeLast(2)
                            ).replace(" ", "0")
                            hex += temp
                            // Each recognised value maps to a stored role key (88→2, 597→3,
                            // 7497→4, 7→1, 61913→99), and the raw value is kept in
                            // HomePageActivity.userRole. Any other value stores -1 in both.
                            when (Integer.parseInt(hex, 16)) {
                                (88) -> {
                                    sharedRepository.setUserRoleKey(2)
                                    HomePageActivity.userRole = 88

                                }

                                (597) -> {
                                    sharedRepository.setUserRoleKey(3)
                                    HomePageActivity.userRole = 597

                                }

                                (7497) -> {
                                    sharedRepository.setUserRoleKey(4)
                                    HomePageActivity.userRole = 7497

                                }

                                (7) -> {
                                    sharedRepository.setUserRoleKey(1)
                                    HomePageActivity.userRole = 7

                                }

                                (61913) -> { // update 99 userrole
                                    sharedRepository.setUserRoleKey(99)
                                    HomePageActivity.userRole = 61913
                                }

                                else -> {
                                    sharedRepository.setUserRoleKey(-1)
                                    HomePageActivity.userRole = -1
                                }
                            }
                            userRoleDialogVisible = false
                            alertDialog.dismiss()
                            Toast.makeText(context, "User Role key set", Toast.LENGTH_SHORT)
                                .show()

                            mainActivity.showProgressBar("Checking Datalogger Status", null)
                        } else {
                            HomePageActivity.userRole = -1
                            Toast.makeText(activity, "Password Protected", Toast.LENGTH_LONG).show()

                            dialogLayout.error = "Password Protected"
                            dialogLayout.isErrorEnabled = true
                        }

                        readUserRoleKey()
                    } else {
                        HomePageActivity.userRole = -1
                        Toast.makeText(activity, "Error in user role key request", Toast.LENGTH_LONG)
                            .show()
                    }
                }
                "ChannelDescription" -> {
                    // Four label replies arrive, one for each channel read in
                    // createDataLoggerFile. A label that contains "noselection" once whitespace is
                    // removed and case is ignored counts as unused, so " No Selection " adds '0'.
                    // After the fourth reply the backup stops if no channel is used; otherwise the
                    // data type read follows. An empty reply aborts the whole backup.
                    if (data.isNotEmpty()) {
                        val dataLoggerDesc = ResponseByteConverter.labelModelByteConverter(data)
                        dataLoggerFile!!.channelDesc.add(dataLoggerDesc)
                        if (dataLoggerDesc.replace("\\s".toRegex(), "").lowercase(Locale.ENGLISH)
                                .contains("noselection", true)
                        ) {
                            channelDescCount += "0"
                        } else {
                            channelDescCount += "1"
                            channelCount++
                        }
                        if (dataLoggerFile!!.channelDesc.size == 4) {
                            if (channelCount == 0) {
                                stopDataLogging()
                                Toast.makeText(context, "No Channels Selected", Toast.LENGTH_LONG)
                                    .show()
                                return
                            }
                            requestChannelDataType()
                        }
                    } else {
                        stopDataLogging()
                        Toast.makeText(
                            context,
                            "Error while fetching Datalogger channels",
                            Toast.LENGTH_LONG
                        ).show()
                        return
                    }
                }
                "ChannelDataType" -> {
                    // Stores the converted channel data type, which StopIndex later passes to
                    // channelScopeDataConverter, and then asks for the sampling time. An empty
                    // reply aborts.
                    if (data.isNotEmpty()) {
                        val dataType = ResponseByteConverter.channelDataTypeConverter(data)
                        dataLoggerFile!!.dataType = dataType
                        requestSamplingTime()
                    } else {
                        stopDataLogging()
                        Toast.makeText(
                            context,
                            "Error while fetching channel data type",
                            Toast.LENGTH_LONG
                        ).show()
                        return
                    }
                }
                "SamplingTime" -> {
                    // The sampling time is kept as the converter's text and is later used in the
                    // time-log formula. scopeByteData is reset here, before requestScopeData
                    // issues the reads whose payloads are appended to it.
                    if (data.isNotEmpty()) {
                        val samplingTime =
                            ResponseByteConverter.numericByteConverter(data, 0, "UINT")
                        dataLoggerFile!!.samplingTime = samplingTime
                        scopeByteData = ByteArray(0)
                        requestScopeData()
                    } else {
                        stopDataLogging()
                        Toast.makeText(
                            context,
                            "Error while fetching sampling time",
                            Toast.LENGTH_LONG
                        ).show()
                        return
                    }
                }
                "PreTriggerDataSize" -> {
                    // The size, in samples, is 20 times the reply value read at offset 1: a value
                    // of 50 gives 1000 samples, or 2000 bytes. A negative size, one above 4000
                    // samples or one larger than the collected scope bytes aborts the backup.
                    // Otherwise the first bytes of the buffer become the pre-trigger block and the
                    // start index is read next.
                    if (data.isNotEmpty()) {
                        val preTriggersize =
                            (0.01 * 2000 * ResponseByteConverter.numericByteConverter(
                                data, 1, "UINT"
                            ).toDouble()).toInt()
                        if (preTriggersize > 4000 || preTriggersize < 0 || preTriggersize * 2 > scopeByteData.size) {
                            stopDataLogging()
                            Toast.makeText(
                                context,
                                "Error while fetching PreTrigger Size",
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                        preTriggerData = scopeByteData.copyOfRange(0, preTriggersize * 2)
                        requestStartIndex()
                    } else {
                        stopDataLogging()
                        Toast.makeText(
                            context,
                            "Error while fetching PreTrigger Size",
                            Toast.LENGTH_LONG
                        ).show()
                        return
                    }
                }
                "ChannelScopeData" -> {
                    // Each reply carries its payload length in byte 2 and the payload from byte 3
                    // on, and a reply shorter than that length aborts. A length byte of 50 appends
                    // bytes 3 to 52. Once 80 replies are counted, matching the 80 reads of
                    // requestScopeData, the pre-trigger size is read.
                    if (data.size > 2 && (data[2].toInt() and 0xFF) + 3 <= data.size) {
                        val dataLength = data[2].toInt() and 0xFF
                        scopeByteData += data.copyOfRange(3, dataLength + 3)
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
                        return
                    }
                }
                "DataLoggerInfoFragment" -> {
                    // Every info reply lands here and is told apart by its address, which must
                    // equal an address requested in requestDataLoggerInfo. An empty reply stores
                    // "N/A" or a default instead of aborting. Trigger type and trigger point
                    // replies must be handled before value1 and value2, because those are decoded
                    // with triggerPoint and triggerType; requestDataLoggerInfo sends them in that
                    // order. The power-on minutes reply is requested last and triggers the file
                    // write.
                    val description1Addr = AddressByteConverter.stringToByteArray("0x907D")
                    val description2Addr = AddressByteConverter.stringToByteArray("0x907E")
                    val operator1Addr = AddressByteConverter.stringToByteArray("0x9003")
                    val operator2Addr =
                        AddressByteConverter.stringToByteArray("0x9006")
                    val triggerOpAddr = AddressByteConverter.stringToByteArray("0x9008")
                    val satisfiedAddr = AddressByteConverter.stringToByteArray("0x900B")
                    val triggerType1Addr =
                        AddressByteConverter.stringToByteArray("0x900E")
                    val triggerType2Addr =
                        AddressByteConverter.stringToByteArray("0x9010")
                    val triggerPoint1Addr =
                        AddressByteConverter.stringToByteArray("0x900F")
                    val triggerPoint2Addr =
                        AddressByteConverter.stringToByteArray("0x9011")
                    val value1Addr = AddressByteConverter.stringToByteArray("0x9004")
                    val value2Addr =
                        AddressByteConverter.stringToByteArray("0x9007")
                    val timeLogAddr = AddressByteConverter.stringToByteArray("0x900A")
                    val powerOnDayAddr = AddressByteConverter.stringToByteArray("0x900C")
                    val powerOnMinAddr = AddressByteConverter.stringToByteArray("0x900D")

                    if (requestAddress.contentEquals(description1Addr)) {
                        if (data.isNotEmpty()) {
                            dataLoggerFile!!.description1 =
                                ResponseByteConverter.labelModelByteConverter(data)
                        } else
                            dataLoggerFile!!.description1 = "N/A"
                    } else if (requestAddress.contentEquals(description2Addr)) {
                        if (data.isNotEmpty()) {
                            dataLoggerFile!!.description2 =
                                ResponseByteConverter.labelModelByteConverter(data)

                        } else
                            dataLoggerFile!!.description2 = "N/A"
                    } else if (requestAddress.contentEquals(operator1Addr)) {
                        if (data.isNotEmpty()) {
                            // The device value indexes condition1List. An index outside the list
                            // gives "N/A", and a name such as "Greater, >" is stored as "Greater".
                            val operatorVal = Integer.parseInt(
                                ResponseByteConverter.numericByteConverter(
                                    data, 0, "UINT"
                                )
                            )
                            // the operator name is the text before the first comma
                            val splitedStr: String =
                                operatorVal.let { condition1List.getOrNull(it) }?.substringBefore(',') ?: "N/A"
                            dataLoggerFile!!.operator1 = splitedStr.trim()

                        } else
                            dataLoggerFile!!.operator1 = "N/A"
                    } else if (requestAddress.contentEquals(operator2Addr)) {
                        if (data.isNotEmpty()) {
                            val operatorVal = Integer.parseInt(
                                ResponseByteConverter.numericByteConverter(
                                    data, 0, "UINT"
                                )
                            )
                            val splitedStr: String =
                                operatorVal.let { condition2List.getOrNull(it) }?.substringBefore(',') ?: "N/A"
                            dataLoggerFile!!.operator2 = splitedStr.trim()

                        } else
                            dataLoggerFile!!.operator2 = "N/A"
                    } else if (requestAddress.contentEquals(triggerOpAddr)) {
                        if (data.isNotEmpty()) {
                            val operatorVal = Integer.parseInt(
                                ResponseByteConverter.numericByteConverter(
                                    data, 0, "UINT"
                                )
                            )
                            // An index outside logicOperationList stores "N/A".
                            dataLoggerFile!!.triggerOperator = logicOperationList.getOrNull(operatorVal) ?: "N/A"

                        } else
                            dataLoggerFile!!.triggerOperator = "N/A"
                    } else if (requestAddress.contentEquals(satisfiedAddr)) {
                        if (data.isNotEmpty()) {
                            when (Integer.parseInt(
                                ResponseByteConverter.numericByteConverter(
                                    data, 0, "UINT"
                                )
                            )) {
                                // Values 0 to 3 map to a pair of X/O marks for the two conditions;
                                // any other value leaves satisfied as it was.
                                0 -> {
                                    dataLoggerFile!!.satisfied = arrayListOf("X", "X")
                                }
                                1 -> {
                                    dataLoggerFile!!.satisfied = arrayListOf("O", "X")
                                }
                                2 -> {
                                    dataLoggerFile!!.satisfied = arrayListOf("X", "O")
                                }
                                3 -> {
                                    dataLoggerFile!!.satisfied = arrayListOf("O", "O")
                                }
                            }

                        } else
                            dataLoggerFile!!.satisfied = arrayListOf("N/A", "N/A")
                    } else if (requestAddress.contentEquals(triggerType1Addr)) {
                        if (data.isNotEmpty()) {
                            val dataType = Integer.parseInt(
                                ResponseByteConverter.numericByteConverter(
                                    data, 0, "UINT"
                                )
                            )
                            // A type code of 0, or one missing from Constants.dataLoggerDataType,
                            // falls back to "UINT". An empty reply uses entry 1 of that map.
                            triggerType1 = if (dataType != 0) {
                                Constants.dataLoggerDataType[dataType] ?: "UINT"
                            } else "UINT"
                        } else
                            triggerType1 = Constants.dataLoggerDataType[1]!!
                    } else if (requestAddress.contentEquals(triggerType2Addr)) {
                        if (data.isNotEmpty()) {
                            val dataType = Integer.parseInt(
                                ResponseByteConverter.numericByteConverter(
                                    data, 0, "UINT"
                                )
                            )
                            triggerType2 = if (dataType != 0) {
                                Constants.dataLoggerDataType[dataType] ?: "UINT"
                            } else "UINT"
                        } else
                            triggerType2 = Constants.dataLoggerDataType[1]!!
                    } else if (requestAddress.contentEquals(triggerPoint1Addr)) {
                        if (data.isNotEmpty()) {
                            when (Integer.parseInt(
                                ResponseByteConverter.numericByteConverter(
                                    data, 0, "UINT"
                                )
                            )) {
                                // Only 0, 1 and 2 are accepted as offsets; any other value keeps
                                // the previous triggerPoint1. triggerPoint2 follows the same rule.
                                0 -> triggerPoint1 = 0
                                1 -> triggerPoint1 = 1
                                2 -> triggerPoint1 = 2
                            }

                        } else
                            triggerPoint1 = 0
                    } else if (requestAddress.contentEquals(triggerPoint2Addr)) {
                        if (data.isNotEmpty()) {
                            when (Integer.parseInt(
                                ResponseByteConverter.numericByteConverter(
                                    data, 0, "UINT"
                                )
                            )) {
                                0 -> triggerPoint2 = 0
                                1 -> triggerPoint2 = 1
                                2 -> triggerPoint2 = 2
                            }

                        } else
                            triggerPoint2 = 0
                    } else if (requestAddress.contentEquals(value1Addr)) {
                        if (data.isNotEmpty()) {
                            // Decoded at byte offset triggerPoint1 with type triggerType1, both
                            // set by earlier replies of this same sequence.
                            dataLoggerFile!!.value1 = ResponseByteConverter.numericByteConverter(
                                data, triggerPoint1.toByte(), triggerType1
                            )

                        } else
                            dataLoggerFile!!.value1 = "N/A"
                    } else if (requestAddress.contentEquals(value2Addr)) {
                        if (data.isNotEmpty()) {
                            dataLoggerFile!!.value2 = ResponseByteConverter.numericByteConverter(
                                data, triggerPoint2.toByte(), triggerType2
                            )
                        } else
                            dataLoggerFile!!.value2 = "N/A"
                    } else if (requestAddress.contentEquals(timeLogAddr)) {
                        if (data.isNotEmpty()) {
                            // The time log is 20 × samplingTime × maxData / channelCount,
                            // formatted with two decimals in the default locale. A sampling time
                            // of 1, a reply value of 50 and two channels give "500.00". maxData is
                            // read at offset 1, like the pre-trigger size, which comes from the
                            // same address.
                            if (channelCount == 0) {
                                dataLoggerFile!!.timeLog = "N/A"
                            } else {
                                val maxData = ResponseByteConverter.numericByteConverter(
                                    data, 1, "UINT"
                                ).toDouble()
                                val timeLog = String.format(
                                    "%.2f",
                                    (((2000 * dataLoggerFile!!.samplingTime.toInt() * 0.01) * maxData) / channelCount)
                                )
                                dataLoggerFile!!.timeLog = timeLog
                            }

                        } else
                            dataLoggerFile!!.timeLog = "N/A"
                    } else if (requestAddress.contentEquals(powerOnDayAddr)) {
                        if (data.isNotEmpty()) {
                            dataLoggerFile!!.powerOnDay =
                                ResponseByteConverter.numericByteConverter(data, 0, "UINT")
                        } else
                            dataLoggerFile!!.powerOnDay = "N/A"
                    } else if (requestAddress.contentEquals(powerOnMinAddr)) {
                        if (data.isNotEmpty()) {
                            dataLoggerFile!!.powerOnMin =
                                ResponseByteConverter.numericByteConverter(data, 0, "UINT")
                        } else
                            dataLoggerFile!!.powerOnMin = "N/A"
                        // last info value received, write the file
                        addDataLoggerData()
                    }
                }
                "StartIndex" -> {
                    // Stores the start index and then asks for the stop index; an empty reply
                    // aborts.
                    if (data.isNotEmpty()) {
                        startIndex =
                            Integer.parseInt(
                                ResponseByteConverter.numericByteConverter(
                                    data, 0, "UINT"
                                )
                            )
                        requestStopIndex()
                    } else {
                        stopDataLogging()
                        Toast.makeText(
                            context,
                            "Error while fetching Start Index",
                            Toast.LENGTH_LONG
                        ).show()
                        return
                    }
                }
                "StopIndex" -> {
                    // Builds the sample buffer. The pre-trigger bytes are cut from the front of
                    // scopeByteData, both parts are trimmed to whole rows of channelCount samples,
                    // the pre-trigger ring is reordered and put back in front. For example, 2000
                    // remaining bytes are 1000 samples; with 3 channels 1000 % 3 = 1, so 333 × 3
                    // samples (1998 bytes) are kept. channelScopeDataConverter splits the result
                    // per channel, and the info reads follow.
                    if (data.isNotEmpty()) {
                        stopIndex =
                            Integer.parseInt(ResponseByteConverter.numericByteConverter(data, 0, "UINT"))
                        scopeByteData = scopeByteData.copyOfRange(
                            preTriggerData.size, scopeByteData.size
                        )

                        val dateLen = scopeByteData.size / 2
                        if (dateLen % channelCount != 0) {

                            scopeByteData = scopeByteData.copyOfRange(
                                0, ((dateLen / channelCount) * 2) * channelCount
                            )
                        }
                        val preTriggerDatalen = preTriggerData.size / 2
                        if (preTriggerDatalen % channelCount != 0) {
                            preTriggerData = preTriggerData.copyOfRange(
                                0, ((preTriggerDatalen / channelCount) * 2) * channelCount
                            )
                        }
                        rearrangePreTriggerData()
                        scopeByteData = byteArrayOf() + preTriggerData + scopeByteData
                        val controllerData = ResponseByteConverter.channelScopeDataConverter(
                            scopeByteData, channelDescCount, channelCount,
                            dataLoggerFile!!.dataType
                        )
                        dataLoggerFile!!.controllerData.addAll(controllerData)
                        scopeByteData = byteArrayOf()
                        requestDataLoggerInfo()
                    } else {
                        stopDataLogging()
                        Toast.makeText(
                            context,
                            "Error while fetching Stop Index",
                            Toast.LENGTH_LONG
                        ).show()
                        return
                    }
                }

                "WriteDLStatus" -> {
                    // A reply counts as success only when byte 1 is 0x06 and byte 5 echoes the
                    // written value: 1 labels the switch enabled, 0 disabled. Anything else,
                    // including an empty reply, flips the switch back and relabels it from its
                    // reverted state. Either way the branch sets mResume and clears the background
                    // flag, undoing what the switch click changed.
                    dataloggerViewModel.backupStatus = ""
                    if (data.isNotEmpty()) {
                        if (data[1] == 0x06.toByte() && data[5] == 0x01.toByte()) {
                            root.findViewById<TextView>(R.id.enable_disable_txt).text =
                                getString(R.string.ENABLE)
                        }
                        else if (data[1] == 0x06.toByte() && data[5] == 0x00.toByte()) {
                            root.findViewById<TextView>(R.id.enable_disable_txt).text =
                                getString(R.string.DISABLE)
                        }
                        else {
                            root.findViewById<Switch>(R.id.enable_disable).isChecked = !root.findViewById<Switch>(R.id.enable_disable).isChecked
                            if (root.findViewById<Switch>(R.id.enable_disable).isChecked)
                                root.findViewById<TextView>(R.id.enable_disable_txt).text =
                                    getString(R.string.ENABLE)
                            else
                                root.findViewById<TextView>(R.id.enable_disable_txt).text =
                                    getString(R.string.DISABLE)
                            // write was not acknowledged, switch is reverted
                            Toast.makeText(context, "Datalogger Status change failed", Toast.LENGTH_SHORT)
                                .show()
                        }
                    } else {
                        root.findViewById<Switch>(R.id.enable_disable).isChecked = !root.findViewById<Switch>(R.id.enable_disable).isChecked
                        if (root.findViewById<Switch>(R.id.enable_disable).isChecked)
                            root.findViewById<TextView>(R.id.enable_disable_txt).text =
                                getString(R.string.ENABLE)
                        else
                            root.findViewById<TextView>(R.id.enable_disable_txt).text =
                                getString(R.string.DISABLE)
                        Toast.makeText(context, "Datalogger Status Change failed", Toast.LENGTH_SHORT)
                            .show()
                    }
                    mResume = true
                    HomePageActivity.isBackgroundTaskOngoing = false
                }

                else -> {
                    // Any other route, including the empty one, is treated as a status poll reply,
                    // where byte 4 equal to 1 means enabled. The switch and its label change, with
                    // a toast, only when they disagree with the device. The progress bar is hidden
                    // in every case.
                    if (data.isNotEmpty()) {
                        if (data[4] == 0x01.toByte()) {
                            if (!root.findViewById<Switch>(R.id.enable_disable).isChecked) {
                                root.findViewById<Switch>(R.id.enable_disable).isChecked = true
                                root.findViewById<TextView>(R.id.enable_disable_txt).text =
                                    getString(R.string.ENABLE)
                                Toast.makeText(context, "Enabled", Toast.LENGTH_SHORT).show()
                            }
                        }
                        else {
                            if (root.findViewById<Switch>(R.id.enable_disable).isChecked) {
                                root.findViewById<Switch>(R.id.enable_disable).isChecked = false
                                root.findViewById<TextView>(R.id.enable_disable_txt).text =
                                    getString(R.string.DISABLE)
                                Toast.makeText(context, "Disabled", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        Toast.makeText(context, "Reading Datalogger Status failed", Toast.LENGTH_SHORT).show()
                    }
                    mainActivity.hideProgressBar()

                }
            }

        }
    }
    /**
     * In landscape the bottom bar is simply hidden or shown with a side arrow. In portrait the
     * change is animated and the arrow points up or down. isShown decides the direction, so a bar
     * hidden by a parent also counts as hidden.
     */
    private fun expanbleView() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (requireView().findViewById<LinearLayout>(R.id.bottomBar).isShown) {
                requireView().findViewById<ImageView>(R.id.expand_img).setImageResource(R.drawable.ic_expand_arrow_left)
                requireView().findViewById<LinearLayout>(R.id.bottomBar).visibility = View.GONE
            } else {
                requireView().findViewById<ImageView>(R.id.expand_img).setImageResource(R.drawable.ic_expand_arrow_right)
                requireView().findViewById<LinearLayout>(R.id.bottomBar).visibility = View.VISIBLE
            }
        } else {
            if (requireView().findViewById<LinearLayout>(R.id.bottomBar).isShown) {
                requireView().findViewById<ImageView>(R.id.expand_img).setImageResource(R.drawable.expand_less)
                requireView().findViewById<LinearLayout>(R.id.bottomBar).visibility = View.GONE
                slideUp(requireView().findViewById<LinearLayout>(R.id.bottomBar))
            } else {
                requireView().findViewById<ImageView>(R.id.expand_img)
                    .setImageResource(R.drawable.expand_more)
                requireView().findViewById<LinearLayout>(R.id.bottomBar).visibility = View.VISIBLE
                slideDown(requireView().findViewById<LinearLayout>(R.id.bottomBar))
            }
        }
    }
    // slide the view from below itself to the current position
    private fun slideDown(v: View?) {
        // Does nothing when the animation cannot be loaded or the view is null; slideUp below
        // behaves the same way.
        val animation = AnimationUtils.loadAnimation(activity, R.anim.slide_down)
        if (animation != null) {
            animation.reset()
            if (v != null) {
                v.clearAnimation()
                v.startAnimation(animation)
            }
        }
    }
    // slide the view from its current position to below itself
    private fun slideUp(v: View?) {
        val animation = AnimationUtils.loadAnimation(activity, R.anim.slide_up)
        if (animation != null) {
            animation.reset()
            if (v != null) {
                v.startAnimation(animation)
                v.clearAnimation()
            }
        }
    }
    /**
     * Does nothing without offline samples. It adds two rollover modifiers offset in opposite
     * directions, both with white vertical lines, with only the first taking the tooltip, label
     * and line flags. It then appends each sample's four channel values at its timestamp in one
     * suspended update. Each call adds another pair of modifiers to the surface.
     */
    private fun updateOfflineData() {
        if (offlineChannelData.size != 0) {
            // ModifierA
            rolloverModifier = CustomRolloverModifier(100f, 100f)
            rolloverModifier!!.receiveHandledEvents = true
            rolloverModifier!!.showTooltip = showTooltip
            rolloverModifier!!.showAxisLabels = showAxisLabels
            rolloverModifier!!.drawVerticalLine = drawVerticalLine
            // ModifierB
            rolloverModifier1 = CustomRolloverModifier(-100f, -100f)
            rolloverModifier1!!.receiveHandledEvents = true
            Collections.addAll(
                surface.chartModifiers, rolloverModifier, rolloverModifier1
            )
            rolloverModifier!!.verticalLinePaint.color = Color.WHITE
            rolloverModifier1!!.verticalLinePaint.color = Color.WHITE

            UpdateSuspender.using(surface) {
                for (i in offlineChannelData) {
                    Log.d("ContentValues", "offline data plotting..." + offlineChannelData.size)
                    channel1Data.append(i.timeStamp, i.channel1)
                    channel2Data.append(i.timeStamp, i.channel2)
                    channel3Data.append(i.timeStamp, i.channel3)
                    channel4Data.append(i.timeStamp, i.channel4)
                }
            }
        }
    }

    /**
     * Adds four default settings only when fewer than four exist: channel numbers 1 to 4,
     * parameter paramList[0], colours from the first four entries of colors_list resolved through
     * colorCode, and the channel disabled. Here i and k both run from 0 to 3.
     */
    private fun setTrendDefaultSettings() {
        val colourRes = root.resources.getStringArray(R.array.colors_list)
        if (dataLoggerSettingsList.size < 4)
            for ((i, k) in (0..3).withIndex()) { // we have total 4 chnnels to show graph
                // To set default settings
                dataLoggerSettingsList.add(
                    TrendSettingsModel(
                        i + 1, paramList[0], "No DataType",
                        colorCode(colourRes[k]), 1.0, 0.0, 1.0, false
                    ) // here by default dynamic param list has noselection and enable false.
                )
            }
    }
    /**
     * Starts a backup into fileName. Counters are reset, mResume is cleared so polling replies are
     * ignored, and the background flag is set so DataLoggerTask sends. The route is set to
     * ChannelDescription before createDataLoggerFile issues the four label reads. The DataLogger
     * starts with empty lists and strings that the reply branches fill in, and
     * setHomeResume(false) is undone only by stopDataLogging.
     */
    fun startDataLogging(fileName: String) {
        dataLoggerFileName = fileName
        HomePageActivity.isBackgroundTaskOngoing = true
        channelDescCount = ""
        channelCount = 0
        dataLoggerIterator = 0
        mResume = false
        dataloggerViewModel.backupStatus = "ChannelDescription"
        dataLoggerFile = DataLogger(
            arrayListOf(),
            arrayListOf(),
            arrayListOf(),
            "",
            "",
            "",
            arrayListOf(),
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            arrayListOf(),
            "",
            "",
            "",
            "",
        )
        mainActivity.showProgressBar("Creating datalogger file", "Do not leave this screen, otherwise backup will be interrupted.")
        mainActivity.setHomeResume(false)
        createDataLoggerFile()
    }
    /**
     * Ends a backup after success or any error. It clears buffers, counters, the file and the
     * route, sets mResume and clears the background flag so that only status replies are handled,
     * and hides the progress bar and restores home resume. triggerPoint and triggerType are left
     * as they are.
     */
    private fun stopDataLogging() {
        preTriggerData = byteArrayOf()
        scopeByteData = byteArrayOf()
        startIndex = 0
        stopIndex = 0
        HomePageActivity.isBackgroundTaskOngoing = false
        dataLoggerIterator = 0
        dataLoggerFile = null
        channelDescCount = ""
        channelCount = 0
        mResume = true
        dataloggerViewModel.backupStatus = ""
        mainActivity.hideProgressBar()
        mainActivity.setHomeResume(true)
    }
    /**
     * Each of these three helpers sets the route and then sends one register read on the calling
     * thread, so the reply reaches the matching branch. The pre-trigger size is read from the same
     * address as the time log.
     */
    private fun requestPreTriggerSize() {
        dataloggerViewModel.backupStatus = "PreTriggerDataSize"
        val address = AddressByteConverter.stringToByteArray("0x900A")
        val dataSize = byteArrayOf(0x00, 0x01)
        DataLoggerTask(address, dataSize).run()
    }

    private fun requestStartIndex() {
        dataloggerViewModel.backupStatus = "StartIndex"
        val address = AddressByteConverter.stringToByteArray("0x9012")
        val dataSize = byteArrayOf(0x00, 0x01)
        DataLoggerTask(address, dataSize).run()
    }

    private fun requestStopIndex() {
        dataloggerViewModel.backupStatus = "StopIndex"
        val address = AddressByteConverter.stringToByteArray("0x9013")
        val dataSize = byteArrayOf(0x00, 0x01)
        DataLoggerTask(address, dataSize).run()
    }

    /**
     * Treats preTriggerData as a ring of two-byte samples and reorders it by the start and stop
     * indexes. With 10 samples, start 7 and stop 2 give samples 7, 8, 9, 0, 1, 2. Start 2 and stop
     * 5 give 6, 7, 8, 9 followed by 2, 3, 4, 5. Equal indexes, empty data, a negative index or an
     * index past the end leave the data unchanged.
     */
    private fun rearrangePreTriggerData() {
        if (preTriggerData.isNotEmpty() && startIndex >= 0 && stopIndex >= 0 &&
            (maxOf(startIndex, stopIndex) + 1) * 2 <= preTriggerData.size
        ) {
            if (startIndex > stopIndex) {
                preTriggerData = preTriggerData.copyOfRange(
                    startIndex * 2, preTriggerData.size
                ) + preTriggerData.copyOfRange(0, (stopIndex + 1) * 2)
            } else if (startIndex < stopIndex) {
                preTriggerData = preTriggerData.copyOfRange(
                    (stopIndex + 1) * 2, preTriggerData.size
                ) + preTriggerData.copyOfRange(startIndex * 2, (stopIndex + 1) * 2)
            }
        }
    }

    /**
     * Fills the four channel addresses with one fixed string and hands the finished file to
     * writeDataLoggerFile.
     */
    private fun addDataLoggerData() {
        dataLoggerFile!!.channelAddress.addAll(arrayOf("00ECCC", "00ECCC", "00ECCC", "00ECCC"))
        writeDataLoggerFile(dataLogger = dataLoggerFile!!)
    }
    /**
     * Sends the four channel label reads from a pool thread. The ChannelDescription route was
     * already set by startDataLogging, and the replies fill channelDescCount in the order they
     * arrive.
     */
    private fun createDataLoggerFile() {
        @SuppressLint("StaticFieldLeak")
        class GetChannelDesc : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg voids: Void?): Void? {
                val channel1Param = AddressByteConverter.stringToByteArray("0x907F")
                val channel2Param = AddressByteConverter.stringToByteArray("0x9080")
                val channel3Param = AddressByteConverter.stringToByteArray("0x9081")
                val channel4Param = AddressByteConverter.stringToByteArray("0x9082")
                val dataLength = byteArrayOf(0x00, 0x08)

                DataLoggerTask(channel1Param, dataLength).run()
                DataLoggerTask(channel2Param, dataLength).run()
                DataLoggerTask(channel3Param, dataLength).run()
                DataLoggerTask(channel4Param, dataLength).run()
                return null
            }
        }
        GetChannelDesc().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
    /**
     * onPreExecute runs on the main thread before doInBackground, so the route is switched before
     * the read goes out. requestSamplingTime, requestScopeData and requestDataLoggerInfo use the
     * same pattern.
     */
    private fun requestChannelDataType() {
        @SuppressLint("StaticFieldLeak")
        class GetChannelDataType : AsyncTask<Void, Void, Void>() {
            override fun onPreExecute() {
                super.onPreExecute()
                dataloggerViewModel.backupStatus = "ChannelDataType"
            }

            override fun doInBackground(vararg voids: Void?): Void? {
                val channelType = AddressByteConverter.stringToByteArray("0x9001")
                val dataLength = byteArrayOf(0x00, 0x01)
                DataLoggerTask(channelType, dataLength).run()
                return null
            }
        }
        GetChannelDataType().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
    private fun requestSamplingTime() {
        @SuppressLint("StaticFieldLeak")
        class RequestSamplingTime : AsyncTask<Void, Void, Void>() {
            override fun onPreExecute() {
                super.onPreExecute()
                dataloggerViewModel.backupStatus = "SamplingTime"
            }

            override fun doInBackground(vararg voids: Void?): Void? {
                val samplingTimeAddr = AddressByteConverter.stringToByteArray("0x9009")
                val dataLength = byteArrayOf(0x00, 0x01)
                DataLoggerTask(samplingTimeAddr, dataLength).run()
                return null
            }
        }
        RequestSamplingTime().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Reads run in address order. The first five use high byte 0x90 with low bytes 131, 156, 181,
     * 206 and 231, so the last block ends at low byte 255. Then five reads per high byte from 0x91
     * to 0x9F use low bytes 0, 25, 50, 75 and 100. The ChannelScopeData branch counts replies up
     * to 80, so changing these loops needs the same change there.
     */
    private fun requestScopeData() {
        @SuppressLint("StaticFieldLeak")
        class GetScopeData : AsyncTask<Void, Void, Void>() {
            override fun onPreExecute() {
                super.onPreExecute()
                dataloggerViewModel.backupStatus = "ChannelScopeData"
            }
            override fun doInBackground(vararg voids: Void?): Void? {
                // 5 + 15 * 5 = 80 reads of 25 registers each
                val dataLength = byteArrayOf(0x00, 0x19)
                for (i in 0 until 5) {
                    val addr = byteArrayOf(0x90.toByte(), (131 + (25 * i)).toByte())
                    DataLoggerTask(addr, dataLength).run()
                }
                var j = 0x91
                for (m in 0 until (15)) {
                    for (i in 0 until (5)) {
                        val addr = byteArrayOf(j.toByte(), (0 + (25 * i)).toByte())
                        DataLoggerTask(addr, dataLength).run()
                    }
                    // next address row
                    j++
                }

                return null
            }
        }
        GetScopeData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
    /**
     * Requests the file's descriptions, conditions, trigger settings, values, time log and
     * power-on counters. The order of the reads is what the DataLoggerInfoFragment branch depends
     * on: trigger types and points before the values, and power-on minutes last.
     */
    private fun requestDataLoggerInfo() {
        @SuppressLint("StaticFieldLeak")
        class GetDataLoggerInfo : AsyncTask<Void, Void, Void>() {
            override fun onPreExecute() {
                super.onPreExecute()
                dataloggerViewModel.backupStatus = "DataLoggerInfoFragment"
            }

            override fun doInBackground(vararg voids: Void?): Void? {
                val description1Addr = AddressByteConverter.stringToByteArray("0x907D")
                val description2Addr = AddressByteConverter.stringToByteArray("0x907E")
                val dataLengthLoop = byteArrayOf(0x00, 0x08)
                DataLoggerTask(description1Addr, dataLengthLoop).run()
                DataLoggerTask(description2Addr, dataLengthLoop).run()

                val dataLength = byteArrayOf(0x00, 0x01)
                //Detection Condition ID
                val operator1Addr =
                    AddressByteConverter.stringToByteArray("0x9003")
                val operator2Addr =
                    AddressByteConverter.stringToByteArray("0x9006")
                DataLoggerTask(operator1Addr, dataLength).run()

                DataLoggerTask(operator2Addr, dataLength).run()
                //Trigger Operator
                val triggerOpAddr = AddressByteConverter.stringToByteArray("0x9008")
                DataLoggerTask(triggerOpAddr, dataLength).run()

                //Detection condition
                val satisfiedAddr = AddressByteConverter.stringToByteArray("0x900B")
                DataLoggerTask(satisfiedAddr, dataLength).run()
                //Trigger type
                val triggerType1Addr = AddressByteConverter.stringToByteArray("0x900E")
                val triggerType2Addr =
                    AddressByteConverter.stringToByteArray("0x9010")
                DataLoggerTask(triggerType1Addr, dataLength).run()
                DataLoggerTask(triggerType2Addr, dataLength).run()
                //Trigger point
                val triggerPoint1Addr = AddressByteConverter.stringToByteArray("0x900F")
                val triggerPoint2Addr = AddressByteConverter.stringToByteArray("0x9011")
                DataLoggerTask(triggerPoint1Addr, dataLength).run()
                DataLoggerTask(triggerPoint2Addr, dataLength).run()
                // Value
                val value1Addr = AddressByteConverter.stringToByteArray("0x9004")
                val value2Addr =
                    AddressByteConverter.stringToByteArray("0x9007")
                DataLoggerTask(value1Addr, dataLength).run()
                DataLoggerTask(value2Addr, dataLength).run()
                // timelog

                val timeLogAddr = AddressByteConverter.stringToByteArray("0x900A")
                DataLoggerTask(timeLogAddr, dataLength).run()
                val powerOnDayAddr = AddressByteConverter.stringToByteArray("0x900C")
                val powerOnMinAddr = AddressByteConverter.stringToByteArray("0x900D")

                DataLoggerTask(powerOnDayAddr, dataLength).run()
                DataLoggerTask(powerOnMinAddr, dataLength).run()
                return null
            }
        }
        GetDataLoggerInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Writes the file on a pool thread into the view model's backup folder under
     * dataLoggerFileName. onPostExecute runs on the main thread and ends the backup with
     * stopDataLogging whatever the write result, showing a success or failure toast.
     */
    private fun writeDataLoggerFile(dataLogger: DataLogger) {
        @SuppressLint("StaticFieldLeak")
        class WriteDLFile(private val dataLogger: DataLogger) : AsyncTask<Void, Void, Boolean>() {
            override fun doInBackground(vararg p0: Void?): Boolean {
                val path = dataloggerViewModel.backupFolderPath
                return ParamFileParser.writeDataLoggerFile(
                    path, dataLoggerFileName, dataLogger
                )
            }

            override fun onPostExecute(result: Boolean?) {
                super.onPostExecute(result)
                if (result!!) {
                    stopDataLogging()
                    Toast.makeText(context, "Datalogger file created", Toast.LENGTH_LONG).show()
                } else {
                    stopDataLogging()
                    Toast.makeText(
                        context, resources.getString(R.string.unsuccess_backup), Toast.LENGTH_LONG
                    ).show()
                }
            }


        }
        WriteDLFile(dataLogger).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Finds a colour int for a colour name by reflecting over the generated R.color class. Every
     * field is resolved, and the last field in declaredFields order whose name contains colorValue
     * wins; for example, "red" matches both "red" and "dark_red". Returns 0 when no name matches.
     */
    private fun colorCode(colorValue: String): Int {
        //get all fields from class and compare with colorVAlue and if found return theColorCode
        val c: Class<*> =
            Class.forName("com.renbevik.tddrivetool.R\$color")
        var colorCode = 0
        val allFields: Array<Field> = c.declaredFields
        for (field in allFields) {
            val fName = field.name
            val colorCodeValue = field.getInt(null)// get the color resource id
            val clrCode: Int = ContextCompat.getColor(requireContext(), colorCodeValue)
            if (fName.contains(colorValue)) {
                colorCode = clrCode
            }
        }
        return colorCode
    }

    /**
     * Builds a Modbus read (function 3) from the first two address bytes and count bytes and sends
     * it through the application's BLE service. It sends nothing unless isBackgroundTaskOngoing is
     * true. run() is called directly, so it executes on the caller's thread.
     */
    inner class DataLoggerTask(
        private val request: ByteArray, private val size: ByteArray
    ) : Runnable {
        override fun run() {
            if (HomePageActivity.isBackgroundTaskOngoing) {
                Log.d(TAG, "Sending Task : ${request[0].toInt()} ${request[1].toInt()}")
                val byteRequest = BLERequestBuilder()
                    .functionType(3.toByte())    // for Modbus Function Type : 0x03 Read multiple resisters
                    .address(byteArrayOf(request[0],request[1]))  // in form of byteArray = [AddressByte1,AddressByte2]
                    .dataSize(byteArrayOf(size[0],size[1]))
                    .build()

                byteRequest.read(
                    (requireActivity().applicationContext as MainApplication).BLEService,
                    TAG
                )
            }
        }
    }

    /**
     * The same read as DataLoggerTask, but gated by mResume instead, so it sends only while status
     * polling is allowed.
     */
    inner class DataLoggerStatusTask(
        private val request: ByteArray, private val size: ByteArray
    ) : Runnable {
        override fun run() {
            if (mResume) {
                Log.d(TAG, "Sending Task : ${request[0].toInt()} ${request[1].toInt()}")
                val byteRequest = BLERequestBuilder()
                    .functionType(3.toByte())    // for Modbus Function Type : 0x03 Read multiple resisters
                    .address(byteArrayOf(request[0],request[1]))  // in form of byteArray = [AddressByte1,AddressByte2]
                    .dataSize(byteArrayOf(size[0],size[1]))
                    .build()

                byteRequest.read(
                    (requireActivity().applicationContext as MainApplication).BLEService,
                    TAG
                )
            }
        }
    }
    /**
     * Sends a write (function 6) that uses the two size bytes as the register value. It is gated
     * by isBackgroundTaskOngoing, which the switch click sets just before running it.
     */
    inner class UserRoleKeyTask(
        private val request: ByteArray, private val size: ByteArray
    ) : Runnable {
        override fun run() {
            if (HomePageActivity.isBackgroundTaskOngoing) {
                Log.d(TAG, "Sending Task : ${request[0].toInt()} ${request[1].toInt()}")
                val byteRequest = BLERequestBuilder()
                    .functionType(6.toByte())    // Modbus Function Type : 0x06 Write single register
                    .address(byteArrayOf(request[0],request[1]))
                    .dataSize(byteArrayOf(size[0],size[1]))
                    .build()

                byteRequest.read(
                    (requireActivity().applicationContext as MainApplication).BLEService,
                    TAG
                )
            }
        }
    }

}
