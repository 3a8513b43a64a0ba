/*
 * Lets the user name a file before it is passed on for loading. The name field is pre-filled from
 * the given Uri, or from the drive serial number plus ".txt" when there is no Uri. The OK listener
 * is attached once the dialog is shown, so a click runs validation first. Only a non-empty name
 * reaches the owning FileListFragment's onFileSave, together with the Uri, with ".txt" added when
 * it is missing, and the dialog is then dismissed. The views made in initViews are kept in fields
 * that the later validation reads.
 */
package com.renbevik.tddrivetool.presentation.homepage.fileManager

import android.app.Dialog
import android.database.Cursor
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
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.utils.filters.EmojiRestrictFilter
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renbevik.tddrivetool.utils.closeUnlessOpened

class DialogLoadFile(private val data: Uri? = null) : DialogFragment() {
    /**
     * Set only by the secondary constructor, and every onFileSave call goes through it; onCreate
     * passes whether it was set to closeUnlessOpened.
     */
    private lateinit var fragment: FileListFragment

    constructor(fragment: FileListFragment, data: Uri?) : this(data) {
        this.fragment = fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        closeUnlessOpened(::fragment.isInitialized)
    }

    private var layoutFileName: TextInputLayout? = null
    private var loadFileName: TextInputEditText? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val view = initViews()

        // The positive button gets a null listener here; onDialogShow later replaces the button's
        // click handling, so an empty name does not close the dialog.
        val dialog = AlertDialog.Builder(context!!, R.style.CustomDialogTheme)
            .setView(view)
            .setTitle(R.string.loadFileAs)
            .setPositiveButton(R.string.ok, null)
            .create()

        dialog.setCancelable(true)
        // Touches outside the dialog do not close it, but the back key still cancels it because
        // setCancelable(true) is set above.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnShowListener { onDialogShow(dialog) }

        //Show the keyboard when the dialog opens
        loadFileName!!.requestFocus()
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        return dialog
    }

    private fun initViews(): View {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_user_key, null, false)

        layoutFileName = view.findViewById(R.id.layout_user_key)
        layoutFileName!!.visibility = View.VISIBLE
        loadFileName = view.findViewById(R.id.edittext_user_key)

        // With a Uri the shown name comes from it; without one the default is the drive serial
        // number, e.g. "1234" gives "1234.txt".
        if (data != null) {
            var result: String? = null
            // For content Uris the name is the provider's DISPLAY_NAME in the first row;
            // cursor.use closes the cursor even if reading throws.
            if (data.scheme.equals("content")) {
                val cursor: Cursor = context!!.contentResolver.query(data, null, null, null, null)!!
                cursor.use {
                    val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    it.moveToFirst()
                    if (nameIndex >= 0) result = it.getString(nameIndex)
                }
            }
            // Fallback when the scheme is not content or no name column exists: the last path
            // segment, e.g. "/logs/run1.txt" gives "run1.txt".
            if (result == null) {
                result = data.path
                val cut = result!!.substringAfterLast("/")
                result = cut
            }

            loadFileName!!.setText(result)
        } else
            loadFileName!!.setText(HomePageActivity.driveSerialNumber + ".txt")

        val wordFilter = EmojiRestrictFilter()
        val curArray = loadFileName!!.filters
        // The emoji filter is appended to the field's existing filters rather than replacing them,
        // so those filters keep working.
        val newArray = curArray + wordFilter
        loadFileName!!.filters = newArray
        // Typing after focus replaces the pre-filled name instead of adding to it.
        loadFileName!!.setSelectAllOnFocus(true)

        return view
    }

    private fun onDialogShow(dialog: AlertDialog) {
        val done: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        done.setOnClickListener { onDoneClicked() }
    }

    private fun onDoneClicked() {
        // Dismisses only after validation passes; otherwise the dialog stays open and shows the
        // error set in isAValidName.
        if (isAValidName(layoutFileName!!, loadFileName))
            dismiss()
    }

    private fun isAValidName(layoutFileName: TextInputLayout, loadFileName: TextInputEditText?): Boolean {
        if (TextUtils.isEmpty(loadFileName!!.text)) {
            layoutFileName.isErrorEnabled = true
            layoutFileName.error = getString(R.string.empty_filename)
            return false
        }
        layoutFileName.isErrorEnabled = false
        // The suffix check ignores case, so "Log.TXT" is passed unchanged while "log" becomes
        // "log.txt"; the second argument is always an empty string.
        if (loadFileName.text.toString().endsWith(".txt", true)) {
            fragment.onFileSave("${loadFileName.text}", "", data)
        } else {
            fragment.onFileSave("${loadFileName.text}.txt", "", data)
        }
        return true
    }
}
