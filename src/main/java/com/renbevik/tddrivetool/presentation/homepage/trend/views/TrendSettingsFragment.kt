/*
 * Shows the trend parameters as an expandable list in which only one group stays open at a time.
 * onCreateView inflates the layout and attaches a listener that closes the previously expanded
 * group whenever another one expands. It then builds the adapter from TrendFragment.paramList and
 * records this screen in HomePageActivity.previousScreen. expandGroup toggles a group by position
 * and needs the list view that onCreateView creates.
 */
package com.renbevik.tddrivetool.presentation.homepage.trend.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView

import androidx.fragment.app.Fragment

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.adapters.TrendSettingsAdapter
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity

class TrendSettingsFragment : Fragment() {

    private var trendExpandableListView: ExpandableListView? = null
    private var trendSettingsAdapter : TrendSettingsAdapter? = null
    /**
     * -1 means no group has expanded yet. The value is not reset when the user collapses a group,
     * but collapsing an already collapsed group later is harmless.
     */
    private var lastTrendExpandedPosition = -1
    private val TAG: String = TrendSettingsFragment::class.java.simpleName


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_trend_settings, container, false)

        trendExpandableListView = view.findViewById(R.id.trend_expandable_view)

        trendExpandableListView!!.setOnGroupExpandListener(object : ExpandableListView.OnGroupExpandListener {
            override fun onGroupExpand(groupPosition: Int) {
                // Collapse the previous group if it is different from the current one
                if (lastTrendExpandedPosition != -1 && groupPosition != lastTrendExpandedPosition) {
                    trendExpandableListView!!.collapseGroup(lastTrendExpandedPosition)
                }
                // Store the current group as the last expanded one
                lastTrendExpandedPosition = groupPosition
            }
        })

        // toTypedArray copies the list, so later changes to paramList reach the adapter only when
        // the view is recreated.
        trendSettingsAdapter = TrendSettingsAdapter(requireContext(), this, TrendFragment.paramList.toTypedArray())
        trendExpandableListView!!.setAdapter(trendSettingsAdapter)

        HomePageActivity.previousScreen = TAG
        return view
    }

    /**
     * Calling expandGroup on the list view fires the listener above, so opening group 2 while
     * group 0 is open closes group 0.
     */
    fun expandGroup(groupPosition: Int) {
        if (trendExpandableListView!!.isGroupExpanded(groupPosition)) {
            trendExpandableListView!!.collapseGroup(groupPosition)
        } else {
            trendExpandableListView!!.expandGroup(groupPosition)
        }
    }

}
