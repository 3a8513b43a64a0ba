/*
 * Shows a dialog asking for the name under which a picked document is loaded, with the field
 * prefilled from the Uri it was given. The name is checked when the positive button is pressed. A
 * name ending in .pdf or .html is passed to DocumentsFragment.onFileSave together with the Uri,
 * and any other non-empty name shows a toast and closes the dialog. Only the two-argument
 * constructor sets the fragment that receives the result.
 */
package com.renbevik.tddrivetool.presentation.homepage.documents

import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.utils.filters.EmojiRestrictFilter
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renbevik.tddrivetool.utils.closeUnlessOpened

class DialogDocumentLoad(private var data: Uri? = null) : DialogFragment() {
  private lateinit var fragment: DocumentsFragment

  constructor(fragment: DocumentsFragment, data: Uri?) : this(data) {
    this.fragment = fragment
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The flag is false when this instance was created without the two-argument constructor,
    // because fragment is then never assigned and onFileSave has no receiver.
    closeUnlessOpened(::fragment.isInitialized)
  }

  private var rootView: View? = null
  private var layoutFileName: TextInputLayout? = null
  private var loadFileName: TextInputEditText? = null

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    rootView = initViews()
    val alertDialog = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme)
      .setView(rootView)
      .setTitle(R.string.loadFileAs)
      .setPositiveButton(R.string.ok, null)
      .create()?.apply {
        setCancelable(true)
        setCanceledOnTouchOutside(false)
        // A listener passed to setPositiveButton closes the dialog on every click. Setting the
        // handler on the button after the dialog is shown keeps it open while the name is empty.
        setOnShowListener { onDialogShow(this) }
      }

    loadFileName!!.requestFocus()
    alertDialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    return alertDialog
  }


  private fun initViews(): View {
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_user_key, null, false)
    layoutFileName = view.findViewById(R.id.layoutUserKeyName)
    layoutFileName!!.visibility = View.VISIBLE
    loadFileName = view.findViewById(R.id.userKeyName)

    data?.let {
      var fileName: String? = null
      if (it.scheme == "content") {
        // For content Uris the name comes from the provider's display-name column. If that column
        // is missing, the result is null and the path is used below instead.
        fileName = requireContext().contentResolver.query(it, null, null, null, null)!!.use { cursor ->
          val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
          cursor.moveToFirst()
          if (nameIndex >= 0) cursor.getString(nameIndex) else null
        }
      }
      // Fall back to the last path segment when no display name is available
      fileName ?: run {
        // For example, a path ending in /docs/manual.pdf gives manual.pdf.
        fileName = it.path!!.substringAfterLast("/")
      }
      loadFileName!!.setText(fileName)
    }


    val filter = EmojiRestrictFilter()
    // The emoji filter is appended, so any filters already set on the field keep working.
    loadFileName!!.filters = loadFileName!!.filters + filter
    loadFileName!!.setSelectAllOnFocus(true)
    return view
  }

  private fun onDialogShow(dialog: AlertDialog) {
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { onDoneClicked() }
  }

  private fun onDoneClicked() {
    if (isAValidName(layoutFileName!!, loadFileName)) {
      dismiss()
    }
  }

  private fun isAValidName(layout: TextInputLayout, fileName: TextInputEditText?): Boolean {
    if (TextUtils.isEmpty(fileName!!.text)) {
      layout.isErrorEnabled = true
      layout.error = getString(R.string.empty_filename)
      return false
    }
    layout.isErrorEnabled = false
    // The extension check ignores case, so Report.PDF is accepted.
    if(fileName.text.toString().endsWith(".pdf", true) || fileName.text.toString().endsWith(".html", true)){
      fragment.onFileSave(fileName.text.toString(), "", data)
    } else{
      Toast.makeText(requireContext(), "Filename must contain format (only .pdf or .html)", Toast.LENGTH_SHORT).show()
      dismiss()
    }
    return true
  }
}
