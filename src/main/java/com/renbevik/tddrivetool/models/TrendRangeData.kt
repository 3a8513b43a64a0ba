/*
 * Holds mutable minimum and maximum bounds, as doubles, for the x axis and for each of four
 * numbered channels.
 */
package com.renbevik.tddrivetool.models

data class TrendRangeData(
    var xAxisMinRange: Double,
    var xAxisMaxRange: Double,
    var channel1MinRange: Double,
    var channel1MaxRange: Double,
    var channel2MinRange: Double,
    var channel2MaxRange: Double,
    var channel3MinRange: Double,
    var channel3MaxRange: Double,
    var channel4MinRange: Double,
    var channel4MaxRange: Double
)
