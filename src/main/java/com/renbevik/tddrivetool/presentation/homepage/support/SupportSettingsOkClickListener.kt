/*
 * OK in the no-support-mail dialog navigates from the support screen to support settings, where
 * addresses can be registered; the dialog closes on its own after the click.
 */
package com.renbevik.tddrivetool.presentation.homepage.support

import android.content.DialogInterface
import androidx.navigation.fragment.findNavController
import com.renbevik.tddrivetool.R

class SupportSettingsOkClickListener(private val listener: SupportStartViewClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        listener.fragment.findNavController().navigate(R.id.from_support_to_supportSettings)
    }
}
