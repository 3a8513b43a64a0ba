/*
 * Click listener that dismisses the AlertDialog it was built with, whichever view is clicked.
 */
package com.renbevik.tddrivetool.presentation.homepage

import android.view.View

import androidx.appcompat.app.AlertDialog

internal class FaultDialogDismissListener(private val alertDialog: AlertDialog) :
    View.OnClickListener {

    override fun onClick(v: View) {
        alertDialog.dismiss()
    }
}
