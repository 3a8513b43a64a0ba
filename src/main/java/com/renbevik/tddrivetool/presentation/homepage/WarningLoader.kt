/*
 * Appends every warning read from the database repository to the shared
 * HomePageActivity.warningList.
 */
package com.renbevik.tddrivetool.presentation.homepage

class WarningLoader {

    suspend fun load() {
        val warningList = databaseRepos.getWarningFromDB()
        for (warning in warningList)
            HomePageActivity.warningList.add(warning)
    }
}
