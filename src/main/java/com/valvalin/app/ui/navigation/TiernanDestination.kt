/*
 * Defines the app's top-level destinations. Each one carries the title, subtitle and icon that the
 * UI shows for it, and ScreenLogic and the web clients build on these names.
 */
package com.valvalin.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * values() and ordinal follow declaration order, so reordering these entries changes any iteration
 * or index over destinations.
 */
enum class TiernanDestination(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
) {
    Home(
        title = "Home",
        subtitle = "Command center",
        icon = Icons.Filled.Home,
    ),
    Chat(
        title = "Chat with Tiernan",
        subtitle = "Talk to Tiernan 4.0",
        icon = Icons.AutoMirrored.Filled.Chat,
    ),
    /**
     * This title repeats the SITE_HOST text as a separate literal, so the two need to change
     * together.
     */
    Website(
        title = "portal.example",
        subtitle = "Our live website",
        icon = Icons.Filled.Language,
    ),
    Device(
        title = "Device Status",
        subtitle = "Battery & memory telemetry",
        icon = Icons.Filled.PhoneAndroid,
    ),
    Account(
        title = "Account",
        subtitle = "Profile & sign out",
        icon = Icons.Filled.AccountCircle,
    ),
}
