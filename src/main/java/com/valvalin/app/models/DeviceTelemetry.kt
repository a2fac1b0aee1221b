/*
 * Snapshot of device state; default battery is -1, memory 0, and timestamp is the moment of
 * construction.
 */
package com.valvalin.app.models

import java.util.Date

data class DeviceTelemetry(
    val deviceModel: String = "",
    val batteryPercent: Int = -1,
    val isCharging: Boolean = false,
    val availableMemoryMb: Long = 0,
    val totalMemoryMb: Long = 0,
    val timestamp: Date = Date()
)
