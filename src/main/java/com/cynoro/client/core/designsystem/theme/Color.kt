/*
 * Builds the light and dark Material colour schemes, from the Washi and Sumi palettes, plus a
 * matching set of app colours for each theme, and picks one of each from an isDark flag. The app
 * colours reach composables through a static composition local that falls back to the light set.
 * The accents helper pairs each named accent with one shared content colour. Callers should pass
 * the same flag to both selectors and provide LocalCynoroColors, or the MaterialTheme extension
 * returns light colours.
 */
package com.cynoro.client.core.designsystem.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Tertiary repeats the secondary roles, so tertiary components look like secondary ones.
 * surfaceTint equals surface, so Material's tonal elevation overlay blends paper onto paper and
 * raised surfaces keep the same colour. inversePrimary borrows the dark palette's primary, which
 * gives contrast on the ink inverseSurface.
 */
private val LightScheme = lightColorScheme(
    primary = Washi.petrol,
    onPrimary = Color.White,
    primaryContainer = Washi.petrolContainer,
    onPrimaryContainer = Washi.onPetrolContainer,

    secondary = Washi.secondary,
    onSecondary = Color.White,
    secondaryContainer = Washi.secondaryContainer,
    onSecondaryContainer = Washi.ink,

    tertiary = Washi.secondary,
    onTertiary = Color.White,
    tertiaryContainer = Washi.secondaryContainer,
    onTertiaryContainer = Washi.ink,

    background = Washi.paper,
    onBackground = Washi.ink,

    surface = Washi.paper,
    onSurface = Washi.ink,

    surfaceVariant = Washi.paperHigh,
    onSurfaceVariant = Washi.inkMuted,

    surfaceTint = Washi.paper,
    inverseSurface = Washi.ink,
    inverseOnSurface = Washi.paper,
    inversePrimary = Sumi.petrol,

    error = Washi.error,
    onError = Color.White,
    errorContainer = Washi.errorContainer,
    onErrorContainer = Washi.onErrorContainer,

    outline = Washi.hairline,
    outlineVariant = Washi.hairlineSoft,
    scrim = Color.Black,

    surfaceBright = Washi.paperLowest,
    surfaceDim = Washi.paperHigh,
    surfaceContainerLowest = Washi.paperLowest,
    surfaceContainer = Washi.paperRaised,
    surfaceContainerHigh = Washi.paperHigh,
    surfaceContainerHighest = Washi.paperHighest,
    surfaceContainerLow = Washi.paperLow,
)

/**
 * This mirrors the light scheme role for role, with ink and paper swapped. inversePrimary takes
 * the light palette's primary. surfaceBright maps to the highest container tone and surfaceDim to
 * the lowest, so the dim-to-bright range spans the whole container ladder.
 */
private val DarkScheme = darkColorScheme(
    primary = Sumi.petrol,
    onPrimary = Sumi.onPetrol,
    primaryContainer = Sumi.petrolContainer,
    onPrimaryContainer = Sumi.onPetrolContainer,

    secondary = Sumi.secondary,
    onSecondary = Sumi.ink,
    secondaryContainer = Sumi.secondaryContainer,
    onSecondaryContainer = Sumi.paper,

    tertiary = Sumi.secondary,
    onTertiary = Sumi.ink,
    tertiaryContainer = Sumi.secondaryContainer,
    onTertiaryContainer = Sumi.paper,

    background = Sumi.ink,
    onBackground = Sumi.paper,

    surface = Sumi.ink,
    onSurface = Sumi.paper,

    surfaceVariant = Sumi.inkHigh,
    onSurfaceVariant = Sumi.paperMuted,

    surfaceTint = Sumi.ink,
    inverseSurface = Sumi.paper,
    inverseOnSurface = Sumi.ink,
    inversePrimary = Washi.petrol,

    error = Sumi.error,
    onError = Sumi.onError,
    errorContainer = Sumi.errorContainer,
    onErrorContainer = Sumi.onErrorContainer,

    outline = Sumi.hairline,
    outlineVariant = Sumi.hairlineSoft,
    scrim = Color.Black,

    surfaceBright = Sumi.inkHighest,
    surfaceDim = Sumi.inkLowest,
    surfaceContainerLowest = Sumi.inkLowest,
    surfaceContainer = Sumi.inkRaised,
    surfaceContainerHigh = Sumi.inkHigh,
    surfaceContainerHighest = Sumi.inkHighest,
    surfaceContainerLow = Sumi.inkLow,
)

