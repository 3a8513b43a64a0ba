/*
 * Holds one channel's mutable trend settings; channelstate defaults to false when the constructor
 * is not given it.
 */
package com.renbevik.tddrivetool.models

data class TrendSettingsModel(
    var channelNumber: Int,
    var parameterName: String,
    var dataType: String,
    var color: Int,
    var scale: Double,
    var offset: Double,
    var gain: Double,
    var channelstate: Boolean = false
)
