/*
 * Cancelling the Bluetooth prompt calls onBackPressed on the activity of the listener's
 * trendFragment.
 */
package com.renbevik.tddrivetool.presentation.homepage.trend.views

import android.content.DialogInterface

internal class TrendAlertDialogueCancelListener(private val listener: TrendAlertDialogueListener) :
    DialogInterface.OnCancelListener {
    override fun onCancel(di: DialogInterface) {
        listener.trendFragment.mainActivity.onBackPressed()
    }
}
