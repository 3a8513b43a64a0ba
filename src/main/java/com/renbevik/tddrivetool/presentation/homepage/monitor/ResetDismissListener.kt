/*
 * Dialog button listener that only dismisses the dialog, whichever button is pressed.
 */
package com.renbevik.tddrivetool.presentation.homepage.monitor

import android.content.DialogInterface

internal object ResetDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
