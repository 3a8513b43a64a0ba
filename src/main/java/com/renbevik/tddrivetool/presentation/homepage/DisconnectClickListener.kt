/*
 * Shared handler that closes its dialog on any button; a null dialog is ignored.
 */
package com.renbevik.tddrivetool.presentation.homepage

import android.content.DialogInterface

object DisconnectClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        di?.dismiss()
    }
}
