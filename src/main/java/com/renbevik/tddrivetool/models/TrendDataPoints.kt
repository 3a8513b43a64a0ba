/*
 * Pairs one timestamp with one channel reading, both held as mutable doubles.
 */
package com.renbevik.tddrivetool.models

data class TrendDataPoints(
    var timeStamp: Double,
    var channelData: Double
)
