/*
 * Holds one event's id, address, name, length and unit as strings.
 */
package com.renbevik.tddrivetool.models

data class EventRequestData(
    var id: String,
    var address: String,
    var parameterName: String,
    var length: String,
    var unit: String
)
