/*
 * Asks for a file name for a new datalogger recording, prefilled with the drive serial number
 * followed by "Datalogger.txt". The OK button's listener is attached only once the dialog is
 * shown, so an invalid name leaves the dialog open with an error on the input layout. A valid name
 * is non-empty, ends in ".txt" (the suffix is added when missing) and matches no file already in
 * the Datalogger backup folder, ignoring case. Such a name is handed to fragment.startDataLogging
 * before the dialog dismisses itself.
 */
package com.renbevik.tddrivetool.presentation.homepage.datalogger.views

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.folderName
import com.renbevik.tddrivetool.utils.filters.EmojiRestrictFilter
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import java.util.Locale
import com.renbevik.tddrivetool.utils.closeUnlessOpened

class DialogDataLoggerLoad() : DialogFragment() {
    /**
     * This is set only through the secondary constructor, and isAValidName dereferences it when a
     * name is accepted.
     */
    private lateinit var fragment: DataloggerFragment

    constructor(fragment: DataloggerFragment) : this() {
        this.fragment = fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passes whether the secondary constructor supplied the fragment.
        closeUnlessOpened(::fragment.isInitialized)
    }

    private var rootView: View? = null
    private var layoutFileName: TextInputLayout? = null
    private var loadFileName: TextInputEditText? = null
    /**
     * Computed once, when the dialog object is constructed.
     */
    private val backupFolderPath = folderName.absolutePath + "/Datalogger"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        rootView = initViews()
        val alertDialog = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme)
            .setView(rootView)
            .setTitle(R.string.loadFileAs)
            .setPositiveButton(R.string.ok, null)
            .create()
        alertDialog?.setCancelable(true)
        alertDialog?.setCanceledOnTouchOutside(false)
        alertDialog?.setOnShowListener {
            onDialogShow(alertDialog)
        }
        // initViews above has already assigned loadFileName, so the `!!` holds at this point.
        loadFileName!!.requestFocus()
        alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        return alertDialog
    }

    private fun initViews(): View {
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_user_key, null, false)
        layoutFileName = rootView!!.findViewById(R.id.txtLayout_SaveActivityFileName)
        layoutFileName!!.visibility = View.VISIBLE
        loadFileName = rootView!!.findViewById(R.id.edt_Name)
        // For example, serial "A123" gives "A123Datalogger.txt".
        val defaultName = HomePageActivity.driveSerialNumber + "Datalogger" + ".txt"
        loadFileName!!.setText(defaultName)
        val emojiRestrictFilter = EmojiRestrictFilter()
        // The emoji filter is appended so that any filters already on the field are kept.
        loadFileName!!.filters = loadFileName!!.filters + emojiRestrictFilter
        loadFileName!!.setSelectAllOnFocus(true)
        return rootView!!
    }

    private fun onDialogShow(dialog: AlertDialog) {

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            onDoneClicked()
        }
    }

    private fun onDoneClicked() {
        if (isAValidName(layoutFileName!!, loadFileName!!)) {
            dismiss()
        }
    }

    private fun isAValidName(
        layoutFileName: TextInputLayout,
        loadFileName: TextInputEditText
    ): Boolean {
        // Only an empty field fails this check, so whitespace-only text passes it and then trims
        // to "", yielding ".txt".
        if (TextUtils.isEmpty(loadFileName.text)) {
            layoutFileName.isErrorEnabled = true
            layoutFileName.error = resources.getString(R.string.empty_filename)
            return false
        }
        // For example, "log " becomes "log.txt", while "Run.TXT" is kept as is because the suffix
        // test ignores case.
        val fileName = if (loadFileName.text.toString().trim().endsWith(".txt", true))
            loadFileName.text.toString().trim()
        else
            loadFileName.text.toString().trim() + ".txt"
        if (isSameFileExist(fileName)) {
            layoutFileName.isErrorEnabled = true
            layoutFileName.error = "File name already exist"
            return false
        } else {
            layoutFileName.isErrorEnabled = false
            // Logging starts here, inside validation, and the caller dismisses the dialog
            // afterwards.
            fragment.startDataLogging(fileName)
            return true
        }
    }

    private fun isSameFileExist(loadFileName: String): Boolean {
        val backupFolder = File(backupFolderPath)
        // listFiles returns null when the folder is missing or is not a directory, and the name is
        // then accepted.
        val list = backupFolder.listFiles()
        if (list != null && list.isNotEmpty()) {
            for (fileNames in list) {
                // Both sides are lowercased and trimmed, so "Log.txt" counts as a match for an
                // existing "log.TXT".
                if (fileNames.name.lowercase(Locale.ENGLISH).trim()
                    == loadFileName.lowercase(Locale.ENGLISH).trim()
                ) {
                    return true
                }
            }
        }
        return false
    }
}
