/*
 * Holds one event record as sixteen mutable string fields.
 */
package com.renbevik.tddrivetool.models

/**
 * Readings such as voltages, temperatures and speed stay as text, so callers must parse them for
 * numeric use.
 */
data class EventsModel(var id: String, var code: String, var descrName: String, var contentName: String, var detailName: String
,var solution: String,var eventState: String, var time: String, var frequency: String, var outputFrequency: String
,var motorVoltage: String, var DCVoltage: String, var motorCurrent: String, var IGBTTemperature: String, var capacitorTemperature: String, var motorSpeed: String)
