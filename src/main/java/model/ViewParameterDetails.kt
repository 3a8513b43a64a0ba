/*
 * Holds one parameter's number, name, limits, current and default values, unit, flags, decimal
 * point and attribute for display.
 */
package model

import java.io.Serializable

/**
 * Every one of the twelve properties is a var in the constructor, so equals, hashCode and copy
 * cover all of them, including modified.
 */
data class ViewParameterDetails (var paramNo:String,
                                 var paramName: String,
                                 var paramMaxVal: Double,
                                 var paramMinVal: Double,
                                 var paramValue: Double,
                                 var paramDefVal: Double,
                                 var paramUnit: String,
                                 var readOnly: Boolean,
                                 var runSet: Boolean,
                                 var decimalPoint: Byte,
                                 var attribute: Int,
                                 var modified: Boolean): Serializable
