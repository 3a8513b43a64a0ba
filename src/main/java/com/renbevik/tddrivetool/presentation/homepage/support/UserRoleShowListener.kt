/*
 * Attaches the positive-button handler of the user role dialog once the dialog is shown, replacing
 * the default handler so that the dialog stays open on empty input. A non-empty entry is trimmed,
 * shortened when it is long, turned into a zero-padded hex value and written with a fixed address
 * through the fragment's WriteUserRoleTask, after a background task is flagged. An empty entry
 * sets an error on the fragment's dialog layout instead.
 */
package com.renbevik.tddrivetool.presentation.homepage.support

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.utils.converters.AddressByteConverter
import com.google.android.material.textfield.TextInputEditText

class UserRoleShowListener(private val observer: ConnectStateObserver, private val rootView: View) :
    DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface?) {
        val button: Button = observer.fragment.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.setOnClickListener {
            val editText: TextInputEditText =
                rootView.findViewById(R.id.editText) as TextInputEditText
            val inputString: String = editText.editableText.toString()
            val data = inputString.trim().toString()

            if (data.isNotEmpty()) {
                // Entries of eight or more characters keep only their first six, so "12345678"
                // becomes "123456"; an entry of exactly seven characters is kept whole.
                val userRoleString = if (data.length > 7) {
                    data.substring(0, 6)
                } else {
                    data
                }
                // For example, 255 gives "ff", which is padded to "00ff" and sent as "0x00ff";
                // 123456 gives "1e240", which is longer than four digits and is neither padded nor
                // cut.
                Integer.toHexString(userRoleString.toInt()).apply {
                    val userRole = String.format("%4s", this).replace(" ", "0")
                    val formattedUserRole = "0x$userRole"
                    val byteAddress: ByteArray = AddressByteConverter.stringToByteArray("0x9040")
                    val byteAddrValue = AddressByteConverter.stringToByteArray(formattedUserRole)

                    observer.fragment.mainActivity.setHomeResume(false)
                    // Set before the write, so that ConnectStateObserver stops transfer and
                    // logging if the connection drops meanwhile.
                    HomePageActivity.isBackgroundTaskOngoing = true
                    observer.fragment.WriteUserRoleTask(byteAddress, byteAddrValue).run()

                }
            } else {
                // The dialog stays open, because this handler replaced the button's default
                // dismissal.
                observer.fragment.dialogLayout.isErrorEnabled = true
                observer.fragment.dialogLayout.error = "User Role key cannot be empty"
            }
        }
    }
}
