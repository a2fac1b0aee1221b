/*
 * Pairs a TiernanDestination with a display tint color.
 */
package com.valvalin.app.ui.screens

import androidx.compose.ui.graphics.Color
import com.valvalin.app.ui.navigation.TiernanDestination

internal data class QuickAction(val destination: TiernanDestination, val tint: Color)
