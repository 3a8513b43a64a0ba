/*
 * A dialog asks for the name under which a picked file is loaded, with the field filled in from
 * the file's URI. Once the name is accepted, the dialog passes it with a .txt ending, an empty
 * string and the URI to TrendLoadFragment.onFileSave. onCreateDialog builds the view through
 * initViews. A show listener then takes over the OK button, so the dialog closes only when
 * isAValidName returns true.
 */
package com.renbevik.tddrivetool.presentation.homepage.trend.views

import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.utils.filters.EmojiRestrictFilter
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renbevik.tddrivetool.utils.closeUnlessOpened

/**
 * data is the picked file's URI; when it is null the name field starts empty.
 */
class DialogTrendLoad(private val data: Uri? = null) : DialogFragment() {
    /**
     * Set only by the two-argument constructor; onCreate checks it and isAValidName calls
     * onFileSave on it.
     */
    private lateinit var fragment: TrendLoadFragment

    constructor(fragment: TrendLoadFragment, data: Uri?) : this(data) {
        this.fragment = fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An instance built through the primary constructor alone leaves fragment unset, and
        // closeUnlessOpened receives exactly that state.
        closeUnlessOpened(::fragment.isInitialized)
    }

    private var layoutFileName: TextInputLayout? = null
    private var loadFileName: TextInputEditText? = null
    private var rootView: View? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        rootView = initViews()
        val dialog = AlertDialog.Builder(
            requireContext(),
            R.style.CustomDialogTheme
        )
            .setView(rootView)
            .setTitle(R.string.loadFileAs)
            .setPositiveButton(R.string.ok, null)
            .create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        // The OK click is wired after showing because the builder was given a null listener; a
        // builder listener would close the dialog even for an empty name.
        dialog.setOnShowListener { onDialogShow(dialog) }
        loadFileName!!.requestFocus()
        // With focus requested on the name field, this opens the keyboard as soon as the dialog
        // appears.
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        return dialog
    }

    private fun initViews(): View {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.dialog_user_key, null, false)
        layoutFileName = view.findViewById(R.id.layoutFileName)
        layoutFileName!!.visibility = View.VISIBLE
        loadFileName = view.findViewById(R.id.inputFileName)

        var fileName: String? = null
        // A content URI whose display name is "run1.csv" yields "run1.csv"; a file URI ending in
        // "/logs/run2.txt" yields "run2.txt" from the path.
        data?.let { returnUri ->
            // Content URIs carry the file name in the display name column
            if (returnUri.scheme == "content") {
                // use closes the cursor once the first row has been read.
                requireContext().contentResolver.query(returnUri, null, null, null, null).use { cursor ->
                    val nameIndex = cursor!!.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    cursor.moveToFirst()
                    // A missing display name column leaves fileName null, so the path fallback
                    // below applies.
                    if (nameIndex >= 0) fileName = cursor.getString(nameIndex)
                }
            }
            if (fileName == null) {
                fileName = returnUri.path!!.substringAfterLast("/")
            }
            loadFileName!!.setText(fileName)
        }
        // Cannot contain emoji's
        val emojiFilter = EmojiRestrictFilter()
        // The emoji filter is appended so that the field's existing filters stay in force.
        loadFileName!!.filters = loadFileName!!.filters.plus(emojiFilter)
        // The prefilled name is selected on focus, so typing replaces it.
        loadFileName!!.setSelectAllOnFocus(true)
        return view
    }

    private fun onDialogShow(dialog: AlertDialog) {
        val positiveButton: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setOnClickListener { onDoneClicked() }
    }

    private fun onDoneClicked() {
        if (isAValidName(layoutFileName!!, loadFileName)) {
            dismiss()
        }
    }

    private fun isAValidName(
        layoutName: TextInputLayout,
        editTextName: TextInputEditText?
    ): Boolean {
        val newName = editTextName!!.text
        // An empty name shows an error under the field and keeps the dialog open.
        if (TextUtils.isEmpty(newName)) {
            layoutName.isErrorEnabled = true
            layoutName.error = getString(R.string.empty_filename)
            return false
        }
        layoutName.isErrorEnabled = false

        // "trend" is passed as "trend.txt", while "Log.TXT" is passed unchanged because the check
        // ignores case.
        if(newName.toString().endsWith(".txt", ignoreCase = true)){
            fragment.onFileSave(newName.toString(),"",data)
        } else {
            fragment.onFileSave("$newName.txt","",data)
        }

        return true
    }
}
