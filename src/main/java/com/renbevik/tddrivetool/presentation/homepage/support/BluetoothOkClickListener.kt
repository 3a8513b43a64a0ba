/*
 * Handles the positive button of the Bluetooth-required dialog. It closes the dialog, asks the
 * main activity to check permissions, starts the BLE device service on the application object and
 * moves to the Bluetooth screen.
 */
package com.renbevik.tddrivetool.presentation.homepage.support

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.findNavController
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.MainApplication

class BluetoothOkClickListener(private val observer: ConnectStateObserver, private val dialog: AlertDialog) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        // Cleared so that a later disconnect seen by ConnectStateObserver can show this dialog
        // again.
        observer.fragment.bluetoothDialogVisible = false
        dialog.dismiss()
        observer.fragment.mainActivity.checkPermissions()
        (observer.fragment.requireActivity().applicationContext as MainApplication).startBLEDeviceService()
        observer.fragment.findNavController().navigate(R.id.from_support_to_bluetooth)
    }
}
