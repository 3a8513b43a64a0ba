/*
 * Holds one parameter's mutable settings; only paramAddress may be null, and paramConMeter
 * defaults to false.
 */
package com.renbevik.tddrivetool.models

data class Parameter(
    var paramId: Int,
    var paramName: String,
    var paramAddress: String?,
    var paramDecimal: Byte,
    var paramUnit: String,
    var setValue: String,
    var paramConMeter: Boolean = false
)
