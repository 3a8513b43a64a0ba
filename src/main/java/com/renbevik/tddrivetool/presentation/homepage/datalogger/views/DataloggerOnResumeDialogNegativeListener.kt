/*
 * Handles CANCEL on the Bluetooth Required dialog. It clears the fragment's flag so a later
 * disconnect can show the dialog again, dismisses the dialog it was built with and navigates from
 * the datalogger to the dashboard.
 */
package com.renbevik.tddrivetool.presentation.homepage.datalogger.views

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.findNavController
import com.renbevik.tddrivetool.R

class DataloggerOnResumeDialogNegativeListener(
    private val observer : DataloggerOnResumeObserver<*>,
    private val builder : AlertDialog): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        observer.fragment.bluetoothDialogVisible = false
        builder.dismiss()
        observer.fragment.findNavController().navigate(R.id.action_from_datalogger_to_dashboard)
    }
}
