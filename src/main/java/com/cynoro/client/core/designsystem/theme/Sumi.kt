/*
 * Holds fixed colors as internal constants for a dark set: dark ink surface tones graded lowest to
 * highest, light paper foreground tones, two hairline strengths, a petrol accent with container
 * and on-colors, signal red, an error group and a secondary pair.
 */
package com.cynoro.client.core.designsystem.theme

import androidx.compose.ui.graphics.Color

internal object Sumi {
    val ink = Color(0xFF1E1C1A)
    val inkRaised = Color(0xFF272421)
    val inkLow = Color(0xFF222020)
    val inkLowest = Color(0xFF181614)
    val inkHigh = Color(0xFF302C28)
    val inkHighest = Color(0xFF3A3531)

    val paper = Color(0xFFECE6DC)
    val paperMuted = Color(0xFFA39C91)
    val hairline = Color(0xFF3D3833)
    val hairlineSoft = Color(0xFF332F2B)

    val petrol = Color(0xFF6FB5C4)
    val onPetrol = Color(0xFF0A2A31)
    val petrolContainer = Color(0xFF17434B)
    val onPetrolContainer = Color(0xFFD4E8EC)

    val signalRed = Color(0xFFE17463)

    val error = Color(0xFFF08A7E)
    val onError = Color(0xFF2D0A07)
    val errorContainer = Color(0xFF5A1F1A)
    val onErrorContainer = Color(0xFFF9DEDA)

    val secondary = Color(0xFFB5ADA1)
    /**
     * Aliases inkHighest, so changing that tone moves this one too; keep it below inkHighest,
     * because object properties initialize top to bottom.
     */
    val secondaryContainer = inkHighest
}
