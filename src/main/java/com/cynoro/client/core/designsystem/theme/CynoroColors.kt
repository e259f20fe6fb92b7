package com.cynoro.client.core.designsystem.theme

import androidx.compose.ui.graphics.Color

/** App-specific colours that sit alongside the Material colour scheme. */
class CynoroColors(
    val priorityHigh: Color,
    val priorityMedium: Color,
    val priorityLow: Color,
    val premiumGold: Color,
    val accents: List<AccentColor>,
    val listColours: List<AccentColor> = accents,
) {
    /** Looks up a list colour by key, falling back to the first one. */
    fun listColour(key: String): AccentColor =
        listColours.firstOrNull { it.key == key } ?: listColours.first()
}
