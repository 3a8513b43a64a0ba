/*
 * Serializable pairing of a group name with its list of CompareParamData entries.
 */
package com.renbevik.tddrivetool.models

import java.io.Serializable
import java.util.ArrayList

data class CompareGroupData(var groupName: String, var comparedParamList:ArrayList<CompareParamData>): Serializable
