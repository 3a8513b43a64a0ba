/*
 * Shows the two storage-limit settings as an expandable list. Each group has a switch that reports
 * back through onSwitchChecked. On every start it refreshes the on-disk file counts from the
 * ViewModel and adjusts the limits before building a new adapter. Index 0 is parameter backup
 * files and index 1 is trend data, matching the ViewModel's slots.
 */
package com.renbevik.tddrivetool.presentation.homepage.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.adapters.AppSettingsAdapter
import com.renbevik.tddrivetool.interfaces.SwitchCheckedListener

class AppSettingsFragment : Fragment() , SwitchCheckedListener{
    private lateinit var appSettingsViewModel: AppSettingsViewModel
    private lateinit var expandableListView: ExpandableListView
    private lateinit var expandListAdapter: AppSettingsAdapter
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_settings_app, container, false)
        // Scoped to this fragment, so the ViewModel and its values last while the fragment is
        // alive.
        appSettingsViewModel = ViewModelProvider(this).get(AppSettingsViewModel::class.java)
        expandableListView = view.findViewById(R.id.settings_expand_list)


        return view

    }
    override fun onStart() {
        super.onStart()
        // The order must match the ViewModel indices: 0 is backup, 1 is trend.
        val expandableListItems: ArrayList<String> =
            arrayListOf("Parameter Files Storage Limit", "Trend Waveforms Storage Limit")

        // Counts are refreshed first, so the checks below compare against what is on disk now.
        appSettingsViewModel.updateActualFileSize()
        // Reset the limit to the actual size when it is too small or the limit is switched off
        if((appSettingsViewModel.getSizeLimit(0) < appSettingsViewModel.getActualSize(0)) ||
            (!appSettingsViewModel.getCheckedArray(0))
        ){
            appSettingsViewModel.setSizeLimit(0, appSettingsViewModel.getActualSize(0))
        }

        // Same rule for trend data. For example, with the switch on, a limit of 5 and 8 files, the
        // limit becomes 8. With a limit of 10 it stays 10.
        if((appSettingsViewModel.getSizeLimit(1) < appSettingsViewModel.getActualSize(1))
            || (!appSettingsViewModel.getCheckedArray(1))
        ){
            appSettingsViewModel.setSizeLimit(1,appSettingsViewModel.getActualSize(1))
        }

        // Rebuilt on each start so the adapter sees the adjusted limits. The fragment is passed as
        // the SwitchCheckedListener.
        expandListAdapter = AppSettingsAdapter(expandableListItems, appSettingsViewModel, this@AppSettingsFragment)

        expandableListView.setAdapter(expandListAdapter)
    }
    /**
     * The switch state is saved through the ViewModel. Turning a switch off also drops that
     * group's limit back to the current file count, the same value onStart would set.
     */
    override fun onSwitchChecked(groupPosition: Int, toExpand: Boolean) {
        if(toExpand) {
            expandableListView.expandGroup(groupPosition)
            appSettingsViewModel.setCheckedArray(groupPosition, true)
        } else {
            expandableListView.collapseGroup(groupPosition)
            appSettingsViewModel.setCheckedArray(groupPosition, false)
            appSettingsViewModel.setSizeLimit(groupPosition, appSettingsViewModel.getActualSize(groupPosition))
        }
    }
}
