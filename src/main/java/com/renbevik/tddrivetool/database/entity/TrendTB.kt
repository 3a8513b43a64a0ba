/*
 * Holds one trend item as a serializable Room row.
 */
package com.renbevik.tddrivetool.database.entity

import androidx.room.Entity
import java.io.Serializable

/**
 * The key spans itemID, address and name, so each trio is stored once.
 */
@Entity(primaryKeys = ["itemID", "address", "name"])
class TrendTB(
    var itemID: String,
    var name: String,
    var address: String,
    var scale: Byte,
    var unit: String
) : Serializable
