/*
 * Defines the app's fixed ARGB colors as top-level values; Theme.kt maps them into one Material
 * dark color scheme, so changing a constant here recolors every role that references it.
 */
package com.valvalin.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * ValvaLin Color Palette - Nordic Neural / Cyber-Minimalist
 */

// --- Background Hierarchy (Deep Space Nordic) ---
val Nordic950 = Color(0xFF060A12) // Absolute Void (Tactical Black, slightly blue tinted)
/**
 * Also used as surfaceContainerLow, so low containers match plain surfaces.
 */
val Nordic900 = Color(0xFF0B1120) // Surface
val Nordic850 = Color(0xFF0F172A) // Surface container
val Nordic800 = Color(0xFF15203B) // Surface container (high)
/**
 * Fills three roles: surfaceVariant, outlineVariant and surfaceContainerHighest.
 */
val Nordic700 = Color(0xFF1E293B) // Surface variant
val Nordic600 = Color(0xFF334155) // Nordic Border

// --- Accents (The Runes) ---
val RuneCyan = Color(0xFF38BDF8)      // Primary (Interaction)
val RuneGlow = Color(0xFF0284C7)      // Primary Glow
val RuneGold = Color(0xFFFBBF24)      // Secondary
val RuneEmerald = Color(0xFF10B981)   // Tertiary
val RuneCrimson = Color(0xFFF43F5E)   // Error

// --- Text ---
val Slate100 = Color(0xFFF1F5F9)      // Primary Text
val Slate300 = Color(0xFFCBD5E1)      // Secondary Text
val Slate400 = Color(0xFF94A3B8)      // Muted Text
