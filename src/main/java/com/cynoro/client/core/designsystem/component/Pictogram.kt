package com.cynoro.client.core.designsystem.component

import androidx.compose.ui.graphics.vector.ImageVector

/** One pictogram: a stable key, the Material icon to render, and an emoji fallback. */
data class Pictogram(val key: String, val vector: ImageVector, val fallbackEmoji: String)
