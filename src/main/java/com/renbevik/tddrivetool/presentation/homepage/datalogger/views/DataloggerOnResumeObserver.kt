/*
 * Reacts to changes in the drive connection state, but only while the datalogger fragment is
 * resumed. On disconnect it paints the panel with the disconnected colour, cancels the status
 * polling and resets the enable switch. It then either returns to the dashboard or shows one
 * Bluetooth Required dialog, whose buttons are handled by the sibling listener classes. On connect
 * it builds a fresh scheduler and starts a repeating DataLoggerStatusTask; with no stored user
 * role key it also opens the key dialog, otherwise it starts a key read. The fragment's visibility
 * flags and HomePageActivity.isBackgroundTaskOngoing keep dialogs and key work from starting
 * twice.
 */
package com.renbevik.tddrivetool.presentation.homepage.datalogger.views

import android.graphics.Color
import android.text.InputType
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.utils.converters.AddressByteConverter
import com.renbevik.tddrivetool.utils.filters.EmojiRestrictFilter
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class DataloggerOnResumeObserver<T>(val fragment: DataloggerFragment) :
    Observer<Boolean> {

    override fun onChanged(mConnectState: Boolean) {
        if (fragment.isResumed && !mConnectState) {
            fragment.root.findViewById<LinearLayout>(R.id.expand_view).setBackgroundColor(Color.parseColor("#ff0000"))
            fragment.mResume = false
            // Requests are cancelled only once a status task has been scheduled; a disconnect
            // reported before any connect has none to cancel.
            if(fragment.switchStatusTask != null){
                fragment.cancelAllRequest()
            }
            fragment.root.findViewById<Switch>(R.id.enable_disable).isChecked = false
            fragment.root.findViewById<TextView>(R.id.enable_disable_txt).text = fragment.getString(R.string.DISABLE)
            // When HomePageActivity.toDisconnect is set, the fragment goes straight to the
            // dashboard and no dialog is shown.
            if (HomePageActivity.toDisconnect) {
                fragment.findNavController().navigate(R.id.action_from_datalogger_to_dashboard)
            }else if(!fragment.bluetoothDialogVisible){
                // The flag is raised before the dialog is shown, so repeated false notifications
                // do not stack dialogs; the OK and CANCEL listeners clear it again.
                fragment.bluetoothDialogVisible = true
                    val builder =
                        AlertDialog.Builder(fragment.requireContext(), R.style.CustomDialogTheme)
                            .create()
                    builder.setTitle("Bluetooth Required")
                    builder.setMessage("Please connect to a Drive for Datalogger")
                    builder.setCanceledOnTouchOutside(false)
                    builder.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        "OK",
                        DataloggerOnResumeDialogPositiveListener(this, builder)
                    )
                    builder.setButton(
                        AlertDialog.BUTTON_NEGATIVE,
                        "CANCEL",
                        DataloggerOnResumeDialogNegativeListener(this, builder)
                    )
                    // The dialog is neither cancelable nor closed by outside touches, so the two
                    // buttons are the only ways out.
                    builder.setCancelable(false)
                    builder.show()
                }
            } else if (fragment.isResumed) {

            if (mConnectState) {
                fragment.root.findViewById<LinearLayout>(R.id.expand_view).setBackgroundColor(Color.parseColor("#008015"))
                // A new executor, sized to the processor count, is made on each connect
                // notification. Its policies drop cancelled tasks from the queue and run no
                // periodic or delayed tasks after shutdown.
                fragment.dataLoggerTaskExecutor =
                    ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors())
                fragment.dataLoggerTaskExecutor.removeOnCancelPolicy = true
                fragment.dataLoggerTaskExecutor.continueExistingPeriodicTasksAfterShutdownPolicy =
                    false
                fragment.dataLoggerTaskExecutor.executeExistingDelayedTasksAfterShutdownPolicy =
                    false


                // A negative key from sharedRepository is taken to mean no key is stored, so the
                // user is asked for one.
                if (sharedRepository.getUserRoleKey() < 0) {
                    // This is skipped while the dialog is already up or a key task is running, for
                    // example right after the user pressed OK in it.
                    if (!fragment.userRoleDialogVisible && !HomePageActivity.isBackgroundTaskOngoing) {
                        fragment.userRoleDialogVisible = true

                        val rootView =
                            LayoutInflater.from(fragment.context)
                                .inflate(R.layout.dialog_user_key, null, false)
                        fragment.dialogLayout = rootView.findViewById(R.id.layout_password)
                        fragment.dialogLayout.visibility = android.view.View.VISIBLE
                        fragment.dialogEditText = rootView.findViewById(R.id.editText)
                        val emojiFilter = EmojiRestrictFilter()
                        fragment.dialogEditText.filters += emojiFilter
                        // Number-only input with an emoji filter, prefilled with
                        // HomePageActivity.userRole unless that is -1.
                        fragment.dialogEditText.inputType = (InputType.TYPE_CLASS_NUMBER)
                        if (HomePageActivity.userRole != -1) {
                            fragment.dialogEditText.setText(HomePageActivity.userRole.toString())
                        }
                        // No positive listener is set here; DataloggerOnResumeDialogShowListener
                        // attaches one after show, so a click does not close the dialog.
                        fragment.alertDialog = AlertDialog.Builder(
                            fragment.requireContext(),
                            R.style.CustomDialogTheme
                        )
                            .setView(rootView)
                            .setTitle(R.string.userRoleKeyTitle)
                            .setPositiveButton(R.string.ok, null)
                            .create()

                        fragment.alertDialog.setCanceledOnTouchOutside(false)
                        // Cancelable by back press, which goes to
                        // DataloggerOnResumeDialogCancelListener and from there to the activity's
                        // back navigation.
                        fragment.alertDialog.setCancelable(true)
                        fragment.alertDialog.setOnShowListener(
                            DataloggerOnResumeDialogShowListener(
                                this,
                                rootView
                            )
                        )
                        fragment.alertDialog.setOnCancelListener(
                            DataloggerOnResumeDialogCancelListener(this)
                        )
                        fragment.alertDialog.show()
                    }
                    // Polling starts whether or not the dialog was shown, running
                    // DataLoggerStatusTask every 1000 ms with no initial delay; the stored-key
                    // branch below polls every 500 ms.
                    fragment.switchStatusTask = fragment.dataLoggerTaskExecutor.scheduleAtFixedRate(
                        fragment.DataLoggerStatusTask(
                            AddressByteConverter.stringToByteArray("0x918B"),
                            byteArrayOf(0, 1)
                        ), 0, 1000, TimeUnit.MILLISECONDS
                    )
                }
                else {
                    // The key read starts only when no other background task is running;
                    // setHomeResume(false) and the flag are set first, as the show listener does
                    // before its write.
                    if (!HomePageActivity.isBackgroundTaskOngoing) {
                        fragment.mainActivity.setHomeResume(false)
                        HomePageActivity.isBackgroundTaskOngoing = true
                        fragment.readUserRoleKey()
                    }
                    fragment.switchStatusTask = fragment.dataLoggerTaskExecutor.scheduleAtFixedRate(
                        fragment.DataLoggerStatusTask(
                            AddressByteConverter.stringToByteArray("0x918B"),
                            byteArrayOf(0, 1)
                        ), 0, 500, TimeUnit.MILLISECONDS
                    )
                }
            }
        }
    }

}
