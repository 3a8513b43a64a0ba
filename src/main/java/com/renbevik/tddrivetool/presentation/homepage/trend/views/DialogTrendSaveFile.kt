/*
 * A dialog asks for a file name and writes the StringBuilder it was given to a file of that name
 * in the TrendData subfolder of folderName. The name starts as HomePageActivity.driveSerialNumber
 * plus ".txt". The OK button is wired in the show listener to isAValidName, which checks the name,
 * adds .txt when needed, creates the folder and refuses a name that is already taken. It then
 * writes the file and shows a toast, and the dialog closes only when that method returns true.
 * Cancel simply closes the dialog.
 */
package com.renbevik.tddrivetool.presentation.homepage.trend.views

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.folderName
import com.renbevik.tddrivetool.utils.filters.EmojiRestrictFilter
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.io.File
import com.renbevik.tddrivetool.utils.closeUnlessOpened

class DialogTrendSaveFile() : DialogFragment() {
    /**
     * The text written to the file; only the one-argument constructor sets it.
     */
    private lateinit var data: StringBuilder

    constructor(data: StringBuilder) : this() {
        this.data = data
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Constructed without data, the field is unset, and closeUnlessOpened receives that state.
        closeUnlessOpened(::data.isInitialized)
    }

    private var layoutFileName: TextInputLayout? = null
    private var loadFileName: TextInputEditText? = null
    private var rootView: View? = null
    /**
     * Set by isAValidName to the final name, always ending in .txt in any case.
     */
    private var fileName: String? = null
    /**
     * The target file under TrendData, built from fileName by isAValidName.
     */
    private var trendStorageFile: File? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        rootView = initViews()
        val dialog = AlertDialog.Builder(
            requireContext(),
            R.style.CustomDialogTheme
        )
            .setView(rootView)
            .setTitle(R.string.loadFileAs)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.CANCEL, null)
            .create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        // Wiring the buttons after the dialog is shown keeps it open after a rejected name,
        // because the builder listeners are null.
        dialog.setOnShowListener { onDialogShow(dialog) }
        loadFileName!!.requestFocus()
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        return dialog
    }

    private fun initViews(): View {
        val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_user_key, null, false)
        layoutFileName = view.findViewById(R.id.layoutFileName)
        layoutFileName!!.visibility = View.VISIBLE
        loadFileName = view.findViewById(R.id.inputFileName)
        // A drive serial of "A123" prefills "A123.txt".
        loadFileName!!.setText("${HomePageActivity.driveSerialNumber}.txt")
        // Cannot contain emoji's
        val emojiFilter = EmojiRestrictFilter()
        loadFileName!!.filters = loadFileName!!.filters.plus(emojiFilter)
        // The whole name is selected on focus, so typing replaces the suggestion.
        loadFileName!!.setSelectAllOnFocus(true)
        return view
    }

    private fun onDialogShow(dialog: AlertDialog) {
        val positiveButton: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val negativeButton: Button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        positiveButton.setOnClickListener { onDoneClicked() }
        // Cancel closes the dialog without writing anything.
        negativeButton.setOnClickListener { dismiss() }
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
        // An empty name shows the empty-name error and returns false, so the dialog stays open.
        if (TextUtils.isEmpty(newName)) {
            layoutName.isErrorEnabled = true
            layoutName.error = getString(R.string.empty_filename)
            return false
        }
        layoutName.isErrorEnabled = false
        fileName = newName.toString()
        // "log" becomes "log.txt", while "log.TXT" stays as typed because the match ignores case.
        if (!newName.toString().endsWith(".txt", ignoreCase = true)) {
            fileName += ".txt"
        }

        val folder: File = folderName
        val subFolder= File(folder, "TrendData")

        // Only thrown exceptions reach the catch; a folder that still cannot be created shows up
        // later as a write failure.
        if(!subFolder.exists()) {
            try{
                subFolder.mkdirs()
            }
            catch(e:Exception){
                Log.d("TrendSaveFile", "isAValidName: ${e.message}")
            }
        }
        // Same location as subFolder, plus the chosen file name.
        trendStorageFile = File(folderName.absolutePath, "TrendData/$fileName")

        // An existing file is never overwritten; the user sees the repeated-name error and must
        // pick another name.
        if(trendStorageFile!!.exists()){
            layoutName.isErrorEnabled = true
            layoutName.error = getString(R.string.filename_repeated)
            return false
        }
        else{
            // The whole builder is written in one call, encoded as windows-1252.
            try {
                // A write error is logged and reported. The method returns false and the dialog
                // stays open.
                trendStorageFile!!.writeText(data.toString(), charset("windows-1252"))
            } catch (e: Exception) {
                Log.d("TrendSaveFile", "isAValidName: ${e.message}")
                e.printStackTrace()
                Toast.makeText(context,"Waveform Data Save Failed",Toast.LENGTH_SHORT).show()
                return false
            }
        }

        // Reached only after the write succeeded and no name conflict was found.
        Toast.makeText(context,"Waveform Data Save Successful",Toast.LENGTH_SHORT).show()

        return true
    }
}
