/*
 * The OK button of the Bluetooth prompt asks the activity to check permissions, then starts the
 * BLE device service on the application object. It then navigates from the trend screen to the
 * Bluetooth screen.
 */
package com.renbevik.tddrivetool.presentation.homepage.trend.views

import android.content.DialogInterface

import androidx.navigation.fragment.findNavController

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.MainApplication

internal class TrendAlertDialogueOkListener(private val listener: TrendAlertDialogueListener) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        val trendFragment: TrendFragment = listener.trendFragment
        trendFragment.mainActivity.checkPermissions()
        (trendFragment.requireActivity().applicationContext as MainApplication).startBLEDeviceService()
        trendFragment.findNavController().navigate(R.id.from_trend_to_bluetooth)
    }
}
