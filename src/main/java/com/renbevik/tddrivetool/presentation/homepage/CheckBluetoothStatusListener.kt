/*
 * After the dialog appears, makes its positive button simply dismiss the dialog.
 */
package com.renbevik.tddrivetool.presentation.homepage

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

class CheckBluetoothStatusListener(private val alertDialog: AlertDialog): DialogInterface.OnShowListener{
    override fun onShow(di: DialogInterface?) {
        // The dialog's buttons exist only once it is shown, hence this runs in onShow.
        val btnPosit = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)

        btnPosit.setOnClickListener {
            alertDialog.dismiss()
        }
    }
}
