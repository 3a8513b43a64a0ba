/*
 * Dialog for editing the device name. It is prefilled from the application's deviceName, and the
 * field gets an extra emoji filter. The button handlers are replaced once the dialog shows, so
 * Modify validates before dismissing, and an invalid name keeps the dialog open with an error on
 * the layout. A valid name is trimmed, non-empty and unlike every paired device's name; it goes to
 * the host activity through onSetDeviceName. Cancel sends null instead. The activity comes from
 * newInstance, or from onAttach when the instance is recreated.
 */
package com.renbevik.tddrivetool.presentation.bluetooth

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.getSharedRepository
import com.renbevik.tddrivetool.utils.filters.EmojiRestrictFilter
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class DialogModifyBLEName : DialogFragment() {
    companion object {
        fun newInstance(activity: HomePageActivity): DialogModifyBLEName {
            val dialog = DialogModifyBLEName()
            // The activity is kept for the name callback. A recreated instance takes it on attach.
            dialog.activity = activity
            return dialog
        }
    }

    private var activity: HomePageActivity? = null
    private var discoverableEditText: TextInputEditText? = null
    private var discoverableLayout: TextInputLayout? = null
    private var rootView: View? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is not a HomePageActivity leaves this null, so the name callbacks are
        // silently skipped.
        if (activity == null) {
            activity = context as? HomePageActivity
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        rootView = initViews()
        val alertDialog = AlertDialog.Builder(context!!, R.style.CustomDialogTheme)
            .setView(rootView)
            .setTitle(getString(R.string.DEVICE_DIALOG_TITLE))
            .setPositiveButton(R.string.MODIFY, null)
            .setNegativeButton(R.string.CANCEL, null)
            .create()
        // Touches outside are ignored, but Back still cancels, and that path does not go through
        // onCancelClicked, so no null name is reported.
        alertDialog?.setCanceledOnTouchOutside(false)
        alertDialog?.setCancelable(true)
        alertDialog?.setOnShowListener {
            onDialogShow(alertDialog)
        }
        return alertDialog!!
    }

    private fun initViews(): View {
        // A null parent is passed because setView attaches the view to the dialog.
        val rootView = LayoutInflater.from(context).inflate(R.layout.dialog_user_key, null, false)
        discoverableEditText = rootView.findViewById(R.id.user_key_value)
        discoverableLayout = rootView.findViewById(R.id.user_key_layout)
        discoverableLayout!!.visibility = View.VISIBLE
        discoverableEditText!!.setText((context!!.applicationContext as MainApplication).deviceName)
        val emojiFilter = EmojiRestrictFilter()
        val filters = discoverableEditText!!.filters
        // The emoji filter is appended, so filters already on the field keep working.
        val newFilters = filters + emojiFilter
        discoverableEditText!!.filters = newFilters

        return rootView
    }

    private fun onDialogShow(dialog: AlertDialog) {
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Replacing the shown button's listener takes away the dialog's automatic dismiss, which
        // lets validation keep it open.
        positiveButton.setOnClickListener {
            onModifyClicked()
        }
        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        negativeButton.setOnClickListener {
            onCancelClicked()
        }
    }

    private fun onModifyClicked() {
        // isAValidName reports the name to the activity as a side effect, so the callback fires
        // before the dismiss.
        if (isAValidName()) {
            dismiss()
        }
    }

    private fun onCancelClicked() {
        dismiss()
        activity?.onSetDeviceName(null)
    }

    private fun isAValidName(): Boolean {
        // Whitespace-only input counts as empty, since "   " trims to "".
        if (TextUtils.isEmpty(discoverableEditText?.text?.trim())) {
            discoverableLayout?.isErrorEnabled = true
            discoverableLayout?.error = getString(R.string.DEVICE_EMPTY_ERROR)
            return false
        }

        getSharedRepository().getPairedDevices().forEach {
            // Both sides are trimmed and compared case-sensitively, so "Dongle " matches "Dongle"
            // but "dongle" does not.
            if (it.name.toString().trim() == discoverableEditText?.text.toString().trim()) {
                discoverableLayout?.isErrorEnabled = true
                discoverableLayout?.error = "Device Name already exists"
                return false
            }
        }
        // This clears an error left by an earlier failed attempt.
        discoverableLayout?.isErrorEnabled = false
        // The activity receives the trimmed text, not the raw input.
        activity?.onSetDeviceName(discoverableEditText?.text.toString().trim())

        return true
    }
}
