/*
 * Shows a fixed list of three settings categories. A tap on one navigates to its screen through
 * the navigation controller. The position of each label must match its branch in the click
 * handler.
 */
package com.renbevik.tddrivetool.presentation.homepage.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.renbevik.tddrivetool.R

class SettingsFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * The list is set up here rather than in onCreateView because requireView needs the view that
     * onCreateView has already returned.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val itemsList: ArrayList<String> = arrayListOf("UserInfo Settings", "App Settings", "Support Settings")
        val settingArrayAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, itemsList)
        val listView = requireView().findViewById<ListView>(R.id.setting_list)
        listView.adapter = settingArrayAdapter
        // Only positions 0 to 2 navigate. Any other position does nothing, since the when has no
        // else branch.
        listView.setOnItemClickListener { _, _, i, _ ->
            when(i) {
                0 -> {findNavController().navigate(R.id.action_nav_setting_to_userInfoFragment) }
                1 -> { findNavController().navigate(R.id.action_nav_setting_to_appSettingsFragment)}
                2 -> { findNavController().navigate(R.id.action_nav_setting_to_supportSettingFragment)}
            }
        }
    }
}
