/*
 * Room row naming a device, keyed by its MAC identifier.
 */
package com.renbevik.tddrivetool.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class DeviceTB(
    @PrimaryKey
    val macId: String,
    val deviceName: String,
)
