/*
 * Shared click handler that dismisses its dialog, whichever button was pressed.
 */
package com.renbevik.tddrivetool.presentation.homepage

import android.content.DialogInterface

object CheckGpsStateClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        di?.dismiss()
    }
}
