/*
 * Navigate-up handler that always reports the up action as unhandled.
 */
package com.renbevik.tddrivetool.presentation.homepage

object NavigateUpDisabled : () -> Boolean {
    override fun invoke(): Boolean = false
}
