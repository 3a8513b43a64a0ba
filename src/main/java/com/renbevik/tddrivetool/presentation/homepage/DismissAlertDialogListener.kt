/*
 * Click listener that dismisses the AlertDialog it was built with, no matter which button fired.
 */
package com.renbevik.tddrivetool.presentation.homepage

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

class DismissAlertDialogListener(private val builder: AlertDialog) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        builder.dismiss()
    }
}
