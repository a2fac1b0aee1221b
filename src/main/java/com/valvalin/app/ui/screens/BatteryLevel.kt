/*
 * Ordered buckets for a battery percentage, produced by batteryLevelOf.
 */
package com.valvalin.app.ui.screens

internal enum class BatteryLevel { Unknown, Critical, Low, Good }
