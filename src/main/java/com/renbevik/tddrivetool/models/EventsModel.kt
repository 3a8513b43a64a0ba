package com.renbevik.tddrivetool.models

/**
 * Voltage, temperature and speed readings are Strings; parse them before arithmetic or numeric
 * sorting.
 */
data class EventsModel(var Id: String, var Code: String, var DescrName: String, var ContentName: String, var DetailName: String
,var Solution: String,var EventState: String, var Time: String, var Frequency: String, var OutputFrequency: String
,var MotorVoltage: String, var DCVoltage: String, var MotorCurrent: String, var IGBTTemperature: String, var CapacitorTemperature: String, var MotorSpeed: String)
