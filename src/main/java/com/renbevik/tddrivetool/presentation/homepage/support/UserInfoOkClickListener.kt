/*
 * OK in the user info dialog clears its visibility flag and navigates from the support screen to
 * user info settings; the dialog closes after the click.
 */
package com.renbevik.tddrivetool.presentation.homepage.support

import android.content.DialogInterface
import androidx.navigation.fragment.findNavController
import com.renbevik.tddrivetool.R

class UserInfoOkClickListener(private val observer: ConnectStateObserver) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        observer.fragment.userInfoDialogVisible = false
        observer.fragment.findNavController().navigate(R.id.from_support_to_user_info)
    }
}