/**
 * The accent palette for labels in the dark theme, drawn on [Sumi.ink].
 */
internal val ListColours = accents(
    Sumi.ink,
    "indigo" to Color(0xFF8E9CD0),
    "moss" to Color(0xFF9CBB7E),
    "ochre" to Color(0xFFD9A956),
    "rose" to Color(0xFFD98BA0),
    "slate" to Color(0xFF8FA8C2),
    "plum" to Color(0xFFB895BF),
    "sand" to Color(0xFFC2B08A),
    "sea" to Color(0xFF7FC0C3),
    "terracotta" to Color(0xFFE0977A),
    "denim" to Color(0xFF86B0DC),
    "lilac" to Color(0xFFB3A5DE),
    "graphite" to Color(0xFFB0B5BB),
)

/**
 * The four leading colours are passed by position, so their order must match the CynoroColors
 * constructor. The second and third repeat the ochre and slate accent values below. Every light
 * accent is drawn on white. Both accent rows list the same twelve ids in the same order, so an id
 * or index picks the matching hue in either theme.
 */
private val LightColors = CynoroColors(
    Washi.signalRed,
    Color(0xFF85601E),
    Color(0xFF506984),
    Color(0xFF7D5F0E),
    accents(
        Color.White,
        "indigo" to Color(0xFF3F4C7A),
        "moss" to Color(0xFF4F6B3A),
        "ochre" to Color(0xFF85601E),
        "rose" to Color(0xFFA3475A),
        "slate" to Color(0xFF506984),
        "plum" to Color(0xFF6E4A74),
        "sand" to Color(0xFF7A6A4F),
        "sea" to Color(0xFF2F6F73),
        "terracotta" to Color(0xFFA8573A),
        "denim" to Color(0xFF2F5F8F),
        "lilac" to Color(0xFF6B5B9A),
        "graphite" to Color(0xFF55595E),
    ),
)

/**
 * The second and third colours again equal the dark ochre and slate accents. The accent row is the
 * ListColours list itself, not a copy, so any edit to ListColours also changes the dark theme.
 */
private val DarkColors = CynoroColors(
    Sumi.signalRed,
    Color(0xFFD9A956),
    Color(0xFF8FA8C2),
    Color(0xFFE3B64A),
    ListColours,
)

/**
 * The app's extra colors; defaults to the light set when nothing is provided.
 */
val LocalCynoroColors: ProvidableCompositionLocal<CynoroColors> = staticCompositionLocalOf { LightColors }

/**
 * Material color scheme for the light or dark theme.
 */
public fun cynoroColorScheme(isDark: Boolean): ColorScheme = if (isDark) DarkScheme else LightScheme

/**
 * Build an accent row from its (name, colour) pairs, all drawn on [onColor].
 */
private fun accents(
    onColor: Color,
    vararg colors: Pair<String, Color>,
): List<AccentColor> = colors.map { (id, color) -> AccentColor(id, color, onColor) }

/**
 * Pass the same isDark as to cynoroColorScheme, so the Material and extra colours come from one
 * theme.
 */
public fun cynoroExtraColors(isDark: Boolean): CynoroColors = if (isDark) DarkColors else LightColors

/** App-specific colors of the current theme; call only from composables. */
val MaterialTheme.cynoroColors: CynoroColors
    /**
     * This getter only reads LocalCynoroColors. Outside any provider it yields the light set, even
     * in dark mode.
     */
    @Composable
    @ReadOnlyComposable
    get() = LocalCynoroColors.current
