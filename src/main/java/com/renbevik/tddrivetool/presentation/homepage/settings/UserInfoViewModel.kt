/*
 * Caches the user details for the settings screen, loaded from the shared repository at creation;
 * each assignment to user writes through to the repository, while reads return the cache.
 */
package com.renbevik.tddrivetool.presentation.homepage.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.renbevik.tddrivetool.models.UserInfo
import com.renbevik.tddrivetool.presentation.homepage.getSharedRepository

class UserInfoViewModel(application: Application) : AndroidViewModel(application) {

    private var _user: UserInfo = getSharedRepository().getUserDetails()

    var user : UserInfo
        get() = _user
        set(value) {
            _user = value
            getSharedRepository().setUserDetails(_user)
        }
}
