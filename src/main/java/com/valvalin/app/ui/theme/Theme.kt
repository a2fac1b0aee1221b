/*
 * Builds one fixed dark Material 3 color scheme from the palette constants and wraps content in
 * MaterialTheme with it and the shared Typography, so the system light or dark setting is never
 * consulted.
 */
package com.valvalin.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed here, such as tertiaryContainer or onError, keep darkColorScheme defaults, so a
 * role only takes a palette color once it is named.
 */
private val TiernanColorScheme = darkColorScheme(
    primary = RuneCyan,
    onPrimary = Nordic950,
    primaryContainer = Color(0xFF083344), // Dark cyan for containers
    onPrimaryContainer = Color(0xFFA5F3FC),
    
    secondary = RuneGold,
    onSecondary = Nordic950,
    secondaryContainer = Color(0xFF451A03), // Dark Amber
    onSecondaryContainer = Color(0xFFFDE68A),

    tertiary = RuneEmerald,
    onTertiary = Nordic950,

    background = Nordic950,
    onBackground = Slate100,

    surface = Nordic900,
    onSurface = Slate100,
    surfaceVariant = Nordic700,
    onSurfaceVariant = Slate400,
    
    error = RuneCrimson,
    errorContainer = Color(0xFF4C0519),
    onErrorContainer = Color(0xFFFECDD3),

    outline = Nordic600,
    outlineVariant = Nordic700,

    surfaceContainer = Nordic850,
    surfaceContainerHigh = Nordic800,
    surfaceContainerHighest = Nordic700,
    surfaceContainerLow = Nordic900,
    surfaceContainerLowest = Nordic950
)

@Composable
fun ValvaLinTheme(
    content: @Composable () -> Unit
) {
    // Current design is Dark Mode only
    val colorScheme = TiernanColorScheme

    // Composables inside content read these values through MaterialTheme.colorScheme.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
