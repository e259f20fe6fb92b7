/*
 * Holds fixed colors as internal constants for a light set: graded paper surfaces, ink and muted
 * ink for text, hairlines, a petrol accent with container, signal red, an error group and a
 * secondary pair.
 */
package com.cynoro.client.core.designsystem.theme

import androidx.compose.ui.graphics.Color

internal object Washi {
    val paper = Color(0xFFF4EFE6)
    val paperRaised = Color(0xFFFAF7F1)
    val paperLow = Color(0xFFF8F4EC)
    val paperLowest = Color(0xFFFDFBF7)
    val paperHigh = Color(0xFFEDE6DA)
    val paperHighest = Color(0xFFE6DED0)

    val ink = Color(0xFF2B2926)
    val inkMuted = Color(0xFF6C675F)
    val hairline = Color(0xFFD9D1C3)
    val hairlineSoft = Color(0xFFE3DCCF)

    val petrol = Color(0xFF0A6577)
    val petrolContainer = Color(0xFFD4E8EC)
    val onPetrolContainer = Color(0xFF053F4B)

    val signalRed = Color(0xFFBA3B2C)

    val error = Color(0xFFA8322A)
    val errorContainer = Color(0xFFF6D9D5)
    val onErrorContainer = Color(0xFF5A1610)

    val secondary = Color(0xFF5E574E)
    /**
     * Aliases paperHighest; keep it declared below that value because object properties initialize
     * in order.
     */
    val secondaryContainer = paperHighest
}
