/*
 * Shows the support e-mail list in a RecyclerView, switching between the list and an empty-state
 * text, and lets the user add addresses through a dialog. The view model supplies the list. The
 * adapter receives the same view model plus this fragment as its EmptySupportMailListener, so
 * isMailListEmpty can switch the views when told about a list. The add button gets its listener in
 * onStart, after onCreateView has built the view and the adapter. An address passes checkMail
 * before it is lowercased, trimmed and handed to the adapter.
 */
package com.renbevik.tddrivetool.presentation.homepage.settings

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.adapters.SupportSettingsAdapter
import com.renbevik.tddrivetool.interfaces.EmptySupportMailListener
import com.renbevik.tddrivetool.utils.filters.EmojiRestrictFilter
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale

class SupportSettingsFragment: Fragment(),EmptySupportMailListener {

    private lateinit var supportViewModel: SupportSettingsViewModel
    private lateinit var supportSettingAdapter: SupportSettingsAdapter
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_settings_support,container,false)
        supportViewModel = ViewModelProvider(this).get(SupportSettingsViewModel::class.java)
        // The visibility is set once here from the current list; changes after that arrive through
        // isMailListEmpty.
        if(supportViewModel.mailList.size == 0){
            view.findViewById<RecyclerView>(R.id.supportMails_recycler).visibility = View.GONE
            view.findViewById<TextView>(R.id.no_mail_ids).visibility = View.VISIBLE
        }
        else{
            view.findViewById<TextView>(R.id.no_mail_ids).visibility = View.GONE
            view.findViewById<RecyclerView>(R.id.supportMails_recycler).visibility = View.VISIBLE
        }
        // The adapter shares this view model, so the duplicate check in checkMail reads the same
        // list the adapter changes.
        supportSettingAdapter = SupportSettingsAdapter(requireContext(),supportViewModel, this)
        view.findViewById<RecyclerView>(R.id.supportMails_recycler).adapter =
           supportSettingAdapter
        return view
    }

    override fun onStart() {
        super.onStart()
        // onStart can run several times, and each run replaces the button's listener rather than
        // adding another one.
        view!!.findViewById<Button>(R.id.btn_new_mail).setOnClickListener {
            val layout = LayoutInflater.from(context).inflate(R.layout.dialog_user_key,null,false)
            val errorLayout = layout.findViewById<TextInputLayout>(R.id.layout_password)
            // The layout is made visible so the errors set by checkMail can be seen.
            errorLayout.visibility = View.VISIBLE
            val mailEditText = layout.findViewById<TextInputEditText>(R.id.editText)

            mailEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // The += keeps the EditText's existing filters and appends these two; the length
            // filter stops input at 256 characters.
            mailEditText.filters += arrayOf(EmojiRestrictFilter(),InputFilter.LengthFilter(256))
            mailEditText.hint = "abc@example.com"
            // The positive button gets a null listener here because AlertDialog buttons can be
            // fetched only once the dialog is shown.
            val dialog = AlertDialog.Builder(requireContext(),R.style.CustomDialogTheme)
                .setView(layout)
                .setTitle(R.string.add_new_mail)
                .setPositiveButton(R.string.ok,null)
                .create()
            dialog?.setCanceledOnTouchOutside(true)
            dialog?.setCancelable(true)
            dialog?.setOnShowListener {

                // Own click listener so the dialog stays open while the input is invalid
                val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

                okButton.setOnClickListener {
                    if(checkMail(errorLayout,mailEditText)){
                        dialog.dismiss()
                        supportSettingAdapter.addMail(mailEditText.text.toString().toLowerCase(Locale.ENGLISH).trim())
                    }
                }
            }
            dialog?.show()
        }
    }

    fun checkMail(errorLayout: TextInputLayout, mailEditText: TextInputEditText): Boolean {
        when{
            TextUtils.isEmpty(mailEditText.text) -> {
                errorLayout.isErrorEnabled = true
                errorLayout.error = "E-mail cannot be empty"
                return false
            }
            !Patterns.EMAIL_ADDRESS.matcher(mailEditText.text.toString().trim()).matches() -> {
                errorLayout.isErrorEnabled = true
                errorLayout.error = "Incorrect E-mail format"
                return  false
            }
            supportViewModel.mailList.contains(mailEditText.text.toString().toLowerCase(
                Locale.ENGLISH
            ).trim()) -> {
                errorLayout.isErrorEnabled = true
                errorLayout.error = "E-mail ID already exist"
                return  false
            }
            else -> {
                errorLayout.isErrorEnabled = false
                return true
            }
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the adapter stops the RecyclerView from holding it after the view is
        // destroyed.
        view!!.findViewById<RecyclerView>(R.id.supportMails_recycler).adapter = null
    }

    override fun isMailListEmpty(mailList: ArrayList<String>) {
        // This decides on the list passed in, not on the view model's list.
        if(mailList.size == 0){
            view!!.findViewById<RecyclerView>(R.id.supportMails_recycler).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.no_mail_ids).visibility = View.VISIBLE
        }
        else{
            view!!.findViewById<TextView>(R.id.no_mail_ids).visibility = View.GONE
            view!!.findViewById<RecyclerView>(R.id.supportMails_recycler).visibility = View.VISIBLE
        }
    }


}
