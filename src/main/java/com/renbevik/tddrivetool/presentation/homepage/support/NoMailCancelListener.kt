/*
 * Cancelling the no-support-mail dialog with back passes a back press on to the main activity.
 */
package com.renbevik.tddrivetool.presentation.homepage.support

import android.content.DialogInterface

class NoMailCancelListener(private val listener: SupportStartViewClickListener) :
    DialogInterface.OnCancelListener {
    override fun onCancel(di: DialogInterface?) {
        listener.fragment.mainActivity.onBackPressed()
    }
}
