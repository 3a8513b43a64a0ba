/*
 * Shows a confirmation dialog for dynamic auto-tuning with seven checkboxes, and calls back into
 * the fragment that opened it when the user confirms. onCreateDialog inflates the layout through
 * initViews, builds the AlertDialog and leaves the button wiring to onDialogShow, because an
 * AlertDialog's buttons exist only once it is shown. A shared counter tracks how many boxes are
 * ticked. Each checkbox listener recomputes the positive button's state from that counter.
 */
package com.renbevik.tddrivetool.presentation.homepage.autotuning

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.renbevik.tddrivetool.R
import com.google.android.material.checkbox.MaterialCheckBox
import com.renbevik.tddrivetool.utils.closeUnlessOpened

class DialogAutoTuning() : DialogFragment() {
    /**
     * Only the secondary constructor sets this. The no-argument constructor leaves it
     * uninitialized, and onCreate checks for that.
     */
    private lateinit var fragment: AutoTuningFragment

    constructor(fragment: AutoTuningFragment) : this() {
        this.fragment = fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tells closeUnlessOpened whether fragment was supplied. The positive button later calls
        // into fragment, so it must be set by then.
        closeUnlessOpened(::fragment.isInitialized)
    }

    private lateinit var checkbox1: MaterialCheckBox
    private lateinit var checkbox2: MaterialCheckBox
    private lateinit var checkbox3: MaterialCheckBox
    private lateinit var checkbox4: MaterialCheckBox
    private lateinit var checkbox5: MaterialCheckBox
    private lateinit var checkbox6: MaterialCheckBox
    private lateinit var checkbox7: MaterialCheckBox

    /**
     * Starts at 0, and each listener adds 1 on check and subtracts 1 on uncheck. It equals the
     * real number of ticked boxes only if the layout starts with every box unchecked.
     */
    private var count = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = initViews()
        // Both buttons get null listeners here. Their real handlers are attached in onDialogShow,
        // and those replace the default auto-dismiss, so each handler calls dismiss itself.
        val alertDialog = AlertDialog.Builder(context!!, R.style.CustomDialogTheme)
            .setView(view)
            .setTitle(R.string.confirm_dynamic_autotuning_header)
            .setPositiveButton(R.string.yes, null)
            .setNegativeButton (R.string.no, null).create()
        alertDialog?.setCancelable(true)
        // Back press can still cancel the dialog, but a touch outside it cannot.
        alertDialog?.setCanceledOnTouchOutside(false)
        alertDialog?.setOnShowListener {
            onDialogShow(alertDialog)
        }
        return alertDialog!!
    }

    private fun initViews(): View {
        // Inflated with a null parent because AlertDialog attaches the view itself through
        // setView.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_autotuning, null, false)
        checkbox1 = view.findViewById(R.id.checkbox1)
        checkbox2 = view.findViewById(R.id.checkbox2)
        checkbox3 = view.findViewById(R.id.checkbox3)
        checkbox4 = view.findViewById(R.id.checkbox4)
        checkbox5 = view.findViewById(R.id.checkbox5)
        checkbox6 = view.findViewById(R.id.checkbox6)
        checkbox7 = view.findViewById(R.id.checkbox7)
        return view
    }

    // The positive button is only enabled once all seven checkboxes are checked.
    private fun onDialogShow(dialog: AlertDialog) {
         val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
         // Starts disabled to match count being 0. The same colour string is applied again
         // whenever the button becomes disabled.
         dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
         dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#AFB1B2"))
         // Dismisses first, then starts dynamicAutoTuning on the fragment that opened this dialog.
         positiveButton.setOnClickListener {
             dialog.dismiss()
             fragment.dynamicAutoTuning()
         }
         val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
         negativeButton.setOnClickListener {
             dialog.dismiss()
         }
         // Example: with six boxes ticked, count is 6 and the button stays disabled. Ticking the
         // seventh makes count 7, which enables the button and switches its colour. Unticking any
         // box drops count to 6 and disables it again.
         checkbox1.setOnCheckedChangeListener { _, isChecked ->
             if (isChecked) count ++
             else count --
             dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = count == 7
             // Picks the colour from the enabled state assigned just above, so the colour and the
             // enabled state stay in step.
             if(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#0087DC"))
             else dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#AFB1B2"))
         }
         // Same logic as checkbox1. All seven listeners share count, so the order in which boxes
         // are ticked does not matter.
         checkbox2.setOnCheckedChangeListener { _, isChecked ->
             if (isChecked) count ++
             else count --
             dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = count == 7
             if(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
                 dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#0087DC"))
             else dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#AFB1B2"))
         }
         checkbox3.setOnCheckedChangeListener { _, isChecked ->
             if (isChecked) count ++
             else count --
             dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = count == 7
             if(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
                 dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#0087DC"))
             else dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#AFB1B2"))
         }
         checkbox4.setOnCheckedChangeListener { _, isChecked ->
             if (isChecked) count ++
             else count --
             dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = count == 7
             if(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
                 dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#0087DC"))
             else dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#AFB1B2"))
         }
         checkbox5.setOnCheckedChangeListener { _, isChecked ->
             if (isChecked) count ++
             else count --
             dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = count == 7
             if(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
                 dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#0087DC"))
             else dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#AFB1B2"))
         }
         checkbox6.setOnCheckedChangeListener { _, isChecked ->
             if (isChecked) count ++
             else count --
             dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = count == 7
             if(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
                 dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#0087DC"))
             else dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#AFB1B2"))
         }
         // Last of seven identical listeners. An eighth box would need its own listener and a new
         // threshold in every listener.
         checkbox7.setOnCheckedChangeListener { _, isChecked ->
             if (isChecked) count ++
             else count --
             dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = count == 7
             if(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
                 dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#0087DC"))
             else dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#AFB1B2"))
         }
     }
}
