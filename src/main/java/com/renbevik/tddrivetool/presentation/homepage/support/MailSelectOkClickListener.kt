/*
 * Handles OK in the mail selection dialog. It closes the dialog, clears the To field and the view
 * model's recipient list, then rebuilds both from the checked addresses in the order they were
 * ticked.
 */
package com.renbevik.tddrivetool.presentation.homepage.support

import android.content.DialogInterface
import android.widget.EditText
import com.renbevik.tddrivetool.R

class MailSelectOkClickListener(
    private val listener: SupportStartViewClickListener,
    private val checkedArray: ArrayList<String>,
) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di?.dismiss()
        listener.fragment.root!!.findViewById<EditText>(R.id.editTextTo).setText("")
        listener.fragment.supportViewModel.clearMailToList()

        if (checkedArray.isNotEmpty()) {
            // Each pass rereads the field and appends the address plus a semicolon, so ticking A
            // then B gives "A;B;", and it adds the same address to the view model list.
            checkedArray.forEach {
                var mailString =
                    listener.fragment.root!!.findViewById<EditText>(R.id.editTextTo).text.toString()
                mailString += "$it;"
                listener.fragment.root!!.findViewById<EditText>(R.id.editTextTo)
                    .setText(mailString)
                listener.fragment.supportViewModel.setMailToList(it)
            }
        }
    }
}
