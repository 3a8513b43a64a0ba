/*
 * Appends every trend parameter read from the database repository to the shared
 * HomePageActivity.trendParamsList.
 */
package com.renbevik.tddrivetool.presentation.homepage

class TrendParamLoader {

    suspend fun load() {
        val trendParamList = databaseRepos.getTrendParamFromDB()
        for (trendParam in trendParamList)
            HomePageActivity.trendParamsList.add(trendParam)
    }
}
