/*
 * Handles OK on the Bluetooth Required dialog. It clears the fragment's flag so a later disconnect
 * can show the dialog again and dismisses the dialog. It asks the main activity to check
 * permissions and starts the BLE device service through the application object, and only then
 * navigates from the datalogger to the Bluetooth screen.
 */
package com.renbevik.tddrivetool.presentation.homepage.datalogger.views

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.findNavController
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.MainApplication

class DataloggerOnResumeDialogPositiveListener(
    private val observer: DataloggerOnResumeObserver<*>,
    private val builder: AlertDialog
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        observer.fragment.bluetoothDialogVisible = false
        builder.dismiss()
        observer.fragment.mainActivity.checkPermissions()
        (observer.fragment.requireActivity().applicationContext as MainApplication).startBLEDeviceService()
        observer.fragment.findNavController().navigate(R.id.action_from_datalogger_to_bluetooth)
    }
}
