/*
 * Value holder for a device's name, address and strength, all nullable strings.
 */
package com.renbevik.tddrivetool.models

data class BLEDevice(var name:String?, var address:String?, var strength:String?)
