/*
 * Cancelling the user info dialog clears its visibility flag, so that it can show again, then
 * passes a back press to the main activity.
 */
package com.renbevik.tddrivetool.presentation.homepage.support

import android.content.DialogInterface

class UserInfoCancelListener(private val observer: ConnectStateObserver) :
    DialogInterface.OnCancelListener {
    override fun onCancel(di: DialogInterface?) {
        observer.fragment.userInfoDialogVisible = false
        observer.fragment.mainActivity.onBackPressed()
    }
}
