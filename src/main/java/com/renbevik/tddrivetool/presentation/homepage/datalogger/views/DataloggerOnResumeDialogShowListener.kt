/*
 * Gives the user role key dialog's positive button its own click handler once the dialog is shown,
 * replacing the default handling that closes the dialog on any click. Empty input leaves the
 * dialog open with an error on the input layout. Otherwise the decimal key is turned into a hex
 * string, and it and a fixed address become byte arrays. The background-task flag is then raised
 * and the fragment's UserRoleKeyTask runs on the calling thread.
 */
package com.renbevik.tddrivetool.presentation.homepage.datalogger.views

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.utils.converters.AddressByteConverter
import com.google.android.material.textfield.TextInputEditText

class DataloggerOnResumeDialogShowListener(private val observer: DataloggerOnResumeObserver<*>, private val rootView: View?) : DialogInterface.OnShowListener{
    override fun onShow(dialog: DialogInterface?) {
        val button: Button = observer.fragment.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.setOnClickListener {
            var input = rootView!!.findViewById<TextInputEditText>(R.id.editText).editableText.toString()
            input = input.trim()
            if (input.isNotEmpty()) {
                if (input.length > 7) {
                    input = input.substring(0, 6)
                }

                // Decimal key to hex, left-padded with zeros to at least 4 digits
                val hexStr = Integer.toHexString(Integer.parseInt(input))
                // Worked case: "100" parses to 100, hex "64", formatted "  64", padded "0064",
                // giving "0x0064"; hex of four or more digits gets no padding.
                input = String.format("%4s", hexStr).replace(
                    " ",
                    "0"
                )
                input = "0x$input"
                observer.fragment.dataloggerViewModel.backupStatus = "WriteUserRole"
                val address = AddressByteConverter.stringToByteArray("0x9040")
                val key = AddressByteConverter.stringToByteArray(input)
                observer.fragment.mainActivity.setHomeResume(false)
                // Raising this flag keeps the observer from reopening the key dialog or starting
                // another key read while this task is under way.
                HomePageActivity.isBackgroundTaskOngoing = true
                observer.fragment.UserRoleKeyTask(
                    address,
                    key
                ).run()

            } else {
                observer.fragment.dialogLayout.isErrorEnabled = true
                observer.fragment.dialogLayout.error = "User Role key cannot be empty"
            }
        }
    }
}
