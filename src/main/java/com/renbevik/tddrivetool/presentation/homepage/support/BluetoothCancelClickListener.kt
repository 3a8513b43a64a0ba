/*
 * Handles the negative button of the Bluetooth-required dialog by closing it and returning from
 * the support screen to the dashboard.
 */
package com.renbevik.tddrivetool.presentation.homepage.support

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.findNavController
import com.renbevik.tddrivetool.R

class BluetoothCancelClickListener(private val observer: ConnectStateObserver, private val dialog: AlertDialog) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        // The flag is reset first, so that ConnectStateObserver can raise the dialog again on a
        // later disconnect.
        observer.fragment.bluetoothDialogVisible = false
        dialog.dismiss()
        observer.fragment.findNavController().navigate(R.id.from_support_to_dashboard)
    }
}
