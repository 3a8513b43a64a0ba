/*
 * Holds one mutable sample: a time stamp with four channel values.
 */
package com.renbevik.tddrivetool.models

data class WaveformData(
    var timeStamp: Double,
    var channel1: Double,
    var channel2: Double,
    var channel3: Double,
    var channel4: Double
)
