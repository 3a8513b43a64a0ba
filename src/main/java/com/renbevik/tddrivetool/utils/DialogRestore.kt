package com.renbevik.tddrivetool.utils

import androidx.fragment.app.DialogFragment

/**
 * Called from a dialog's onCreate: a dialog that the system brought back (a recreated activity)
 * without what it was [opened] with closes instead of showing.
 */
fun DialogFragment.closeUnlessOpened(opened: Boolean) {
    if (!opened) {
        showsDialog = false
        dismiss()
    }
}
