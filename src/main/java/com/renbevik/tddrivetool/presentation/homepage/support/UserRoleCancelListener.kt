/*
 * Cancelling the user role dialog clears its flag, dismisses the fragment's stored role dialog and
 * passes a back press to the main activity, leaving no role saved.
 */
package com.renbevik.tddrivetool.presentation.homepage.support

import android.content.DialogInterface

class UserRoleCancelListener(private val observer: ConnectStateObserver) :
    DialogInterface.OnCancelListener {
    override fun onCancel(di: DialogInterface?) {
        observer.fragment.userRoleDialogVisible = false
        observer.fragment.alertDialog.dismiss()
        observer.fragment.mainActivity.onBackPressed()
    }
}
