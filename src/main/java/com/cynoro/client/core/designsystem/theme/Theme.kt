package com.cynoro.client.core.designsystem.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Reads false outside CynoroTheme. Being static, a change recomposes the whole provided subtree.
 */
val LocalIsDarkTheme = staticCompositionLocalOf { false }

/**
 * The Cynoro theme. Follows the system's dark setting by default.
 */
@Composable
fun CynoroTheme(
    isDarkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Keyed on isDarkTheme, so both palettes are rebuilt only when the dark setting flips.
    val colorScheme = remember(isDarkTheme) { cynoroColorScheme(isDarkTheme) }
    val extras = remember(isDarkTheme) { cynoroExtraColors(isDarkTheme) }

    CompositionLocalProvider(
        LocalCynoroColors provides extras,
        LocalIsDarkTheme provides isDarkTheme,
    ) {
        // Typography is remembered inside cynoroTypography, so this call does not rebuild it every
        // composition.
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = CynoroShapes,
            typography = cynoroTypography(),
            content = content,
        )
    }
}
