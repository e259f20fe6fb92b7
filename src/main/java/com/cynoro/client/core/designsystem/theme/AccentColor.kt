package com.cynoro.client.core.designsystem.theme

import androidx.compose.ui.graphics.Color

/** A named accent colour with the colour to draw on top of it. */
class AccentColor(val key: String, val color: Color, val onColor: Color)
