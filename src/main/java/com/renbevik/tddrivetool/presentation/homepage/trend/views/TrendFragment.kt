/*
 * Plots up to four device parameters as live line traces on a chart and polls them over Bluetooth
 * while the start switch is on. It also buffers text lines, which are written out as a trend file
 * when the switch goes off. Once the parameter list arrives, the four stored settings entries
 * build either fixed offline axes or widening online axes, then the line series, legend texts and
 * the chart layout. Each selected parameter with paramConMeter set and a non-placeholder address
 * gets a periodic TrendTask on a local executor, and responses come back through updateTrendData,
 * which appends points, widens ranges and buffers a save line. Data series, buffers and flags live
 * in the companion object and in HomePageActivity so they outlast view recreation, and plotting
 * relies on the surface and series that updateTrendSettings builds.
 */
package com.renbevik.tddrivetool.presentation.homepage.trend.views

import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.CompoundButton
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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.renbevik.businesslayer.Builder.BLERequestBuilder
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.database.entity.TrendTB
import com.renbevik.tddrivetool.models.Parameter
import com.renbevik.tddrivetool.models.TrendRangeData
import com.renbevik.tddrivetool.models.TrendSettingsModel
import com.renbevik.tddrivetool.models.WaveformData
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity.Companion.isBackgroundTaskOngoing
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity.Companion.previousScreen
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity.Companion.trendOrientationState
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity.Companion.trendScreenOrientation
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity.Companion.trendSwitchState
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import com.renbevik.tddrivetool.presentation.homepage.read
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.presentation.homepage.trend.viewModels.TrendViewModel
import com.renbevik.tddrivetool.utils.Constants
import com.renbevik.tddrivetool.utils.CustomRolloverModifier
import com.renbevik.tddrivetool.utils.converters.AddressByteConverter
import com.scichart.charting.ClipMode
import com.scichart.charting.model.dataSeries.XyDataSeries
import com.scichart.charting.modifiers.AxisDragModifierBase
import com.scichart.charting.modifiers.ModifierGroup
import com.scichart.charting.visuals.SciChartSurface
import com.scichart.charting.visuals.axes.AutoRange
import com.scichart.charting.visuals.axes.AxisAlignment
import com.scichart.charting.visuals.axes.IAxis
import com.scichart.charting.visuals.renderableSeries.FastLineRenderableSeries
import com.scichart.core.framework.ISuspendable
import com.scichart.core.framework.UpdateSuspender
import com.scichart.extensions.builders.SciChartBuilder

import java.nio.charset.Charset
import java.util.Arrays
import java.util.Collections
import java.util.LinkedList
import java.util.Queue
import java.util.Timer
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Implementing the listener lets the fragment re-attach itself to the switch after every
 * programmatic change made with the listener detached.
 */
class TrendFragment : Fragment(), CompoundButton.OnCheckedChangeListener {
	
	private val TAG = TrendFragment::class.java.simpleName
	private lateinit var root: View
	private var channelData = StringBuilder()
	/**
	 * Rolling buffer of formatted save lines, one per matched response; saveChannelData caps it at
	 * 1200 entries and saveTrendData writes it as the data section of the file.
	 */
	private var twoMinutesData: Queue<String> = LinkedList()
	/**
	 * Text of the file being built: addingData writes the header, saveTrendData the data lines and
	 * end marker, and clearData empties it when a new run starts.
	 */
	private var fileData = java.lang.StringBuilder()
	/**
	 * Rollover options copied onto the first modifier in updateOfflineData.
	 */
	private var showTooltip = true
	private var showAxisLabels = true
	private var drawVerticalLine = true
	private lateinit var sciChartBuilder: SciChartBuilder
	private lateinit var surface: SciChartSurface
	private lateinit var xAxis: IAxis
	private lateinit var yAxis1: IAxis
	private lateinit var yAxis2: IAxis
	private lateinit var yAxis3: IAxis
	private lateinit var yAxis4: IAxis
	lateinit var mainActivity: HomePageActivity
	private lateinit var trendViewModel: TrendViewModel
	private lateinit var rolloverModifier: CustomRolloverModifier
	private lateinit var rolloverModifier1: CustomRolloverModifier

	/**
	 * The four per-channel settings, with indexes 0 to 3 standing for channels 1 to 4; most
	 * methods index it directly and only run once it holds exactly four entries.
	 */
	private var settingsList = ArrayList<TrendSettingsModel>()

	private var mRunningTasks: Map<String, ScheduledFuture<*>> = LinkedHashMap()
	/**
	 * Runs one periodic TrendTask per requested parameter; created in onCreateView, emptied by
	 * cancelAllRequest and shut down in onDestroyView.
	 */
	private lateinit var trendTaskExecutor: ScheduledThreadPoolExecutor

	/**
	 * Online auto-range state, reset by each addRequest call and widened by updateTrendData; it is
	 * only initialised once addRequest has run.
	 */
	private lateinit var onlineRangeSetting: TrendRangeData

