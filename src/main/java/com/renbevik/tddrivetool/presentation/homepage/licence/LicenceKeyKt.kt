@file:JvmName("LicenceKeyKt")

package com.renbevik.tddrivetool.presentation.homepage.licence

import android.app.AlarmManager
import android.app.PendingIntent
import androidx.lifecycle.MutableLiveData
import java.util.Date

internal lateinit var alarmMgr: AlarmManager
internal lateinit var alarmIntent: PendingIntent

/**
 * Starts false, so observers read false before any date check has run.
 */
var isCheckedDate = MutableLiveData<Boolean>().apply { value = false }
/**
 * licence expiry date, set by LicenceActivity
 */
var expiryDate : Date = Date()

/**
 * current date taken from the system
 */
var actualDate: Date = Date()

var isLicenseExpired = false
