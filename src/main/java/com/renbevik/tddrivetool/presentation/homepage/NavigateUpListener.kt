/*
 * Adapts a plain Boolean function into the app bar's navigate-up callback, returning its result
 * unchanged.
 */
package com.renbevik.tddrivetool.presentation.homepage

import androidx.navigation.ui.AppBarConfiguration

class NavigateUpListener(private val function: () -> Boolean) :
    AppBarConfiguration.OnNavigateUpListener {
    override fun onNavigateUp(): Boolean = function.invoke()
}
