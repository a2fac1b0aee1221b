/*
 * Device status: the model, the battery (percent from the sticky ACTION_BATTERY_CHANGED intent,
 * charging, and its level in words and colour) and memory in use. The figures are read when the
 * screen opens and saved once as the user's latest telemetry.
 */
package com.valvalin.app.ui.screens

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.valvalin.app.firebase.FirebaseManager
import com.valvalin.app.models.DeviceTelemetry
import com.valvalin.app.ui.theme.RuneCrimson
import com.valvalin.app.ui.theme.RuneCyan
import com.valvalin.app.ui.theme.RuneEmerald
import com.valvalin.app.ui.theme.RuneGold
import com.valvalin.app.ui.theme.Slate400

/**
 * remember has no key, so telemetry is read once each time the screen enters composition and does
 * not refresh while it stays open.
 */
@Composable
fun DeviceScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val telemetry = remember { readTelemetry(context) }
    // Keyed on the telemetry object, so the save runs once per reading; a failure is only logged
    // and the figures are still shown.
    LaunchedEffect(telemetry) {
        try {
            FirebaseManager.saveDeviceTelemetry(telemetry)
        } catch (e: Exception) {
            Log.w("DeviceScreen", "Telemetry not saved: ${e.localizedMessage}")
        }
    }

    // The when has no else branch, so adding a BatteryLevel value will not compile until it is
    // given a colour here.
    val level = batteryLevelOf(telemetry.batteryPercent)
    val levelColor = when (level) {
        BatteryLevel.Unknown -> Slate400
        BatteryLevel.Critical -> RuneCrimson
        BatteryLevel.Low -> RuneGold
        BatteryLevel.Good -> RuneEmerald
    }
    // Used memory in MB, for example 8000 total minus 3000 available gives 5000.
    val usedMb = telemetry.totalMemoryMb - telemetry.availableMemoryMb

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        StatusCard(Icons.Filled.PhoneAndroid, RuneCyan, "Device", telemetry.deviceModel)
        // A negative percent is readTelemetry's marker for a failed reading and is shown as
        // "Unknown".
        StatusCard(
            icon = Icons.Filled.BatteryFull,
            tint = levelColor,
            title = "Battery",
            value = if (telemetry.batteryPercent < 0) "Unknown" else "${telemetry.batteryPercent}%",
            detail = "${level.name} · ${if (telemetry.isCharging) "Charging" else "Not charging"}",
        )
        StatusCard(
            icon = Icons.Filled.Memory,
            tint = RuneGold,
            title = "Memory",
            value = formatGbUsed(usedMb),
            detail = "${telemetry.availableMemoryMb} MB free of ${telemetry.totalMemoryMb} MB",
            fraction = memoryFraction(telemetry.availableMemoryMb, telemetry.totalMemoryMb),
        )
    }
}

/**
 * Passes an empty onClick to RuneCard, so the card has nothing to do when tapped; the detail line
 * and the progress bar are each drawn only when given.
 */
@Composable
private fun StatusCard(
    icon: ImageVector,
    tint: Color,
    title: String,
    value: String,
    detail: String? = null,
    fraction: Float? = null,
) {
    RuneCard(modifier = Modifier.fillMaxWidth(), color = tint, onClick = {}) {
        IconBadge(icon = icon, tint = tint)
        Text(text = title, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(text = value, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = tint)
        detail?.let { Text(text = it, style = MaterialTheme.typography.bodySmall) }
        fraction?.let {
            // progress is passed as a lambda, which the indicator reads when it draws.
            LinearProgressIndicator(progress = { it }, color = tint, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        }
    }
}

private fun readTelemetry(context: Context): DeviceTelemetry {
    // Registering a null receiver for a sticky broadcast returns the last ACTION_BATTERY_CHANGED
    // intent without leaving anything registered; the result is null if there is none.
    val battery = ContextCompat.registerReceiver(
        context,
        null,
        IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        ContextCompat.RECEIVER_NOT_EXPORTED,
    )
    // With no intent, both level and scale fall back to -1.
    val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
    val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
    val memory = ActivityManager.MemoryInfo()
    (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
    // Example: level 37 on scale 50 gives 37 * 100 / 50 = 74; integer division truncates, so 1 of
    // 3 gives 33; a negative level or a scale of 0 gives -1 and avoids dividing by zero. FULL
    // counts as charging, and a missing status counts as not charging. Memory is converted from
    // bytes to whole MB in Long division, so 3,221,225,472 bytes becomes 3072.
    return DeviceTelemetry(
        deviceModel = Build.MODEL,
        batteryPercent = if (level >= 0 && scale > 0) level * 100 / scale else -1,
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
        availableMemoryMb = memory.availMem / (1024 * 1024),
        totalMemoryMb = memory.totalMem / (1024 * 1024),
    )
}
