package com.renbevik.tddrivetool.models

/**
 * Every value, Address and Length included, is held as a String.
 */
data class EventRequestData(
    var Id: String,
    var Address: String,
    var ParameterName: String,
    var Length: String,
    var Unit: String
)
