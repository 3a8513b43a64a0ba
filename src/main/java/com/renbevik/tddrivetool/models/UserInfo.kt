/*
 * Holds four mutable contact strings, each with a default, so UserInfo() needs no arguments.
 */
package com.renbevik.tddrivetool.models

data class UserInfo(
    var fullName: String = "",
    var company: String = "",
    var phone: String = "",
    var email: String = ""
)
