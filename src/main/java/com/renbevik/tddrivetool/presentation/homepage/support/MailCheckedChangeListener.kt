/*
 * Keeps checkedArray in step with the ticks in the support mail dialog, adding or removing the
 * address at the clicked index of the shared mail array.
 */
package com.renbevik.tddrivetool.presentation.homepage.support

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class MailCheckedChangeListener(
    private val mailArray: Ref.ObjectRef<Array<String>>,
    private val checkedArray: ArrayList<String>,
) :
    DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(di: DialogInterface?, which: Int, isChecked: Boolean) {
        if (isChecked) {
            checkedArray.add(mailArray.element[which])
        } else {
            // ArrayList.remove drops only the first equal entry.
            checkedArray.remove(mailArray.element[which])
        }
    }
}
