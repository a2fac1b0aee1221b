/*
 * Pure helpers behind the screens: site-host matching for the WebView, greeting text, battery and
 * memory formatting, and chat titles. None touches Android state.
 */
package com.valvalin.app.ui.screens

import java.util.Locale

/** Our live website's public host. */
internal const val SITE_HOST = "portal.example"

/** The canonical live website URL. */
internal const val SITE_URL = "https://$SITE_HOST"

/** Morning / afternoon / evening salutation for [hour] (0–23). */
internal fun greetingForHour(hour: Int): String =
    when (hour) {
        in 5..11 -> "Good morning"
        in 12..16 -> "Good afternoon"
        else -> "Good evening"
    }

/**
 * Derive a friendly first name from a display name: we salute by the first
 * token; blank or missing names fall back to a generic "there".
 */
internal fun firstNameOf(displayName: String?): String =
    displayName?.trim()?.substringBefore(' ')?.takeIf { it.isNotBlank() } ?: "there"

/**
 * True when [host] is our own site ([SITE_HOST] or a subdomain), compared
 * case-insensitively.
 */
internal fun isSiteHost(host: String?): Boolean {
    if (host == null) return false
    // Locale.US keeps lowercasing independent of the device locale.
    val h = host.lowercase(Locale.US)
    return h == SITE_HOST || h.endsWith(".$SITE_HOST")
}

/** Bucket a raw battery percentage into a [BatteryLevel]. */
internal fun batteryLevelOf(percent: Int): BatteryLevel = when {
    // Checks run top-down: 20 is Critical, 21 through 50 are Low, 51 and up are Good, and any
    // negative value is Unknown.
    percent < 0 -> BatteryLevel.Unknown
    percent <= 20 -> BatteryLevel.Critical
    percent <= 50 -> BatteryLevel.Low
    else -> BatteryLevel.Good
}

/** "3.2 GB used" for the given used memory in megabytes. */
internal fun formatGbUsed(usedMb: Long): String {
    // Float division, e.g. 3277 MB gives 3.2001953, which prints as "3.2 GB used".
    val gb = usedMb / 1024f
    return String.format(Locale.US, "%.1f GB used", gb)
}

/** Fraction of device memory in use, clamped to [0f, 1f]. */
internal fun memoryFraction(availableMb: Long, totalMb: Long): Float {
    if (totalMb <= 0) return 0f
    // e.g. total 4000 and available 1000 give 0.75; available above total would go negative and
    // clamps to 0.
    return ((totalMb - availableMb).toFloat() / totalMb).coerceIn(0f, 1f)
}

/**
 * Title a fresh conversation from its first prompt:
 * collapse whitespace and clip to a single line of at most 40 characters.
 */
internal fun conversationTitleFor(prompt: String): String {
    val trimmed = prompt.trim().replace(Regex("\\s+"), " ")
    // Taking 39 leaves room for the ellipsis, keeping the result at 40 characters; trimEnd drops a
    // trailing space before it.
    return if (trimmed.length <= 40) trimmed else trimmed.take(39).trimEnd() + "…"
}
