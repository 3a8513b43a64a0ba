/*
 * Drives the top level of a two-level expandable event list for EventsFragment, in which each
 * header in parentHeaders is a group with exactly one child view. The child depends on the header
 * and on secondLevel: a panel of five counters for the Total Faults Counter group, a warning
 * message when the group's first row contains No Data, or otherwise a nested
 * SecondLevelExpandableListView backed by EventSecondLevelAdapter. parentHeaders, secondLevel and
 * data are all indexed by the same group position, so each must have an entry for every header.
 * The header's clear button calls the fragment's clearFunction.
 */
package com.renbevik.tddrivetool.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.models.EventsModel
import com.renbevik.tddrivetool.presentation.homepage.events.EventsFragment

class EventFirstLevelAdapter(
    private val context: Context, private val fragment: EventsFragment,
    private var parentHeaders: ArrayList<String>,
    private var secondLevel: ArrayList<ArrayList<String>>,
    internal var data: List<Map<String, EventsModel>>,
    private val selectedAction: String
) : BaseExpandableListAdapter() {

    /**
     * Reassigned on every getGroupView call, so it always refers to the button of the most
     * recently built header.
     */
    private lateinit var clearButton: Button

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        // getChild and getGroup return the positions themselves, because the views are built
        // directly from the lists by position.
        return childPosition
    }

    override fun getGroup(groupPosition: Int): Any {
        return groupPosition
    }

    override fun getGroupView(
        groupPosition: Int, isExpanded: Boolean,
        convertView: View?, parent: ViewGroup
    ): View {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // A new header is inflated on every call and convertView is not reused. The null root
        // means the layout params of the XML root are not applied.
        val view = inflater.inflate(R.layout.event_parent_header, null)
        val events: TextView = view.findViewById(R.id.tv_LogNo) as TextView
        events.text = parentHeaders[groupPosition]
        clearButton = view!!.findViewById(R.id.clear)

        val child = secondLevel[groupPosition]
        // The clear button shows only for an Event log group whose first child row lacks No Data,
        // and every other case hides it. secondLevel[groupPosition] must be non-empty, because
        // child[0] is read.
        if (parentHeaders[groupPosition].contains("Event log") && !child[0].contains("No Data")) {
            clearButton.visibility = View.VISIBLE
        } else if (parentHeaders[groupPosition].contains("Event log") && child[0].contains("No Data")) {
            clearButton.visibility = View.GONE
        } else {
            clearButton.visibility = View.GONE
        }
        val expander = view.findViewById(R.id.expander) as ImageView
        // The arrow icon follows the group's current expanded state.
        if (isExpanded) {
            expander.setImageResource(R.drawable.expand_less)
        } else {
            expander.setImageResource(R.drawable.expand_more)
        }

        clearButton.setOnClickListener {
            fragment.clearFunction()
        }

        return view
    }

    override fun getChildView(
        groupPosition: Int, childPosition: Int,
        isLastChild: Boolean, convertView: View?, parent: ViewGroup
    ): View {

        val child = secondLevel[groupPosition]
        val eventsList: MutableList<EventsModel> = ArrayList()
        val eventsValues = data[groupPosition]
        // Collects the group's EventsModel values in the map's key iteration order and skips null
        // values. That order decides which counter each entry fills below.
        for (key in eventsValues.keys) {
            val types = eventsValues[key] ?: continue
            eventsList.add(types)
        }
        val view: View
        if (parentHeaders[groupPosition].contains("Total Faults Counter")) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.event_fault_counter_view, null)

            val over_current_counter: TextView = view.findViewById(R.id.over_current_counter)
            val over_voltage_counter: TextView = view.findViewById(R.id.over_voltage_counter)
            val over_temperature_counter: TextView =
                view.findViewById(R.id.over_temperature_counter)
            val can_fault_counter: TextView = view.findViewById(R.id.can_fault_counter)
            val total_fault_counter: TextView = view.findViewById(R.id.total_fault_counter)
            // The counters are filled only when exactly five entries exist, by index: over
            // current, over voltage, over temperature, CAN fault, then total. With any other
            // count, the layout's own text stays.
            if (eventsList.size == 5) {
                over_current_counter.text = eventsList[0].contentName
                over_voltage_counter.text = eventsList[1].contentName
                over_temperature_counter.text = eventsList[2].contentName
                can_fault_counter.text = eventsList[3].contentName
                total_fault_counter.text = eventsList[4].contentName
            }
        } else if (child[0].contains("No Data")) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.warning_message_layout, null)
            val no_logFileView: TextView = view.findViewById(R.id.no_logFileView) as TextView
            // Active Events groups get the empty-events text, and every other group gets the
            // empty-logs text.
            if (parentHeaders[groupPosition].contains("Active Events")) {
                no_logFileView.text = context.getString(R.string.empty_events)
            } else {
                no_logFileView.text = context.getString(R.string.empty_logs)
            }
        } else {
            // The nested list receives the group's rows and every event entry of the group. Its
            // first group opens at once when selectedAction equals the DETAIL string.
            val secondLevelListview = SecondLevelExpandableListView(context)
            val myDatas: MutableList<EventsModel> = eventsList
            val secLevelAdp =
                EventSecondLevelAdapter(
                    context, child, myDatas,
                    parentHeaders[groupPosition]
                )
            secondLevelListview.setAdapter(secLevelAdp)
            // Passing null removes the default group indicator arrow from the nested list.
            secondLevelListview.setGroupIndicator(null)
            if (selectedAction == context.getString(R.string.DETAIL)) {
                secondLevelListview.expandGroup(0)
            }
            view = secondLevelListview
        }
        return view
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Each group has exactly one child: the whole panel, message or nested list that
        // getChildView builds.
        return 1
    }

    override fun getGroupCount(): Int {
        return parentHeaders.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        // Ids equal positions, so they stay stable only while the header list is unchanged.
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
