package com.valvalin.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** A single content band on the portal. */
internal data class PortalSection(
    val icon: ImageVector,
    val title: String,
    val body: String,
    val tint: Color,
)
