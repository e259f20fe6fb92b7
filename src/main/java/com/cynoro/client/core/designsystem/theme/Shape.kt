package com.cynoro.client.core.designsystem.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * Shape scale: mostly 4 dp corners, 8 dp for large and 12 dp for extra large.
 */
val CynoroShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(4.dp),
    medium = RoundedCornerShape(4.dp),
    large = RoundedCornerShape(8.dp),
    extraLarge = RoundedCornerShape(12.dp),
)

/**
 * The floating add button's corner shape.
 */
val CynoroFabShape: RoundedCornerShape = RoundedCornerShape(8.dp)
