/*
 * Names a group of parameters kept in a mutable list.
 */
package com.renbevik.tddrivetool.models

data class Group(var groupName: String, var groupId: String, var groupdescr: String, val paramList: MutableList<Parameter>)
