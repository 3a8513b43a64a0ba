/*
 * Reacts to a Boolean connection state for the support screen and decides which dialog or view the
 * fragment shows. On false, it either returns to the dashboard when HomePageActivity.toDisconnect
 * is set or raises a Bluetooth-required dialog, and it stops backup transfer and data logging
 * while a background task is flagged. On true, it checks that all four user fields are filled and
 * that a user role key is stored. A missing field or a missing key each gets its own dialog; when
 * both are present, the fragment's start view is shown. Visibility flags on the fragment stop each
 * dialog from being stacked, and the dialogs' listeners clear those flags.
 */
package com.renbevik.tddrivetool.presentation.homepage.support

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.models.UserInfo
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.utils.filters.EmojiRestrictFilter
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View

class ConnectStateObserver(
    val fragment: SupportFragment,
    val user: UserInfo,
) : Observer<Boolean> {

    override fun onChanged(t: Boolean) {

        // A state that arrives while the fragment is not resumed falls through both branches, so
        // nothing is shown or navigated off screen.
        if (!t && fragment.isResumed) {

            // When HomePageActivity.toDisconnect is set, the screen goes straight back to the
            // dashboard without asking the user to reconnect.
            if (HomePageActivity.toDisconnect) {
                fragment.findNavController().navigate(R.id.from_support_to_dashboard)
            } else {
                // Guards against repeated false emissions stacking several Bluetooth dialogs;
                // either button listener resets the flag.
                if (!fragment.bluetoothDialogVisible) {

                    fragment.bluetoothDialogVisible = true
                    val dialog: AlertDialog = AlertDialog.Builder(
                        fragment.requireContext(),
                        R.style.CustomDialogTheme
                    ).create()
                    dialog.setTitle("Bluetooth Required")
                    dialog.setMessage("Please connect to a Drive for Support Package")
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        "OK",
                        BluetoothOkClickListener(this, dialog)
                    )
                    dialog.setButton(
                        AlertDialog.BUTTON_NEGATIVE,
                        "CANCEL",
                        BluetoothCancelClickListener(this, dialog)
                    )
                    // Neither back nor an outside touch closes this dialog, so one of the two
                    // buttons must be pressed, and both of them reset the flag.
                    dialog.setCancelable(false)
                    dialog.show()
                }
            }
            // This runs after either branch above, including the dashboard navigation, so any
            // flagged background task is stopped on every disconnect seen while resumed.
            if (HomePageActivity.isBackgroundTaskOngoing) {
                fragment.stopBackupTransfer()
                fragment.stopDataLogging()
            }
        } else if (fragment.isResumed) {
            if (t) {
                // All four profile fields must be non-blank; a single blank one, such as an empty
                // phone, leads to the user info dialog below.
                if (user.fullName.isNotBlank() && user.email.isNotBlank() && user.company.isNotBlank() && user.phone.isNotBlank()) {
                    // A negative stored key means no role has been saved, so one is requested;
                    // zero or more goes straight to the start view.
                    if (sharedRepository.getUserRoleKey() < 0) {
                        if (!fragment.userRoleDialogVisible) {
                            fragment.userRoleDialogVisible = true
                            val view: View =
                                LayoutInflater.from(fragment.context).inflate(
                                    R.layout.dialog_user_key,
                                    null,
                                    false
                                )
                            //get the user role layout and error handler to enable/set errors
                            fragment.dialogLayout = view.findViewById(R.id.layout_password)
                            // Kept on the fragment so that UserRoleShowListener can show an error
                            // on it when the entry is empty.
                            fragment.dialogLayout.visibility = View.VISIBLE
                            //get edit text instance for userrole key entry
                            fragment.dialogEditText = view.findViewById(R.id.editText)

                            val filter: InputFilter = EmojiRestrictFilter()
                            // Appends the emoji filter to the filters the field already has,
                            // rather than replacing them.
                            fragment.dialogEditText.filters = fragment.dialogEditText.filters + filter

                            // Number keyboard, which matches the integer parse done when OK is
                            // pressed.
                            fragment.dialogEditText.inputType = InputType.TYPE_CLASS_NUMBER
                            // Pre-fills the last known role unless it is -1; for example, a role
                            // of 3 shows "3".
                            if (HomePageActivity.userRole != -1) {
                                fragment.dialogEditText.setText(HomePageActivity.userRole.toString())
                            }
                            // The positive button has no listener here. Its click handler is
                            // replaced in UserRoleShowListener, which keeps the dialog open on an
                            // empty entry.
                            fragment.alertDialog = AlertDialog.Builder(
                                fragment.requireContext(),
                                R.style.CustomDialogTheme
                            )
                                .setView(view).setTitle(R.string.userRoleKeyTitle).setPositiveButton(R.string.ok, null).create()

                            fragment.alertDialog.setCanceledOnTouchOutside(false)
                            // Back cancels the dialog, and UserRoleCancelListener then resets the
                            // flag and goes back; outside touches are ignored.
                            fragment.alertDialog.setCancelable(true)

                            // The button handler is attached on show, because
                            // AlertDialog.getButton only returns the button once the dialog has
                            // been shown.
                            fragment.alertDialog.setOnShowListener(
                                UserRoleShowListener(
                                    this,
                                    view
                                )
                            )

                            fragment.alertDialog.setOnCancelListener(UserRoleCancelListener(this))

                            fragment.alertDialog.show()
                        }
                    } else {
                        // User info and role key are both present, so the normal support view
                        // starts.
                        fragment.startView()
                    }
                } else {
                    // Same guard as the other dialogs; UserInfoOkClickListener and
                    // UserInfoCancelListener reset it.
                    if (!fragment.userInfoDialogVisible) {

                        fragment.userInfoDialogVisible = true
                        val dialog: AlertDialog = AlertDialog.Builder(
                            fragment.requireContext(),
                            R.style.CustomDialogTheme
                        ).create()
                        dialog.setTitle("UserInfo Information required")
                        dialog.setMessage("Please add user information under Settings->UserInfo Settings")
                        dialog.setCanceledOnTouchOutside(false)
                        dialog.setButton(
                            AlertDialog.BUTTON_POSITIVE,
                            "OK",
                            UserInfoOkClickListener(this)
                        )
                        // Unlike the Bluetooth dialog, this one can be cancelled with back;
                        // UserInfoCancelListener then resets the flag and goes back.
                        dialog.setCancelable(true)
                        dialog.setOnCancelListener(UserInfoCancelListener(this))
                        dialog.show()
                    }
                }
            }
        }
    }

}
