/*
 * A shared, mutable top-level list of trend settings models for the datalogger views.
 */
@file:JvmName("DataloggerFragmentKt")

package com.renbevik.tddrivetool.presentation.homepage.datalogger.views

import com.renbevik.tddrivetool.models.TrendSettingsModel

var dataLoggerSettingsList: ArrayList<TrendSettingsModel> = arrayListOf()
