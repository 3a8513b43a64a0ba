/*
 * Serializable record of one parameter's number and name with two Double values to compare, an
 * attribute and a decimal byte.
 */
package com.renbevik.tddrivetool.models

import java.io.Serializable

data class CompareParamData(var paramNo: String, var paramName: String,
                            var param1Value: Double, var param2Value: Double,
                            var attribute: Int, var decimal: Byte) : Serializable
