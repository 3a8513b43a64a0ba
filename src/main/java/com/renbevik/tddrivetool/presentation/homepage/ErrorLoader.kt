/*
 * Appends every error row from the database repository to the shared HomePageActivity.errorList.
 */
package com.renbevik.tddrivetool.presentation.homepage

class ErrorLoader {
    suspend fun load() {
        val errorList = databaseRepos.getErrorsFromDB()
        for (error in errorList) {
            HomePageActivity.errorList.add(error)
        }
    }
}
