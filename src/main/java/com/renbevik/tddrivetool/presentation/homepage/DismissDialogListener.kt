/*
 * Stateless singleton click listener that dismisses whichever dialog delivered the click.
 */
package com.renbevik.tddrivetool.presentation.homepage

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