	/**
	 * Built in updateTrendView and bound to the companion data series; plotChannelData attaches
	 * only those whose channel is enabled.
	 */
	private var lineSeries1: FastLineRenderableSeries? = null
	private var lineSeries2: FastLineRenderableSeries? = null
	private var lineSeries3: FastLineRenderableSeries? = null
	private var lineSeries4: FastLineRenderableSeries? = null
	/**
	 * Mirrors the switch and is copied into trendSwitchState, so the on state survives view
	 * recreation.
	 */
	private var startSwitchState = false

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
        root = inflater.inflate(R.layout.fragment_trend, container, false)
        mainActivity = activity as HomePageActivity
		// trendOrientationState ends up true when the view is rebuilt in a different orientation
		// from the stored one, e.g. stored portrait and now landscape; the stored value is then
		// updated for the next comparison.
		var orientation = resources.configuration.orientation
		trendOrientationState = !(orientation == trendScreenOrientation)
		trendScreenOrientation = orientation
		Log.d(ContentValues.TAG, "orientation changed..." + orientation)
		Log.d(ContentValues.TAG, "orientation state.." + trendOrientationState)
		// Points buffered in trendData are copied so updateTrendData or plotCurrentSavedData can
		// redraw them on the new chart's series.
		currentChannelData.clear()
		currentChannelData = ArrayList(trendData)
		// Restores the switch to on after recreation; the listener is detached while isChecked is
		// set, so restoring does not start a new run.
		if(trendSwitchState){
			root.findViewById<Switch>(R.id.start_stop).setOnCheckedChangeListener(null)
			root.findViewById<Switch>(R.id.start_stop).isChecked = true
			startSwitchState = true
			root.findViewById<TextView>(R.id.start_stop_txt).text =getString(R.string.ENABLE)
			root.findViewById<Switch>(R.id.start_stop).setOnCheckedChangeListener(this)
		}
		root.findViewById<ImageButton>(R.id.btn_load).setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				findNavController().navigate(R.id.trend_list_to_view)
			}
		})
		// This replaces the listener attached above and forwards to onCheckedChanged, which
		// ignores any change that does not come from a press.
		root.findViewById<Switch>(R.id.start_stop).setOnCheckedChangeListener { buttonView, isChecked ->
			if (buttonView is Switch) {
				onCheckedChanged(root.findViewById(R.id.start_stop),  isChecked)
			}
		}

		trendViewModel = ViewModelProvider(this)[TrendViewModel::class.java]

		// "No Selection" stays at index 0 as the placeholder name used by the default settings and
		// requests; stored parameter names follow it.
		paramList.clear()
		paramList.add("No Selection")
		trendViewModel.allTrendParams.observe(viewLifecycleOwner, Observer{ trendList->
			run {
				trendList?.let {
					for (trendTB: TrendTB in it) {
						paramList.add(trendTB.name)
					}
				}
				// The repository stores the defaults in the background: until they are there, the
				// ones just made are used. updateTrendSettings does nothing unless there are
				// exactly four entries.
				setTrendDefaultSettings()
				settingsList = sharedRepository.getTrendSettingsData().ifEmpty { settingsList }
				updateTrendSettings()
			}
		})
		// One thread per available processor; cancelled futures leave the queue at once, and no
		// periodic or delayed task survives shutdown.
		trendTaskExecutor =  ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors())
		trendTaskExecutor.removeOnCancelPolicy = true
		trendTaskExecutor.continueExistingPeriodicTasksAfterShutdownPolicy = false
		trendTaskExecutor.executeExistingDelayedTasksAfterShutdownPolicy = false
		return root
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		requireView().findViewById<LinearLayout>(R.id.expand_view).setOnClickListener(object : View.OnClickListener  {
			override fun onClick(v: View) {
				expanbleView()
			}
		})
		requireView().findViewById<ImageButton>(R.id.btn_settings).setOnClickListener(object : View.OnClickListener  {
			override fun onClick(v: View) {
				findNavController().navigate(R.id.nav_trend_settings)
			}
		})
	}

	override fun onResume() {
		// Rotation is allowed only while this screen is resumed; onPause locks it back to
		// portrait.
		requireActivity().requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
		super.onResume()
		(mConnectState as LiveData<Boolean>).observe(viewLifecycleOwner, Observer<Boolean> { connectState->
			run {
				// Losing the connection paints the bar red and stops polling, and regaining it
				// paints it green; running tasks are not restarted here.
				if (!connectState && isResumed) {
					root.findViewById<LinearLayout>(R.id.expand_view).setBackgroundColor(Color.parseColor("#ff0000"))
					Log.d(TAG, "mConnectState is FALSE in EventsFragment")
					if(trendViewModel.runningTasks.isNotEmpty()){
						cancelAllRequest()
					}
				} else if (isResumed && connectState) {
					root.findViewById<LinearLayout>(R.id.expand_view).setBackgroundColor(Color.parseColor("#008015"))
				}
			}
		})
		// When parameterChangeFlag is set, the switch is turned off, all buffers are cleared and
		// polling stops; onCheckedChanged clears the flag again when a run starts.
		if (parameterChangeFlag) {
			resetData()
			if (trendViewModel.runningTasks.isNotEmpty()){
				cancelAllRequest()
			}
		}
	}

	override fun onPause() {
		requireActivity().requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
		super.onPause()
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// shutdownNow stops the periodic TrendTasks so they do not keep sending requests once the
		// view is gone.
		trendTaskExecutor.shutdownNow()
	}

	/**
	 * Only presses act, so programmatic isChecked changes never start or stop a run. Turning the
	 * switch on while connected clears old data, rebuilds the plot and starts the view model
	 * timer; turning it on while disconnected asks through a dialog. Turning it off saves, clears
	 * the background flag and cancels tasks. Any exception, including a missing mConnectState
	 * value hitting `!!`, resets the switch and shows the parameter-selection toast.
	 */
	override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
		try {
			if(buttonView!!.isPressed){
				startSwitchState = isChecked
				trendSwitchState = startSwitchState
				if (isChecked) {
					if(mConnectState.value!!){
						parameterChangeFlag = false
						root.findViewById<TextView>(R.id.start_stop_txt).text =getString(R.string.ENABLE)
						clearData()
						plotChannelData()
						// The view model gets a fresh non-daemon Timer for each run before timer()
						// is called.
						trendViewModel.timer = Timer(false)
						trendViewModel.timer()
					}else {
						var alertTitle = getString(R.string.ONLINE_TITLE)
						var alertMsg = getString(R.string.ONLINE_MESSAGE)
						alertDialogue(alertTitle,alertMsg)
					}

				} else if (!isChecked) {
					// startSwitchState was just set to false, so reaching this branch always saves
					// the buffered data before stopping.
					if (!startSwitchState) {
						saveTrendData()
					}
					isBackgroundTaskOngoing = false
					root.findViewById<TextView>(R.id.start_stop_txt).text =getString(R.string.DISABLE)
					if(trendViewModel.runningTasks.isNotEmpty()){
						cancelAllRequest()
					}
				}
			}
		}catch (e: Exception){
			Log.d("switch button click", " Error when clicking the start button: "+ e)
			// The switch is forced off with its listener detached, so this reset does not re-enter
			// the method.
			root.findViewById<Switch>(R.id.start_stop).setOnCheckedChangeListener(null)
			root.findViewById<Switch>(R.id.start_stop).isChecked = false
			startSwitchState = false
			trendSwitchState = startSwitchState
			isBackgroundTaskOngoing = false
			root.findViewById<TextView>(R.id.start_stop_txt).text =getString(R.string.DISABLE)
			root.findViewById<Switch>(R.id.start_stop).setOnCheckedChangeListener(this)
			Toast.makeText(context, resources.getString(R.string.parameter_selection), Toast.LENGTH_LONG).show()
		}
	}

	/**
	 * Resets every buffer and latest value, including the shared companion series and lists, and
	 * sets the view model's timestamp to 0.0 so a new run starts at time zero.
	 */
	private fun clearData(){
		channelData.clear()
		twoMinutesData.clear()
		fileData.clear()
		ch1Data = 0.0
		ch2Data = 0.0
		ch3Data = 0.0
		ch4Data = 0.0
		saveCh1Data="0"
		saveCh2Data="0"
		saveCh3Data="0"
		saveCh4Data="0"
		channel1Data.clear()
		channel2Data.clear()
		channel3Data.clear()
		channel4Data.clear()
		trendData.clear()
		offlineChannelData.clear()
		currentChannelData.clear()
		trendViewModel.timeStamp = 0.0
	}

	/**
	 * The same switch-off sequence as the error path in onCheckedChanged, followed by a full data
	 * clear.
	 */
	private fun resetData(){
		root.findViewById<Switch>(R.id.start_stop).setOnCheckedChangeListener(null)
		root.findViewById<Switch>(R.id.start_stop).isChecked = false
		startSwitchState = false
		trendSwitchState = startSwitchState
		isBackgroundTaskOngoing = false
		root.findViewById<TextView>(R.id.start_stop_txt).text =getString(R.string.DISABLE)
		root.findViewById<Switch>(R.id.start_stop).setOnCheckedChangeListener(this)
		clearData()

	}

	/**
	 * Does nothing until settingsList has four entries. Axes are chosen by connection state, then
	 * series and legend are built. Arriving from MonitorFragment without a rotation resets the
	 * run, while a rotation keeps it. Each parameter other than "No Selection" is pushed into the
	 * view model's request list before plotting.
	 */
	private fun updateTrendSettings() {
		if(settingsList.size == 4) {
			if(mConnectState.value!!){
				addOnlineTrendAxis()
			}
			if(!mConnectState.value!!){
				addOfflineTrendAxis()
			}
			updateTrendView()
			if (previousScreen== "MonitorFragment" && !trendOrientationState){
				resetData()
			}
			for ( model in settingsList) {
				if(!model.parameterName.contentEquals("No Selection")) {
					trendViewModel.updateRequestData(
						model.parameterName,
						model.channelNumber,
						model.channelstate,
						model.dataType
					)
				}
			}
			plotChannelData()
		}
	}

	/**
	 * Each channel's visible range and range limit both come from offlineRangeSettingData, so
	 * zooming and panning cannot leave the stored range. The X axis shows 0 to 120 and can move
	 * within 0 to 2000. Odd channels' axes sit on the left and even ones on the right. The axis
	 * ids must match the withYAxisId values used in updateTrendView.
	 */
	private fun addOfflineTrendAxis() {
		surface = requireView().findViewById(R.id.chart_layout)
		SciChartBuilder.init(context)
		sciChartBuilder = SciChartBuilder.instance()
		xAxis = sciChartBuilder.newNumericAxis().withAxisTitle("Time (sec)")
			.withAutoRangeMode(AutoRange.Never).withVisibleRange(0.0, 120.0)
			.withVisibleRangeLimit(0.0, 2000.0).build()

		yAxis1 = sciChartBuilder.newNumericAxis().withAxisId("yAxis1")
			.withTextColor(settingsList[0].color)
			.withAutoRangeMode(AutoRange.Never)
			.withVisibleRange(
				offlineRangeSettingData.channel1MinRange,
				offlineRangeSettingData.channel1MaxRange
			)
			.withVisibleRangeLimit(
				offlineRangeSettingData.channel1MinRange,
				offlineRangeSettingData.channel1MaxRange
			)
			.withAxisAlignment(AxisAlignment.Left).build()
		
		yAxis2 = sciChartBuilder.newNumericAxis().withAxisId("yAxis2")
			.withTextColor(settingsList[1].color)
			.withAutoRangeMode(AutoRange.Never)
			.withVisibleRange(
				offlineRangeSettingData.channel2MinRange,
				offlineRangeSettingData.channel2MaxRange
			)
			.withVisibleRangeLimit(
				offlineRangeSettingData.channel2MinRange,
				offlineRangeSettingData.channel2MaxRange
			)
			.withAxisAlignment(AxisAlignment.Right).build()

		yAxis3 = sciChartBuilder.newNumericAxis().withAxisId("yAxis3")
			.withTextColor(settingsList[2].color)
			.withAutoRangeMode(AutoRange.Never)
			.withVisibleRange(
				offlineRangeSettingData.channel3MinRange,
				offlineRangeSettingData.channel3MaxRange
			)
			.withVisibleRangeLimit(
				offlineRangeSettingData.channel3MinRange,
				offlineRangeSettingData.channel3MaxRange
			)
			.withAxisAlignment(AxisAlignment.Left).build()

		yAxis4 = sciChartBuilder.newNumericAxis().withAxisId("yAxis4")
			.withTextColor(settingsList[3].color)
			.withAutoRangeMode(AutoRange.Never)
			.withVisibleRange(
				offlineRangeSettingData.channel4MinRange,
				offlineRangeSettingData.channel4MaxRange
			)
			.withVisibleRangeLimit(
				offlineRangeSettingData.channel4MinRange,
				offlineRangeSettingData.channel4MaxRange
			)
			.withAxisAlignment(AxisAlignment.Right).build()

	}

	/**
	 * Online axes start at 0 to 300 with no range limit; updateTrendData later moves each visible
	 * range to the widened onlineRangeSetting values.
	 */
	private fun addOnlineTrendAxis() {
		surface = requireView().findViewById(R.id.chart_layout)
		SciChartBuilder.init(context)
		sciChartBuilder = SciChartBuilder.instance()
		xAxis = sciChartBuilder.newNumericAxis().withAxisTitle("Time (sec)")
			.withAutoRangeMode(AutoRange.Never).withVisibleRange(0.0, 120.0)
			.withVisibleRangeLimit(0.0, 2000.0).build()

		yAxis1 = sciChartBuilder.newNumericAxis().withAxisId("yAxis1")
			.withTextColor(settingsList[0].color)
			.withAutoRangeMode(AutoRange.Never)
			.withVisibleRange(0.0, 300.0)
			.withAxisAlignment(AxisAlignment.Left).build()

		yAxis2 = sciChartBuilder.newNumericAxis().withAxisId("yAxis2")
			.withTextColor(settingsList[1].color)
			.withAutoRangeMode(AutoRange.Never)
			.withVisibleRange(0.0, 300.0)
			.withAxisAlignment(AxisAlignment.Right).build()

		yAxis3 = sciChartBuilder.newNumericAxis().withAxisId("yAxis3")
			.withTextColor(settingsList[2].color)
			.withAutoRangeMode(AutoRange.Never)
			.withVisibleRange(0.0, 300.0)
			.withAxisAlignment(AxisAlignment.Left).build()

		yAxis4 = sciChartBuilder.newNumericAxis().withAxisId("yAxis4")
			.withTextColor(settingsList[3].color)
			.withAutoRangeMode(AutoRange.Never)
			.withVisibleRange(0.0, 300.0)
			.withAxisAlignment(AxisAlignment.Right).build()

	}

	private fun updateTrendView() {
		// Gesture modifiers: pinch zoom, pan, zoom extents, X-axis drag that scales and Y-axis
		// drag that pans, each also receiving events already handled by another modifier.
		val modifierGroup: ModifierGroup = sciChartBuilder.newModifierGroup()
			.withMotionEventsGroup("SharedMotionEvents")
			.withReceiveHandledEvents(true)
			.withPinchZoomModifier().build()
			.withZoomPanModifier().withReceiveHandledEvents(true).build()
			.withZoomExtentsModifier().withReceiveHandledEvents(true)
			.build()
			.withXAxisDragModifier()
			.withReceiveHandledEvents(true)
			.withDragMode(AxisDragModifierBase.AxisDragMode.Scale)
			.withClipModeX(ClipMode.None).build()
			.withYAxisDragModifier().withReceiveHandledEvents(true)
			.withDragMode(AxisDragModifierBase.AxisDragMode.Pan)
			.build()
			.build()
		Collections.addAll(surface.xAxes, xAxis)
		Collections.addAll(surface.chartModifiers, modifierGroup)
		// Fresh data series replace the shared companion ones, so earlier points are dropped
		// unless re-appended from currentChannelData; unsorted X values are accepted.
		channel1Data = sciChartBuilder.newXyDataSeries(Double::class.javaObjectType, Double::class.javaObjectType)
			.withAcceptsUnsortedData().build()
		channel2Data = sciChartBuilder.newXyDataSeries(Double::class.javaObjectType, Double::class.javaObjectType)
			.withAcceptsUnsortedData().build()
		channel3Data = sciChartBuilder.newXyDataSeries(Double::class.javaObjectType, Double::class.javaObjectType)
			.withAcceptsUnsortedData().build()
		channel4Data = sciChartBuilder.newXyDataSeries(Double::class.javaObjectType, Double::class.javaObjectType)
			.withAcceptsUnsortedData().build()
		lineSeries1 = sciChartBuilder.newLineSeries().withDataSeries(channel1Data)
			.withYAxisId("yAxis1")
			.withStrokeStyle(settingsList[0].color, 2f, true).build()

		lineSeries2 = sciChartBuilder.newLineSeries().withDataSeries(channel2Data)
			.withYAxisId("yAxis2")
			.withStrokeStyle(settingsList[1].color, 2f, true).build()

		lineSeries3 = sciChartBuilder.newLineSeries().withDataSeries(channel3Data)
			.withYAxisId("yAxis3")
			.withStrokeStyle(settingsList[2].color, 2f, true).build()

		lineSeries4 = sciChartBuilder.newLineSeries().withDataSeries(channel4Data)
			.withYAxisId("yAxis4")
			.withStrokeStyle(settingsList[3].color, 2f, true).build()

		// A channel's legend row is shown only when that channel is enabled.
		if (settingsList[0].channelstate) requireView().findViewById<LinearLayout>(R.id.channel1_info).visibility = View.VISIBLE else requireView().findViewById<LinearLayout>(R.id.channel1_info).visibility = View.GONE
		if (settingsList[1].channelstate) requireView().findViewById<LinearLayout>(R.id.channel2_info).visibility = View.VISIBLE else requireView().findViewById<LinearLayout>(R.id.channel2_info).visibility = View.GONE
		if (settingsList[2].channelstate) requireView().findViewById<LinearLayout>(R.id.channel3_info).visibility = View.VISIBLE else requireView().findViewById<LinearLayout>(R.id.channel3_info).visibility = View.GONE
		if (settingsList[3].channelstate) requireView().findViewById<LinearLayout>(R.id.channel4_info).visibility = View.VISIBLE else requireView().findViewById<LinearLayout>(R.id.channel4_info).visibility = View.GONE

		// A divider is shown only when both neighbouring legend rows are enabled.
		if(settingsList[0].channelstate && settingsList[1].channelstate) requireView().findViewById<View>(R.id.devider1).visibility =View.VISIBLE else requireView().findViewById<View>(R.id.devider1).visibility =View.GONE
		if(settingsList[1].channelstate && settingsList[2].channelstate) requireView().findViewById<View>(R.id.devider2).visibility =View.VISIBLE else requireView().findViewById<View>(R.id.devider2).visibility =View.GONE
		if(settingsList[2].channelstate && settingsList[3].channelstate) requireView().findViewById<View>(R.id.devider3).visibility =View.VISIBLE else requireView().findViewById<View>(R.id.devider3).visibility =View.GONE
		if(settingsList[0].channelstate && settingsList[3].channelstate) requireView().findViewById<View>(R.id.devider3).visibility =View.VISIBLE else requireView().findViewById<View>(R.id.devider3).visibility =View.GONE

		// Each legend label is the channel string plus the channel number, coloured like its
		// trace.
		requireView().findViewById<TextView>(R.id.channel1_txt).text = getString(R.string.CHANNEL)+settingsList[0].channelNumber
		requireView().findViewById<TextView>(R.id.channel2_txt).text = getString(R.string.CHANNEL)+settingsList[1].channelNumber
		requireView().findViewById<TextView>(R.id.channel3_txt).text = getString(R.string.CHANNEL)+settingsList[2].channelNumber
		requireView().findViewById<TextView>(R.id.channel4_txt).text = getString(R.string.CHANNEL)+settingsList[3].channelNumber

		requireView().findViewById<TextView>(R.id.channel1_txt).setTextColor(settingsList[0].color)
		requireView().findViewById<TextView>(R.id.channel2_txt).setTextColor(settingsList[1].color)
		requireView().findViewById<TextView>(R.id.channel3_txt).setTextColor(settingsList[2].color)
		requireView().findViewById<TextView>(R.id.channel4_txt).setTextColor(settingsList[3].color)

		requireView().findViewById<TextView>(R.id.param1_txt).text = settingsList[0].parameterName
		requireView().findViewById<TextView>(R.id.param2_txt).text = settingsList[1].parameterName
		requireView().findViewById<TextView>(R.id.param3_txt).text = settingsList[2].parameterName
		requireView().findViewById<TextView>(R.id.param4_txt).text = settingsList[3].parameterName

		requireView().findViewById<TextView>(R.id.param1_txt).setTextColor(settingsList[0].color)
		requireView().findViewById<TextView>(R.id.param2_txt).setTextColor(settingsList[1].color)
		requireView().findViewById<TextView>(R.id.param3_txt).setTextColor(settingsList[2].color)
		requireView().findViewById<TextView>(R.id.param4_txt).setTextColor(settingsList[3].color)

		requireView().findViewById<TextView>(R.id.delta1_txt).text = getString(R.string.DELTA_SYMBOL)
		requireView().findViewById<TextView>(R.id.delta2_txt).text = getString(R.string.DELTA_SYMBOL)
		requireView().findViewById<TextView>(R.id.delta3_txt).text = getString(R.string.DELTA_SYMBOL)
		requireView().findViewById<TextView>(R.id.delta4_txt).text = getString(R.string.DELTA_SYMBOL)

		requireView().findViewById<TextView>(R.id.delta1_txt).setTextColor(settingsList[0].color)
		requireView().findViewById<TextView>(R.id.delta2_txt).setTextColor(settingsList[1].color)
		requireView().findViewById<TextView>(R.id.delta3_txt).setTextColor(settingsList[2].color)
		requireView().findViewById<TextView>(R.id.delta4_txt).setTextColor(settingsList[3].color)

		// Delta texts show only for offline data drawn while the fragment is not resumed, the same
		// condition plotChannelData uses for updateOfflineData.
		if(!mConnectState.value!! && !isResumed){
			requireView().findViewById<View>(R.id.delta1_txt).visibility =View.VISIBLE
			requireView().findViewById<View>(R.id.delta2_txt).visibility =View.VISIBLE
			requireView().findViewById<View>(R.id.delta3_txt).visibility =View.VISIBLE
			requireView().findViewById<View>(R.id.delta4_txt).visibility =View.VISIBLE
		}else{
			requireView().findViewById<View>(R.id.delta1_txt).visibility =View.GONE
			requireView().findViewById<View>(R.id.delta2_txt).visibility =View.GONE
			requireView().findViewById<View>(R.id.delta3_txt).visibility =View.GONE
			requireView().findViewById<View>(R.id.delta4_txt).visibility =View.GONE
		}

	}

	/**
	 * Axes and series are rebuilt from scratch, so switching a channel off removes both its axis
	 * and its trace. Then, by state: connected with the switch on starts polling, connected with
	 * the switch off replays buffered points, and offline while not resumed draws offline data.
	 */
	private fun plotChannelData() {

		if(!surface.yAxes.isEmpty()) surface.yAxes.clear()
		if(!surface.renderableSeries.isEmpty()) surface.renderableSeries.clear()

		if (settingsList[0].channelstate) {
			Collections.addAll(surface.yAxes, yAxis1)
			surface.renderableSeries.add(lineSeries1)
		}
		if (settingsList[1].channelstate) {
			Collections.addAll(surface.yAxes, yAxis2)
			surface.renderableSeries.add(lineSeries2)
		}
		if (settingsList[2].channelstate) {
			Collections.addAll(surface.yAxes, yAxis3)
			surface.renderableSeries.add(lineSeries3)
		}
		if (settingsList[3].channelstate) {
			Collections.addAll(surface.yAxes, yAxis4)
			surface.renderableSeries.add(lineSeries4)
		}

		if(mConnectState.value!! && startSwitchState) {
			// Set before requestData because each TrendTask sends only while this flag is true.
			isBackgroundTaskOngoing = true
			requestData()
		}
		if (mConnectState.value!! && !trendSwitchState ) {
			plotCurrentSavedData()
		}
		if(!mConnectState.value!! && !isResumed) {
			updateOfflineData()
		}
	}

	/**
	 * Stops polling at three levels: the view model's futures, this executor's queue (purge drops
	 * cancelled tasks, then the rest is cleared) and the activity's pending requests for this tag.
	 */
	private fun cancelAllRequest(){
		Log.d(TAG, "Stopping Tasks")
		trendViewModel.cancelAllTask()
		trendTaskExecutor.purge()
		trendTaskExecutor.queue.clear()
		Log.d(TAG, "Clearing Executor Queue")
		mainActivity.clearRequestQueue(TAG)
	}

	/**
	 * Reads selections and settings from the repository, not from settingsList. channelCounter is
	 * the position in requestList, starting at 0 and advancing for every entry, including skipped
	 * ones. Indexes 0 to 3 are read directly, so a shorter non-empty list raises an exception that
	 * is only logged.
	 */
	private fun requestData() {

		var channelCounter = 0
		var requestList = sharedRepository.getSelectedTrendParamData()
		var modelList = sharedRepository.getTrendSettingsData()

		try {
			if (requestList.size > 0) {

				// There is nothing to plot when all four names are the placeholder or all four
				// channels are disabled, so the switch is turned off and the user is told to pick
				// parameters.
				if ((requestList[0].paramName == "No Selection" && requestList[1].paramName == "No Selection" && requestList[2].paramName == "No Selection" && requestList[3].paramName == "No Selection")
						|| (!modelList[0].channelstate && !modelList[1].channelstate && !modelList[2].channelstate && !modelList[3].channelstate)) {
					root.findViewById<Switch>(R.id.start_stop).setOnCheckedChangeListener(null)
					root.findViewById<Switch>(R.id.start_stop).isChecked = false
					startSwitchState = false
					trendSwitchState = startSwitchState
					isBackgroundTaskOngoing = false
					root.findViewById<TextView>(R.id.start_stop_txt).text =getString(R.string.DISABLE)
					root.findViewById<Switch>(R.id.start_stop).setOnCheckedChangeListener(this)
					Toast.makeText(context, resources.getString(R.string.parameter_selection), Toast.LENGTH_LONG).show()
				} else {
					for (param: Parameter in requestList) {
						if (param.paramConMeter) {
							addRequest(
								param.paramAddress.toString(),
								channelCounter,
								param.paramName
							)
						}
						channelCounter += 1
					}
				}

			} else {
				root.findViewById<Switch>(R.id.start_stop).setOnCheckedChangeListener(null)
				root.findViewById<Switch>(R.id.start_stop).isChecked = false
				startSwitchState = false
				trendSwitchState = startSwitchState
				isBackgroundTaskOngoing = false
				root.findViewById<TextView>(R.id.start_stop_txt).text =getString(R.string.DISABLE)
				root.findViewById<Switch>(R.id.start_stop).setOnCheckedChangeListener(this)
				Toast.makeText(context, resources.getString(R.string.parameter_selection), Toast.LENGTH_LONG).show()
			}
		} catch (e: java.lang.Exception) {
			Log.d(TAG, "trend plotting exception  " + e)
		}
	}

	private fun addRequest(channelAddress: String, channelCounter: Int, param: String) {
		// "0x0000" is the placeholder address given to unselected slots by
		// setTrendDefaultSettings, so those slots send nothing.
		if (channelAddress != "0x0000") {
			// Every added request resets the online ranges for all four channels, so ranges
			// widened earlier in a run are lost when requests are added again.
			onlineRangeSetting = TrendRangeData(0.0, 120.0, -10.0,50.0,-10.0,50.0,-10.0,50.0,-10.0,50.0)
			val trendAddress = AddressByteConverter.stringToByteArray(channelAddress)
			val trendDataSize = byteArrayOf(0x00, 1)
			val requestTask = TrendTask(trendAddress, trendDataSize)
			Log.d(TAG, "Sending Periodic Tasks for " + channelAddress)
			// Runs immediately and then every millisecond; the future is stored in the view model
			// under the parameter name so cancelAllTask can stop it.
			var task = trendTaskExecutor.scheduleAtFixedRate(requestTask, 0, 1, TimeUnit.MILLISECONDS)
			trendViewModel.setRunningTask(param, task)
 		}
	}

	/**
	 * Both steps run inside UpdateSuspender, so the chart redraws once after all appends. Buffered
	 * points are flushed first, and the timestamp continues from the last one. Then, while
	 * polling, each selected parameter whose address bytes equal requestAddress is matched, and
	 * its paramId from 1 to 4 picks the channel. The value is appended at the current view model
	 * timestamp and a save line is added.
	 */
	fun updateTrendData(data: ByteArray, requestAddress: ByteArray){

		UpdateSuspender.using(surface as ISuspendable, object : Runnable {
			override fun run() {
				// Append the buffered points before the live values
				if(currentChannelData.size > 0){
					for (data in currentChannelData) {
						channel1Data.append(data.timeStamp, data.channel1)
						channel2Data.append(data.timeStamp, data.channel2)
						channel3Data.append(data.timeStamp, data.channel3)
						channel4Data.append(data.timeStamp, data.channel4)
					}
					trendViewModel.timeStamp = currentChannelData[currentChannelData.size - 1].timeStamp
					currentChannelData.clear()
				}
				if(isBackgroundTaskOngoing){
					for (param :Parameter in sharedRepository.getSelectedTrendParamData() ){
						if(Arrays.equals(AddressByteConverter.stringToByteArray(param.paramAddress.toString()), requestAddress)){
							Log.d(ContentValues.TAG, "Update $param")
							when(param.paramId){
								1 -> {
									ch1Data = trendViewModel.yAxisData(data, param)
									channel1Data.append(trendViewModel.timeStamp, ch1Data)
									saveCh1Data = trendViewModel.yAxisSaveData(data, param)
									if(surface.yAxes.contains(yAxis1)){
										// A range widens only when a value falls outside it, with
										// 10 units of margin: with max 50 and value 62, max
										// becomes max(50, 62) + 10 = 72; with min -10 and value
										// -15, min becomes -25. Ranges never shrink during a run.
										if(ch1Data < onlineRangeSetting.channel1MinRange) onlineRangeSetting.channel1MinRange  = min(onlineRangeSetting.channel1MinRange, ch1Data) -10
										if(ch1Data > onlineRangeSetting.channel1MaxRange) onlineRangeSetting.channel1MaxRange = max(onlineRangeSetting.channel1MaxRange, ch1Data) +10
										surface.yAxes.getAxisById("yAxis1").visibleRange.setMin(onlineRangeSetting.channel1MinRange)
										surface.yAxes.getAxisById("yAxis1").visibleRange.setMinMaxDouble(onlineRangeSetting.channel1MinRange,onlineRangeSetting.channel1MaxRange)
									}
							}
								2 -> {
									ch2Data = trendViewModel.yAxisData(data, param)
									channel2Data.append(trendViewModel.timeStamp, ch2Data)
									saveCh2Data = trendViewModel.yAxisSaveData(data, param)
									if(surface.yAxes.contains(yAxis2)){
										if(ch2Data < onlineRangeSetting.channel2MinRange) onlineRangeSetting.channel2MinRange  = min(onlineRangeSetting.channel2MinRange, ch2Data) -10
										if(ch2Data > onlineRangeSetting.channel2MaxRange) onlineRangeSetting.channel2MaxRange = max(onlineRangeSetting.channel2MaxRange, ch2Data) +10
										surface.yAxes.getAxisById("yAxis2").visibleRange.setMin(onlineRangeSetting.channel2MinRange)
										surface.yAxes.getAxisById("yAxis2").visibleRange.setMinMaxDouble(onlineRangeSetting.channel2MinRange,onlineRangeSetting.channel2MaxRange)
									}
								}

								3 -> {
									ch3Data = trendViewModel.yAxisData(data, param)
									channel3Data.append(trendViewModel.timeStamp, ch3Data)
									saveCh3Data = trendViewModel.yAxisSaveData(data, param)
									if(surface.yAxes.contains(yAxis3)){
										if(ch3Data < onlineRangeSetting.channel3MinRange) onlineRangeSetting.channel3MinRange  = min(onlineRangeSetting.channel3MinRange, ch3Data) -10
										if(ch3Data > onlineRangeSetting.channel3MaxRange) onlineRangeSetting.channel3MaxRange = max(onlineRangeSetting.channel3MaxRange, ch3Data) +10
										surface.yAxes.getAxisById("yAxis3").visibleRange.setMin(onlineRangeSetting.channel3MinRange)
										surface.yAxes.getAxisById("yAxis3").visibleRange.setMinMaxDouble(onlineRangeSetting.channel3MinRange,onlineRangeSetting.channel3MaxRange)
									}

								}

								4 -> {
									ch4Data = trendViewModel.yAxisData(data, param)
									channel4Data.append(trendViewModel.timeStamp, ch4Data)
									saveCh4Data = trendViewModel.yAxisSaveData(data, param)
									if(surface.yAxes.contains(yAxis4)){
										if(ch4Data < onlineRangeSetting.channel4MinRange) onlineRangeSetting.channel4MinRange  = min(onlineRangeSetting.channel4MinRange, ch4Data) -10
										if(ch4Data > onlineRangeSetting.channel4MaxRange) onlineRangeSetting.channel4MaxRange = max(onlineRangeSetting.channel4MaxRange, ch4Data) +10
										surface.yAxes.getAxisById("yAxis4").visibleRange.setMin(onlineRangeSetting.channel4MinRange)
										surface.yAxes.getAxisById("yAxis4").visibleRange.setMinMaxDouble(onlineRangeSetting.channel4MinRange,onlineRangeSetting.channel4MaxRange)
									}

								}

							}
							// Runs once per matching parameter, so every response adds one line
							// holding the latest values of all four channels.
							saveChannelData()
						}
					}
				}
			}
		})

	}

	private fun saveChannelData(){
		// Line format: timestamp, then the four save strings separated by spaces, ending in "
		// -Inf".
		twoMinutesData.add("" + trendViewModel.timeStamp + " " + saveCh1Data + " " + saveCh2Data + " " + saveCh3Data + " " + saveCh4Data+ " -Inf")
		// trendData keeps plotted values so they can be redrawn after recreation; no cap is
		// applied to it here.
		trendData.add(WaveformData(trendViewModel.timeStamp, ch1Data,ch2Data,ch3Data,ch4Data))
		// When the 1201st line arrives, the oldest is dropped, so at most 1200 remain.
		if (twoMinutesData.size > 1200) twoMinutesData.poll()
	}

	/**
	 * Toggles the bottom bar; in landscape only the arrow icon changes, while in portrait the bar
	 * also slides.
	 */
	private fun expanbleView() {
		if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if(requireView().findViewById<LinearLayout>(R.id.bottomBar).isShown){
				requireView().findViewById<ImageView>(R.id.expand_img).setImageResource(R.drawable.ic_expand_arrow_left)
				requireView().findViewById<View>(R.id.bottomBar).visibility = View.GONE
			}else{
				requireView().findViewById<ImageView>(R.id.expand_img).setImageResource(R.drawable.ic_expand_arrow_right)
				requireView().findViewById<View>(R.id.bottomBar).visibility = View.VISIBLE
			}

		} else {
			if(requireView().findViewById<LinearLayout>(R.id.bottomBar).isShown){
				requireView().findViewById<ImageView>(R.id.expand_img).setImageResource(R.drawable.expand_less)
				requireView().findViewById<View>(R.id.bottomBar).visibility = View.GONE
				slideUp(requireView().findViewById<LinearLayout>(R.id.bottomBar))
			}else{
				requireView().findViewById<ImageView>(R.id.expand_img).setImageResource(R.drawable.expand_more)
				requireView().findViewById<View>(R.id.bottomBar).visibility = View.VISIBLE
				slideDown(requireView().findViewById<LinearLayout>(R.id.bottomBar))
			}

		}

	}

	/**
	 * The null checks guard against a missing animation or view, and reset makes the animation
	 * start from its beginning.
	 */
	private fun slideDown(v: View?) {
		val animation = AnimationUtils.loadAnimation(activity as Context?, R.anim.slide_down)
		if (animation != null) {
			animation.reset()
			if (v != null) {
				v.clearAnimation()
				v.startAnimation(animation)
			}
		}
	}

	private fun slideUp(v: View?) {
		val animation = AnimationUtils.loadAnimation(activity as Context?, R.anim.slide_up)
		if (animation != null) {
			animation.reset()
			if (v != null) {
				v.startAnimation(animation)
				v.clearAnimation()
			}
		}
	}

	/**
	 * Builds the file header in fileData: one address and name line per requested parameter, then
	 * fixed section headers, each followed by binary data. Hex strings are packed into raw bytes
	 * two digits at a time and turned into a String through windows-1252, which maps each byte to
	 * one character.
	 */
	private fun addingData() {
		fileData.apply{
			for ( param: Parameter in trendViewModel.requestDataList){
				append("${param.paramAddress}\t${param.paramName} \r\n")
			}
			append("= ADDRESS =")
		}
		fileData.append("\r\n" + "Data type" + "##" + "40" + "**" + "16464" + "**" + "4" + "**" + "6" + "**" + "16390" + "**" + "305" + "**" + "6" + "**" + "16390" + "**" + "306" + "**" + "6" + "**" + "16390" + "**" + "307" + "**" + "6" + "**" + "16390" + "**" + "308" + "**" + "2372" + "**" + "24948" + "**" + "24864" + "**" + "29817" + "**" + "28773" + "\r\n" + "##")
		val allValuesStr: String
		var defaultDataType = ""
		for ( param: TrendSettingsModel in settingsList){
			// Each of the four settings adds four hex digits: data type 0 becomes "0003", any
			// other value "000" plus the value. For example, types 0, 2, 5, 1 give
			// "0003000200050001", which the loop below packs into the eight bytes 00 03 00 02 00
			// 05 00 01. The `!!` throws if a dataType name is missing from the map.
			val dataTypeValue = Constants.trendDataTypeMap[param.dataType]!!.toInt()
			if(dataTypeValue ==0){
				defaultDataType += "0003"
			}else{
				defaultDataType += "000" + dataTypeValue
			}
		}
		// The hex text is ASCII, so its byte count equals its character count; each pass takes
		// digit i as the high nibble and digit i+1 as the low one, e.g. "03" gives 0x03.
		var a = defaultDataType.toByteArray(Charset.forName("windows-1252"))
		val len = a.size
		val data = ByteArray(len / 2)
		var i = 0
		while (i < len) {
			data[i / 2] = ((Character.digit(defaultDataType[i], 16) shl 4) + Character.digit(defaultDataType[i + 1], 16)).toByte()
			i += 2
		}
		allValuesStr = String(data, Charset.forName("windows-1252"))
		// The raw IEEE 754 bits of 1.0 as hex, packed the same way into the eight bytes of a
		// double and written once per channel under both Scale and Gain.
		val defaultScale=java.lang.Long.toHexString(1.0.toRawBits())
		a = defaultScale.toByteArray(Charset.forName("windows-1252"))
		val len2 = a.size
		val data2 = ByteArray(len2 / 2)
		var i2 = 0
		while (i2 < len2) {
			data2[i2 / 2] = ((Character.digit(defaultScale[i2], 16) shl 4) + Character.digit(defaultScale[i2 + 1], 16)).toByte()
			i2 += 2
		}
		val allScaleStr = String(data2, Charset.forName("windows-1252"))
		// Sixteen zero digits pack into eight zero bytes, written once per channel under Offset.
		val defaultOffset = "0000000000000000"
		a = defaultOffset.toByteArray(Charset.forName("windows-1252"))
		val len3 = a.size
		val data3 = ByteArray(len3 / 2)
		var i3 = 0
		while (i3 < len3) {
			data3[i3 / 2] = ((Character.digit(defaultOffset[i3], 16) shl 4) + Character.digit(defaultOffset[i3 + 1], 16)).toByte()
			i3 += 2
		}
		val allOffsetStr = String(data3, Charset.forName("windows-1252"))
		fileData.append(allValuesStr)
		fileData.append("##" + "@@Scale" + "##" + "36" + "**" + "16464" + "**" + "4" + "**" + "6" + "**" + "16394" + "**" + "305" + "**" + "6" + "**" + "16394" + "**" + "306" + "**" + "6" + "**" + "16394" + "**" + "307" + "**" + "6" + "**" + "16394" + "**" + "308" + "**" + "1363" + "**" + "25441" + "**" + "27749" + "\r\n" + "##")
		fileData.append(allScaleStr)
		fileData.append(allScaleStr)
		fileData.append(allScaleStr)
		fileData.append(allScaleStr)
		fileData.append("##" + "@@Offset" + "##" + "38" + "**" + "16464" + "**" + "4" + "**" + "6" + "**" + "16394" + "**" + "305" + "**" + "6" + "**" + "16394" + "**" + "306" + "**" + "6" + "**" + "16394" + "**" + "307" + "**" + "6" + "**" + "16394" + "**" + "308" + "**" + "1615" + "**" + "26214" + "**" + "29541" + "**" + "29696" + "\r\n" + "##")
		fileData.append(allOffsetStr)
		fileData.append(allOffsetStr)
		fileData.append(allOffsetStr)
		fileData.append(allOffsetStr)
		fileData.append( "####" + "@@Gain" + "##" + "36" + "**" + "16464" + "**" + "4" + "**" + "6" + "**" + "16394" + "**" + "305" + "**" + "6" + "**" + "16394" + "**" + "306" + "**" + "6" + "**" + "16394" + "**" + "307" + "**" + "6" + "**" + "16394" + "**" + "308" + "**" + "1095" + "**" + "24937" + "**" + "28160" + "\r\n" + "##")
		fileData.append(allScaleStr)
		fileData.append(allScaleStr)
		fileData.append(allScaleStr)
		fileData.append(allScaleStr)
		fileData.append("##" + " \r\n" + "= CONTROLLER =" + "\r\n")
	}

	/**
	 * Writes the header, then each buffered line ended by CRLF, then the end marker, and shows the
	 * save dialog. With no buffered lines no dialog appears, but the header stays in fileData
	 * until clearData runs.
	 */
	private fun saveTrendData(){
		addingData()
		if(!twoMinutesData.isEmpty()) {
			for (str: String in twoMinutesData) {
				fileData.append(str + "\r\n")
			}
			fileData.append("= SCOPE DATA =")
			val dialog_fragment = DialogTrendSaveFile(fileData)
			dialog_fragment.isCancelable = true
			dialog_fragment.show(requireActivity().supportFragmentManager, "SaveFile")
		}
	}

	/**
	 * Shown when the switch is turned on without a connection. "Yes" is handled by
	 * TrendAlertDialogueListener; "No" sets the switch to the connection state, false on this
	 * path, with the listener detached, and marks the run as not started. The dialog cannot be
	 * dismissed without a choice.
	 */
	private fun alertDialogue(title: String, message: String){
		val alertDialog = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme).create()
		alertDialog.setTitle(title)
		alertDialog.setMessage(message)
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",  TrendAlertDialogueListener(this@TrendFragment))
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", object : DialogInterface.OnClickListener{
			override fun onClick(p0: DialogInterface?, p1: Int) {
				root.findViewById<Switch>(R.id.start_stop).setOnCheckedChangeListener(null)
				root.findViewById<Switch>(R.id.start_stop).isChecked = mConnectState.value!!
				startSwitchState = false
				trendSwitchState = startSwitchState
				root.findViewById<TextView>(R.id.start_stop_txt).text =getString(R.string.DISABLE)
				root.findViewById<Switch>(R.id.start_stop).setOnCheckedChangeListener(this@TrendFragment)
			}
		})
		alertDialog.setCancelable(false)
		alertDialog.show()
	}

	/**
	 * Runs only when offline points exist. The two rollover modifiers use opposite offsets, and
	 * colour -1 is opaque white as an ARGB int; TrendUpdateOfflineData does the drawing in one
	 * suspended update.
	 */
	private fun updateOfflineData(){
		if(offlineChannelData.size != 0) {
			rolloverModifier = CustomRolloverModifier(100.0F, 100.0F)
			rolloverModifier.receiveHandledEvents = true
			rolloverModifier.showTooltip = showTooltip
			rolloverModifier.showAxisLabels = showAxisLabels
			rolloverModifier.drawVerticalLine = drawVerticalLine
			rolloverModifier1 = CustomRolloverModifier(-100.0F, -100.0F)
			rolloverModifier1.receiveHandledEvents = true
			Collections.addAll(surface.chartModifiers, rolloverModifier, rolloverModifier1)
			rolloverModifier.verticalLinePaint.color = -1
			rolloverModifier1.verticalLinePaint.color = -1

			UpdateSuspender.using(surface as ISuspendable, TrendUpdateOfflineData)

		}
	}

	private fun plotCurrentSavedData(){
		// Buffered points are replayed only when present, in one suspended update.
		if(currentChannelData.size != 0) UpdateSuspender.using(surface as ISuspendable, TrendPlotCurrentSavedData)

	}

	/**
	 * On first use this creates four default settings (channels 1 to 4, the placeholder name, the
	 * first four colours from colors_list, all disabled), stores them and sets the flag so they
	 * are not created again.
	 */
	private fun setTrendDefaultSettings(){
		if(!sharedRepository.isTrendDefaultSet()){
			val colorCodes = root.resources.getStringArray(R.array.colors_list)
			if(settingsList.size < 4){
				repeat(4 ){
					settingsList.add(TrendSettingsModel(it+1, paramList[0], "No DataType", colorCode(colorCodes[it] ), 1.0,0.0,1.0, false))
				}
				sharedRepository.setTrendSettingsdata(settingsList)
				sharedRepository.setTrendDefault()
			}
		}
		// requestDataList starts as the stored list; updateRequestData edits and stores it, so
		// placeholders added here are visible to requestData. Each list is stored once complete.
		trendViewModel.requestDataList =sharedRepository.getSelectedTrendParamData()
		// The placeholders use address "0x0000", which addRequest skips.
		if(trendViewModel.requestDataList.size<4){
			repeat(4) {
				trendViewModel.requestDataList.add( Parameter(it+1,paramList[0], "0x0000",0x00.toByte(),"No DataType", "", false))
			}
			sharedRepository.setSelectedTrendParamData(trendViewModel.requestDataList)
		}
	}

	/**
	 * Uses reflection to find the R.color field whose name equals colorValue and returns its
	 * colour int. It resolves every field's colour along the way and returns 0 when no name
	 * matches.
	 */
	private fun colorCode(colorValue: String) : Int {
		var colorVal = 0
		// Look up the colour resource whose field name matches colorValue
		val colorClass: Class<*> = Class.forName("com.renbevik.tddrivetool.R\$color")
		val fields = colorClass.declaredFields
		for (field in fields) {
			var fieldName = field.name
			var fieldValue = field.getInt(null)
			var color = ContextCompat.getColor(requireContext(), fieldValue)
			if(fieldName.contentEquals(colorValue)) colorVal =color
		}
		return colorVal
	}

	/**
	 * Built per parameter from its two address bytes and two size bytes. Each run builds a read
	 * request with function type 3 and sends it through the application's BLEService, but only
	 * while isBackgroundTaskOngoing is true. Once the flag is cleared, scheduled runs do nothing
	 * until they are cancelled.
	 */
	inner class TrendTask(private val request: ByteArray, private val size: ByteArray) :
		Runnable {
		override fun run() {
			if (isBackgroundTaskOngoing) {
				Log.d(TAG, "Sending Trend Task : " + request[0] + " " + request[1])
				val bleRequest = BLERequestBuilder()
					.functionType(3.toByte())
					.address(byteArrayOf(request[0], request[1]))
					.dataSize(byteArrayOf(size[0], size[1]))
					.build()
				bleRequest.read(
					(activity!!.applicationContext as MainApplication).BLEService,
					TAG
				)
			}
		}
	}

	/**
	 * Companion state outlives fragment instances, so buffers, series and latest values survive
	 * view recreation.
	 */
	companion object {
		var paramList = ArrayList<String>()
		var offlineChannelData = ArrayList<WaveformData>()
		var currentChannelData = ArrayList<WaveformData>()
		var trendData: Queue<WaveformData> = LinkedList()
		/**
		 * Read by addOfflineTrendAxis for both the visible range and the range limit of each
		 * offline axis.
		 */
		var offlineRangeSettingData = TrendRangeData(0.0, 120.0, 0.0,50.0,0.0,50.0,0.0,50.0,0.0,50.0)
		/**
		 * Latest per-channel values as text for the save line; "0" until a response arrives or
		 * after clearData.
		 */
		var saveCh1Data = "0"
		var saveCh2Data = "0"
		var saveCh3Data = "0"
		var saveCh4Data = "0"

		var parameterChangeFlag = false

		/**
		 * Created by updateTrendView; reading one before it has run throws.
		 */
		lateinit var channel1Data : XyDataSeries<Double, Double>
		lateinit var channel2Data : XyDataSeries<Double, Double>
		lateinit var channel3Data : XyDataSeries<Double, Double>
		lateinit var channel4Data : XyDataSeries<Double, Double>

		/**
		 * Latest plotted value per channel, copied into each WaveformData by saveChannelData.
		 */
		var ch1Data = 0.0
		var ch2Data = 0.0
		var ch3Data = 0.0
		var ch4Data = 0.0
		var offlineDataIndex = 0

	}
}
