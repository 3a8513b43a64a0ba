/*
 * Holds one data-logger setup in mutable fields: channel lists, scale, offset, gain, sampling, two
 * trigger conditions and power-on values, mostly as strings.
 */
package model

/**
 * The generated copy() is shallow, so the ArrayLists stay shared between copies.
 */
data class DataLogger(
    var channelAddress: ArrayList<String>,
    var channelDesc: ArrayList<String>,
    var dataType: ArrayList<Char>,
    var scale: String,
    var offset: String,
    var gain: String,
    var controllerData: ArrayList<String>,
    var samplingTime: String,
    var description1: String,
    var description2: String,
    var operator1: String,
    var operator2: String,
    var value1: String,
    var value2: String,
    var satisfied: ArrayList<String>,
    var triggerOperator: String,
    var timeLog: String,
    var powerOnDay: String,
    var powerOnMin: String
)
