/*
 * Responds to each Boolean emission for the datalogger settings screen, acting only while the
 * fragment is resumed. A value other than true either goes straight to the dashboard, when
 * HomePageActivity.toDisconnect is set, or shows a non-cancelable "Bluetooth Required" dialog.
 * That dialog's OK button checks permissions, starts the BLE device service and opens the
 * Bluetooth screen, while CANCEL returns to the dashboard. A true value instead shows a progress
 * bar, raises the starting and background-task flags and asks the fragment to read its settings.
 */
package com.renbevik.tddrivetool.presentation.homepage.datalogger.views

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.MainApplication

class DataloggerSettingsObserver(private val fragment: DataloggerSettingsFragment):Observer<Boolean> {
    override fun onChanged(t: Boolean?) {
        // `t != true` covers both false and null, so a null emission takes this branch as well.
        if (fragment.isResumed && t != true) {
            if (HomePageActivity.toDisconnect) {
                fragment.findNavController().navigate(R.id.action_from_datalogger_settings_to_dashboard)
            } else if (!fragment.isDialogVisible) {
                fragment.isDialogVisible = true
                val dialog = AlertDialog.Builder(fragment.requireContext(), R.style.CustomDialogTheme).create()
                dialog.setTitle("Bluetooth Required")
                dialog.setMessage("Please connect to a Drive for Datalogger")
                dialog.setCanceledOnTouchOutside(false)
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { di, _ ->
                    fragment.isDialogVisible = false
                    dialog.dismiss()
                    // Permissions are checked and the service is started before navigating away
                    // from this fragment.
                    fragment.mainActivity.checkPermissions()
                    (fragment.requireActivity().applicationContext as MainApplication).startBLEDeviceService()
                    fragment.findNavController().navigate(R.id.action_from_datalogger_settings_to_bluetooth)
                }
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL") { di, _ ->
                    fragment.isDialogVisible = false
                    dialog.dismiss()
                    fragment.findNavController()
                        .navigate(R.id.action_from_datalogger_settings_to_dashboard)
                }
                dialog.setCancelable(false)
                dialog.show()
            }

        } else if (fragment.isResumed) {
            if (t == true) {
                // The progress bar and flags are set before readSettings is called, and
                // updateCount is reset to 0 only after that call.
                fragment.mainActivity.showProgressBar("Retrieving Settings for Datalogger...", null)
                fragment.isStarting = true
                HomePageActivity.isBackgroundTaskOngoing = true
                fragment.readSettings()
                fragment.updateCount = 0
            }
        }
    }
}
