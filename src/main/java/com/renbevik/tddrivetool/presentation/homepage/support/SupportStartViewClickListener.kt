/*
 * Click handler that starts the selection of support emails. It reads the registered addresses
 * from sharedRepository. If there are any, it shows a multi-choice dialog whose ticks feed a
 * shared list and whose OK copies that list into the To field; otherwise, it shows a dialog
 * pointing to support settings. The fragment is exposed so that the dialog listeners can reach its
 * views, view model, activity and navigation.
 */
package com.renbevik.tddrivetool.presentation.homepage.support

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import kotlin.jvm.internal.Ref

class SupportStartViewClickListener(val fragment: SupportFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        val mailArray = sharedRepository.getSupportMails()
        // Holds the array that MailCheckedChangeListener indexes with the position of each click.
        val supportMailArray = Ref.ObjectRef<Array<String>>()
        supportMailArray.element = mailArray.toTypedArray()
        // A fresh list on each click, shared by both mail listeners, so earlier selections are
        // dropped.
        val checkedArray = ArrayList<String>()

        if (mailArray.isNotEmpty()) {
            val alertDialogSupportMails =
                AlertDialog.Builder(fragment.requireContext(), R.style.CustomDialogTheme)
            alertDialogSupportMails.setTitle("Select Support Emails")

            // A null checked state leaves every item unticked, which matches the empty list.
            alertDialogSupportMails.setMultiChoiceItems(supportMailArray.element, null, MailCheckedChangeListener(supportMailArray, checkedArray))

            alertDialogSupportMails.setPositiveButton(
                fragment.resources.getString(R.string.ok),
                MailSelectOkClickListener(this, checkedArray)
            )
            // Not cancelable, so OK is the only way out and the field is always rebuilt.
            alertDialogSupportMails.setCancelable(false)
            alertDialogSupportMails.create()
            alertDialogSupportMails.show()
        } else {
            val dialog: AlertDialog = AlertDialog.Builder(
                fragment.requireContext(),
                R.style.CustomDialogTheme
            ).create()
            dialog.setTitle("No Support Mails")
            dialog.setMessage("Please register support email under Settings -> Support Settings")
            dialog.setCanceledOnTouchOutside(false)
            dialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                "OK",
                SupportSettingsOkClickListener(this)
            )
            // Back cancels this dialog, and NoMailCancelListener then passes the back press on.
            dialog.setCancelable(true)
            dialog.setOnCancelListener(NoMailCancelListener(this))
            dialog.show()
        }
    }
}
