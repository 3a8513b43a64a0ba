/*
 * A Runnable adds every saved sample in TrendFragment.currentChannelData to the four channel
 * series, each at the sample's timestamp. It logs the list size once per sample.
 */
package com.renbevik.tddrivetool.presentation.homepage.trend.views

import android.util.Log

internal object TrendPlotCurrentSavedData : Runnable {
    override fun run() {
        for (channelData in TrendFragment.currentChannelData) {
            Log.d(
                "ContentValues",
                "offline data plotting..." + TrendFragment.currentChannelData.size
            )
            // Each sample adds exactly one point to each of the four series, all at the same
            // timestamp.
            TrendFragment.channel1Data.append(channelData.timeStamp, channelData.channel1)
            TrendFragment.channel2Data.append(channelData.timeStamp, channelData.channel2)
            TrendFragment.channel3Data.append(channelData.timeStamp, channelData.channel3)
            TrendFragment.channel4Data.append(channelData.timeStamp, channelData.channel4)
        }
    }
}
