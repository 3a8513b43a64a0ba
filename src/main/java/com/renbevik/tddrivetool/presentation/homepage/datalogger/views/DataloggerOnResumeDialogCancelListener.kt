/*
 * Handles cancelling the user role key dialog: clears the fragment's visibility flag so the
 * observer may show the dialog again, dismisses it, then navigates back.
 */
package com.renbevik.tddrivetool.presentation.homepage.datalogger.views

import android.content.DialogInterface

class DataloggerOnResumeDialogCancelListener(private val observer: DataloggerOnResumeObserver<*>) : DialogInterface.OnCancelListener{
    override fun onCancel(dialog: DialogInterface?) {
        observer.fragment.userRoleDialogVisible = false
        observer.fragment.alertDialog.dismiss()
        observer.fragment.mainActivity.onBackPressed()
    }

}
