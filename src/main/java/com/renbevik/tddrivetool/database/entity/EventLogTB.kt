/*
 * Holds one event log entry as a serializable Room row, all text fields.
 */
package com.renbevik.tddrivetool.database.entity

import androidx.room.Entity
import java.io.Serializable

/**
 * Two entries are the same row only when itemID, address and name match.
 */
@Entity(primaryKeys = ["itemID", "address", "name"])
class EventLogTB(
    var itemID: String,
    var name: String,
    var range: String,
    var address: String,
    var assoParam: String,
    var scale: String,
    var unit: String,
) : Serializable
