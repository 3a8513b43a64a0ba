/*
 * Backs a two-level expandable list of device events: each header string in headers is a group,
 * and each group has exactly one child that shows the EventsModel at the same index in data. The
 * parentHeader text picks the mode: if it contains "Active Events", groups are colored by event
 * state and children show name and solution; otherwise children use the event log layout, where
 * rows are shown or hidden by group position and by whether the record is empty. Because group and
 * child both read data[groupPosition], data must hold at least as many entries as headers. Any
 * index or binding failure is caught and logged, so the row keeps whatever it had already shown.
 */
package com.renbevik.tddrivetool.adapters

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.models.EventsModel

/**
 * Replacing headers or data alone does not refresh the list; the owning list still has to be told
 * that the data changed.
 */
class EventSecondLevelAdapter(
    private val context: Context,
    private var headers: ArrayList<String>,
    internal var data: List<EventsModel>,
    private var parentHeader: String): BaseExpandableListAdapter() {
    /**
     * Log tag taken from the class name, used by the catch blocks in both view methods.
     */
    private val TAG = EventSecondLevelAdapter::class.java.simpleName


    /**
     * childPosition is ignored because each group has a single child, so the child item is the
     * model for the group itself.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return data[groupPosition]
    }

    /**
     * Always 0 in practice, since getChildrenCount reports one child per group.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }


    /**
     * Called once per expanded group; the layout chosen depends only on parentHeader, so a
     * recycled convertView always comes from the same mode.
     */
    override fun getChildView(
        groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup
    ): View {

        var convertView = convertView

        // Plain substring test, so any parent header that contains "Active Events" selects the
        // short active event layout.
        if (parentHeader.contains("Active Events")) {

            if (convertView == null) {
                val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflated without a parent ViewGroup; the view is returned to the list, which
                // attaches it.
                convertView = li.inflate(R.layout.events_expandable_view, null)
            }

            val txtName = convertView!!.findViewById<TextView>(R.id.tv_Name)
            val txtSolution = convertView.findViewById<TextView>(R.id.tv_Solution)


            // If data is shorter than headers, the index throws and the catch leaves the recycled
            // or new view with its old or default text.
            try {
                txtName.text = data[groupPosition].contentName
                txtSolution.text = data[groupPosition].solution
            } catch (e: Exception) {
                Log.d(TAG, "View cannot be open")
            }

        } else {
            if (convertView == null) {
                val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // The event log layout holds one labeled row per measured value, each inside its
                // own LinearLayout so the whole row can be hidden.
                convertView = li.inflate(R.layout.event_log_expandable_view, null)
            }

            val faultLog = convertView!!.findViewById<TextView>(R.id.fault_log)
            val nameLog = convertView.findViewById<TextView>(R.id.name_log)
            val timeLog = convertView.findViewById<TextView>(R.id.time_log)
            val frequencyLog = convertView.findViewById<TextView>(R.id.frequency_log)

            val outputFrequencyLog = convertView.findViewById<TextView>(R.id.output_frequency_log)
            val motorVoltageLog = convertView.findViewById<TextView>(R.id.motor_voltage_log)
            val dcVoltageLog = convertView.findViewById<TextView>(R.id.dc_voltage_log)
            val motorCurrentLog = convertView.findViewById<TextView>(R.id.motor_current_log)
            val igbtTemperatureLog = convertView.findViewById<TextView>(R.id.igbt_temperature_log)
            val capacitorTemperatureLog = convertView.findViewById<TextView>(R.id.capacitor_temperature_log)
            val motorSpeedLog = convertView.findViewById<TextView>(R.id.motor_speed_log)

            val solutionLog = convertView.findViewById<TextView>(R.id.Solution_log)
            val solutionLay = convertView.findViewById<LinearLayout>(R.id.solution_lay)

            // These containers are toggled rather than the value TextViews, so a hidden value
            // hides its label too.
            val timeLogLayout = convertView.findViewById<LinearLayout>(R.id.time_layout)
            val frequencyLogLayout = convertView.findViewById<LinearLayout>(R.id.frequency_layout)
            val outputFrequencyLogLayout = convertView.findViewById<LinearLayout>(R.id.outputFrq_layout)
            val motorVoltageLogLayout = convertView.findViewById<LinearLayout>(R.id.motorVol_layout)
            val dcVoltageLogLayout = convertView.findViewById<LinearLayout>(R.id.dcVoltage_layout)
            val motorCurrentLogLayout = convertView.findViewById<LinearLayout>(R.id.motorCur_layout)
            val igbtTemperatureLogLayout = convertView.findViewById<LinearLayout>(R.id.igbt_layout)
            val capacitorTemperatureLogLayout = convertView.findViewById<LinearLayout>(R.id.capTemp_layout)
            val motorSpeedLogLayout = convertView.findViewById<LinearLayout>(R.id.motorSpeed_layout)
            val faultNameLayout = convertView.findViewById<LinearLayout>(R.id.faultName_layout)


            try {
                // The last four characters are removed and the remaining spaces trimmed, e.g.
                // "abcd wxyz" becomes "abcd "; trim then gives "abcd"; a name shorter than four
                // characters becomes empty.
                faultLog.text = data[groupPosition].descrName.dropLast(4).trim()
                timeLog.text=data[groupPosition].time
                frequencyLog.text=data[groupPosition].frequency
                outputFrequencyLog.text=data[groupPosition].outputFrequency
                motorVoltageLog.text=data[groupPosition].motorVoltage
                dcVoltageLog.text=data[groupPosition].DCVoltage
                motorCurrentLog.text=data[groupPosition].motorCurrent
                igbtTemperatureLog.text=data[groupPosition].IGBTTemperature
                capacitorTemperatureLog.text=data[groupPosition].capacitorTemperature
                motorSpeedLog.text=data[groupPosition].motorSpeed

                //region Event log Header
                //For Header - 1
                if (groupPosition == 0) {
                    // Exact match with the "No LogRecord" marker; a record with that detail is
                    // shown as "No Event" with every row hidden.
                    if (data[groupPosition].detailName.contentEquals("No LogRecord")) {
                        // Every branch below sets the visibility of the same fourteen views, so a
                        // view recycled from another group never keeps rows left shown or hidden
                        // by its earlier use.
                        faultNameLayout.visibility=View.GONE
                        nameLog.text = "No Event"
                        timeLogLayout.visibility=View.GONE
                        outputFrequencyLogLayout.visibility=View.GONE
                        dcVoltageLogLayout.visibility=View.GONE
                        motorCurrentLogLayout.visibility=View.GONE
                        igbtTemperatureLogLayout.visibility=View.GONE
                        frequencyLogLayout.visibility=View.GONE
                        motorVoltageLogLayout.visibility=View.GONE
                        motorVoltageLog.visibility=View.GONE
                        capacitorTemperatureLogLayout.visibility=View.GONE
                        motorSpeedLogLayout.visibility=View.GONE
                        solutionLay.visibility=View.GONE
                    } else {
                        // The first group is the only one that shows every measured value,
                        // including frequency, motor voltage, capacitor temperature and motor
                        // speed.
                        faultNameLayout.visibility=View.VISIBLE
                        nameLog.text = data[groupPosition].contentName
                        timeLogLayout.visibility=View.VISIBLE
                        frequencyLogLayout.visibility=View.VISIBLE
                        outputFrequencyLogLayout.visibility=View.VISIBLE
                        motorVoltageLogLayout.visibility=View.VISIBLE
                        dcVoltageLogLayout.visibility=View.VISIBLE
                        motorCurrentLogLayout.visibility=View.VISIBLE
                        motorVoltageLog.visibility=View.VISIBLE
                        igbtTemperatureLogLayout.visibility=View.VISIBLE
                        capacitorTemperatureLogLayout.visibility=View.VISIBLE
                        motorSpeedLogLayout.visibility=View.VISIBLE
                        solutionLay.visibility=View.VISIBLE
                    }
                }
                //region For Header - 2 to 6
                else if (groupPosition < 6) {
                    // Groups 1 to 5 use the same empty-record handling as group 0.
                    if(data.get(groupPosition).detailName.contentEquals("No LogRecord")){
                        faultNameLayout.visibility=View.GONE
                        nameLog.text ="No Event"
                        timeLogLayout.visibility=View.GONE
                        outputFrequencyLogLayout.visibility=View.GONE
                        dcVoltageLogLayout.visibility=View.GONE
                        motorCurrentLogLayout.visibility=View.GONE
                        igbtTemperatureLogLayout.visibility=View.GONE
                        frequencyLogLayout.visibility=View.GONE
                        motorVoltageLogLayout.visibility=View.GONE
                        motorVoltageLog.visibility=View.GONE
                        capacitorTemperatureLogLayout.visibility=View.GONE
                        motorSpeedLogLayout.visibility=View.GONE
                        solutionLay.visibility=View.GONE
                    }
                    else {
                        // For these groups only time, output frequency, DC voltage, motor current
                        // and IGBT temperature stay visible; the other value rows are hidden even
                        // though their text was set above.
                        faultNameLayout.visibility=View.VISIBLE
                        nameLog.text = data.get(groupPosition).contentName
                        timeLogLayout.visibility=View.VISIBLE
                        outputFrequencyLogLayout.visibility=View.VISIBLE
                        dcVoltageLogLayout.visibility=View.VISIBLE
                        motorCurrentLogLayout.visibility=View.VISIBLE
                        igbtTemperatureLogLayout.visibility=View.VISIBLE
                        frequencyLogLayout.visibility=View.GONE
                        motorVoltageLogLayout.visibility=View.GONE
                        motorVoltageLog.visibility=View.GONE
                        capacitorTemperatureLogLayout.visibility=View.GONE
                        motorSpeedLogLayout.visibility=View.GONE
                        solutionLay.visibility=View.VISIBLE
                    }
                }
                //endregion
                //region For Header - 7 onward
                else if (groupPosition >= 6) {
                    // Reached for every position from 6 upward; the >= 6 test above is always true
                    // once the earlier branches fail.
                    if (data.get(groupPosition).detailName.contentEquals("No LogRecord")) {
                        faultNameLayout.visibility=View.GONE
                        nameLog.text = "No Event"
                        timeLogLayout.visibility=View.GONE
                        frequencyLogLayout.visibility=View.GONE
                        outputFrequencyLogLayout.visibility=View.GONE
                        motorVoltageLogLayout.visibility=View.GONE
                        dcVoltageLogLayout.visibility=View.GONE
                        motorCurrentLogLayout.visibility=View.GONE
                        motorVoltageLog.visibility=View.GONE
                        igbtTemperatureLogLayout.visibility=View.GONE
                        capacitorTemperatureLogLayout.visibility=View.GONE
                        motorSpeedLogLayout.visibility=View.GONE
                        solutionLay.visibility=View.GONE
                    } else {
                        // From group 6 onward a real record shows only its fault name and
                        // solution, with all measured values hidden.
                        faultNameLayout.visibility=View.VISIBLE
                        nameLog.text = data.get(groupPosition).contentName
                        timeLogLayout.visibility=View.GONE
                        frequencyLogLayout.visibility=View.GONE
                        outputFrequencyLogLayout.visibility=View.GONE
                        motorVoltageLogLayout.visibility=View.GONE
                        dcVoltageLogLayout.visibility=View.GONE
                        motorCurrentLogLayout.visibility=View.GONE
                        motorVoltageLog.visibility=View.GONE
                        igbtTemperatureLogLayout.visibility=View.GONE
                        capacitorTemperatureLogLayout.visibility=View.GONE
                        motorSpeedLogLayout.visibility=View.GONE
                        solutionLay.visibility=View.VISIBLE
                    }
                }
                //endregion

                var solution = data.get(groupPosition).solution

                // Set for every record, including "No LogRecord" ones, where the solution row is
                // hidden anyway.
                solutionLog.setText(solution)
                //endregion
            } catch (e: Exception) {
                Log.d(TAG, "View cannot be open")
            }
        }
        // Non-null here because both branches inflate a view when none was passed in.
        return convertView!!
    }

    /**
     * Fixed at one, so each header expands to exactly one detail view.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return 1
    }

    /**
     * The header string is used as the title only in Active Events mode; Event log mode shows the
     * model id instead.
     */
    override fun getGroup(groupPosition: Int): Any {
        return headers[groupPosition]
    }

    override fun getGroupCount(): Int {
        // The group count comes from headers, not data, which is why data must not be shorter.
        return headers.size
    }

    /**
     * Positions double as ids, which hasStableIds reports as stable; they stay so only while
     * headers is not reordered.
     */
    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        // A fresh header view is inflated every time; convertView is not reused
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The background color is set only for error and warning states and never reset, which
        // works because no header view is reused.
        val view = inflater.inflate(R.layout.event_active_header, null)

        val tvTitle = view.findViewById<TextView>(R.id.tv_LogNo)
        val group_title = getGroup(groupPosition).toString()

        // Lookups of data[groupPosition] below throw when data is shorter than headers; the catch
        // leaves the default title and indicator.
        try {
            val ivIndicator = view.findViewById(R.id.expander) as ImageView

            // Error is tested before Warning, so a state containing both words gets the error
            // background color.
            if ((data[groupPosition].eventState.contains("Error")) && parentHeader.contains("Active Events")) {
                tvTitle.text = group_title
                view!!.setBackgroundColor(Color.parseColor("#fc2803"))

            } else if ((data[groupPosition].eventState.contains("Warning")) && parentHeader.contains("Active Events")) {
                tvTitle.text = group_title
                view!!.setBackgroundColor(Color.parseColor("#f5e342"))
            }
            else if (parentHeader.contains("Event log")){
                // Event log groups are titled by the record id rather than the header string.
                tvTitle.text = data[groupPosition].id
            }

            // The indicator icon follows the expanded flag the list passes in, so it flips each
            // time the group is opened or closed.
            if (isExpanded) {
                ivIndicator.setImageResource(R.drawable.expand_less)
            } else {
                ivIndicator.setImageResource(R.drawable.expand_more)
            }
        } catch (e: Exception) {
            Log.d(TAG, "View cannot be displayed")
        }

        return view
    }

    /**
     * Lets the list keep expanded state by id across data changes; the ids are group and child
     * positions.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * Children accept clicks, so the owner can react to taps on the detail view.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
