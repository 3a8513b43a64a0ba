/*
 * A click handler checks mConnectState and, when it reports no connection, opens a second alert
 * saying Bluetooth is needed. The alert's OK button goes to TrendAlertDialogueOkListener, and
 * cancelling it goes to TrendAlertDialogueCancelListener. Both reach the screen through this
 * listener's trendFragment. When connected, the click does nothing.
 */
package com.renbevik.tddrivetool.presentation.homepage.trend.views

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.mConnectState

internal class TrendAlertDialogueListener(val trendFragment: TrendFragment) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // A true connection state skips the prompt entirely.
        if (!mConnectState.value!!) {
            val alertBluetooth =
                AlertDialog.Builder(trendFragment.requireContext(), R.style.CustomDialogTheme)
                    .create()
            alertBluetooth.setTitle(trendFragment.getString(R.string.BLUETOOTH_TITLE))
            alertBluetooth.setMessage(trendFragment.getString(R.string.BLUETOOTH_MESSAGE))
            // Touches outside do not close the prompt, but it stays cancelable, so Back runs the
            // cancel listener.
            alertBluetooth.setCanceledOnTouchOutside(false)
            alertBluetooth.setButton(
                DialogInterface.BUTTON_POSITIVE,
                "OK",
                TrendAlertDialogueOkListener(
                    this@TrendAlertDialogueListener
                )
            )
            alertBluetooth.setCancelable(true)
            alertBluetooth.setOnCancelListener(
                TrendAlertDialogueCancelListener(
                    this@TrendAlertDialogueListener
                )
            )
            alertBluetooth.show()
        }
    }
}
