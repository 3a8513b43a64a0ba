/*
 * Lists the support mail addresses kept in SupportSettingsViewModel as read-only rows, each with a
 * delete and an edit button, and lets the caller add new addresses. Every change runs the same
 * sequence. First a copy of mailList is taken and the view model's change method is called. Then
 * updateSupportSettingList diffs the copy against the new list, dispatches row updates and calls
 * setMailList on the view model. A delete needs confirmation, and an edit is only stored after
 * checkMail accepts it. EmptySupportMailListener is told when a delete empties the list or an add
 * fills an empty one.
 */
package com.renbevik.tddrivetool.adapters

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.interfaces.EmptySupportMailListener
import com.renbevik.tddrivetool.presentation.homepage.settings.SupportSettingsViewModel
import com.renbevik.tddrivetool.utils.diffUtils.SupportListDiffUtil
import com.renbevik.tddrivetool.utils.filters.EmojiRestrictFilter
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale

class SupportSettingsAdapter(private val context: Context, val supportViewModel: SupportSettingsViewModel, private val mailListListener: EmptySupportMailListener)
    : RecyclerView.Adapter<SupportSettingsAdapter.SupportViewHolder>() {

    init {
        // Stable ids let RecyclerView keep rows matched across updates; getItemId supplies them.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SupportViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_support_mail_list, parent,false)
        return SupportViewHolder(view)
    }

    override fun onBindViewHolder(holder: SupportViewHolder, position: Int) {
        holder.bind(supportViewModel.getMail(position))
        // Listeners are set again on every full bind and read adapterPosition at click time, so a
        // shifted row acts on the entry it currently shows.
        holder.itemView.findViewById<ImageButton>(R.id.delete_mail).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                deleteMail(holder.adapterPosition)
            }
        })
        holder.itemView.findViewById<ImageButton>(R.id.edit_mail).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                editMail(holder.adapterPosition)
            }
        })
    }

    override fun onBindViewHolder(holder: SupportViewHolder, position: Int, payloads: MutableList<Any>) {
        // A partial bind only replaces the shown text and keeps the listeners. The cast assumes
        // the first payload is a Bundle whose "newMail" entry is a String. With no payloads, a
        // full bind is done.
        if (payloads.isNotEmpty()) {
            val bundle: Bundle = payloads[0] as Bundle
            holder.bind(bundle.get("newMail") as String)
        } else onBindViewHolder(holder, position)
    }

    override fun getItemCount(): Int {
        return supportViewModel.mailList.size
    }

    override fun getItemId(position: Int): Long {
        // The id is the index of the first equal address. For distinct addresses this equals the
        // position, e.g. [a, b] at position 1 gives 1.
        return supportViewModel.mailList.indexOf(supportViewModel.getMail(position)).toLong()
    }

    private fun deleteMail (position: Int) {
        val dialog = AlertDialog.Builder(context,R.style.CustomDialogTheme).create()
        dialog.setTitle(context.getString(R.string.delete_mail))
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setButton(AlertDialog.BUTTON_POSITIVE,context.getString(R.string.yes),object: DialogInterface.OnClickListener{
            override fun onClick(di: DialogInterface?, i: Int) {
                di?.dismiss()
                val list = ArrayList<String>()
                list.addAll(supportViewModel.mailList)
                supportViewModel.deleteMailFromList(position)
                updateSupportSettingList(list,supportViewModel.mailList)
                // The listener is called only when this delete leaves zero addresses.
                if(supportViewModel.mailList.size == 0) {
                    mailListListener.isMailListEmpty(supportViewModel.mailList)
                }
            }

        })
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE,context.getString(R.string.no),object: DialogInterface.OnClickListener{
            override fun onClick(di: DialogInterface?, i: Int) {
                di?.dismiss()
            }

        })
        dialog.show()
    }

    private fun editMail (position: Int) {
        val mail = supportViewModel.getMail(position)
        // The layout_password field of the dialog_user_key layout is made visible and used as the
        // edit box.
        val rootView = LayoutInflater.from(context).inflate(R.layout.dialog_user_key, null, false)
        val layout = rootView.findViewById<TextInputLayout>(R.id.layout_password)
        layout.visibility = View.VISIBLE
        val text = rootView.findViewById<TextInputEditText>(R.id.editText)
        text.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        // The new filters are appended, so any filters from the layout are kept. Emoji are blocked
        // and input is capped at 256 characters.
        text.filters = text.filters + arrayOf<InputFilter>(EmojiRestrictFilter(),InputFilter.LengthFilter(256))
        text.setText(mail)
        // No listener is given here. getButton only returns the button once the dialog is shown,
        // so the handler is attached in onShow.
        val dialog = AlertDialog.Builder(context,R.style.CustomDialogTheme).setView(rootView).setTitle(R.string.edit_mail)
                .setPositiveButton(R.string.ok,null).create()
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(true)
        dialog?.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface?) {
                // Replace the default handler so the dialog stays open while the input is invalid
                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        if(checkMail(layout,text,mail)) {
                            dialog.dismiss()
                            val list = ArrayList<String>()
                            list.addAll(supportViewModel.mailList)
                            // The address is stored lowercased with Locale.ENGLISH and trimmed,
                            // the same normalisation checkMail uses for its comparisons.
                            supportViewModel.editMailInList(position, rootView.findViewById<TextInputEditText>(R.id.editText).text.toString().toLowerCase(Locale.ENGLISH).trim())
                            updateSupportSettingList(list,supportViewModel.mailList)
                        }
                    }
                })
            }
        })
        dialog?.show()
    }

    fun addMail(mail: String) {
        // The size is captured before adding, so the listener only fires on the change from empty
        // to one address.
        val size = supportViewModel.mailList.size
        val list = ArrayList<String>()
        list.addAll(supportViewModel.mailList)
        supportViewModel.addMailtoList(mail)
        updateSupportSettingList(list,supportViewModel.mailList)
        if(size == 0) {
            mailListListener.isMailListEmpty(supportViewModel.mailList)
        }
    }

    internal fun updateSupportSettingList (oldList: List<String>, newList: List<String>) {
        val result: DiffUtil.DiffResult = DiffUtil.calculateDiff(SupportListDiffUtil(oldList, newList))
        result.dispatchUpdatesTo(this)
        // The view model is updated after each add, edit and delete has been dispatched.
        supportViewModel.setMailList()
    }

    /**
     * The checks run in order: empty, then format on the trimmed text, then unchanged, then
     * duplicate. Each failure sets its own error on the layout and returns false.
     */
    internal fun checkMail(layout: TextInputLayout, mail: TextInputEditText, mailText: String): Boolean {
        if(TextUtils.isEmpty(mail.text))  {
            layout.isErrorEnabled = true
            layout.error = "E-mail cannot be empty"
            return false
        } else if(!Patterns.EMAIL_ADDRESS.matcher(mail.text.toString().trim()).matches()) {
            layout.isErrorEnabled = true
            layout.error = "Incorrect E-mail format"
            return false
        } else if (mail.text.toString().lowercase(Locale.ENGLISH).trim().contentEquals(mailText)) {
            layout.isErrorEnabled = false
            return true
        } else {
            return if(supportViewModel.mailList.contains(mail.text.toString().lowercase(Locale.ENGLISH).trim())) {
                layout.isErrorEnabled = true
                layout.error = "E-mail ID already exist"
                false
            } else {
                layout.isErrorEnabled = false
                return true
            }
        }
    }

    class SupportViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: String) {
            itemView.findViewById<EditText>(R.id.mailText).setText(item)
            // TYPE_NULL makes the field read-only, so the address can only be changed through the
            // edit dialog.
            itemView.findViewById<EditText>(R.id.mailText).inputType = InputType.TYPE_NULL
        }

    }
}
