package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.cynoro.client.core.designsystem.theme.LocalIsDarkTheme

/**
 * Each array holds x,y pairs as fractions of the canvas width and height. Facet order must match
 * both palettes, because colours are picked by index.
 */
private val FACETS: List<FloatArray> = listOf(
    // Left outer facet (A)
    floatArrayOf(0.5000f, 0.0000f, 0.0000f, 0.8958f, 0.0584f, 1.0000f, 0.1039f, 1.0000f, 0.5000f, 0.2907f),
    // Centre quad
    floatArrayOf(0.5000f, 0.2907f, 0.1039f, 1.0000f, 0.2663f, 1.0000f, 0.5000f, 0.5817f),
    // Small left (D₁)
    floatArrayOf(0.0000f, 0.8958f, 0.0584f, 1.0000f, 0.1166f, 0.8958f),
    // Right inner quad
    floatArrayOf(0.5000f, 0.2907f, 0.8961f, 1.0000f, 0.7337f, 1.0000f, 0.5000f, 0.5817f),
    // Right outer facet (B)
    floatArrayOf(0.5000f, 0.0000f, 1.0000f, 0.8958f, 0.9416f, 1.0000f, 0.8961f, 1.0000f, 0.5000f, 0.2907f),
    // E — thin slit on right
    floatArrayOf(1.0000f, 0.8958f, 0.9416f, 1.0000f, 0.8834f, 0.8958f),
)

/**
 * This list needs at least as many entries as FACETS, or colours[index] throws.
 */
private val LIGHT_FACETS: List<Color> = listOf(
    Color(0xFF0A5967), // left outer facet
    Color(0xFF053F4B), // centre quad
    Color(0xFF6FA6B1), // small left
    Color(0xFF2A93A5), // right inner quad
    Color(0xFF0B7285), // B
    Color(0xFFA5D0D7), // E
)

private val DARK_FACETS: List<Color> = listOf(
    Color(0xFF4A97A8),
    Color(0xFF2F7686),
    Color(0xFF9CC9D3),
    Color(0xFF8FCBD7),
    Color(0xFF6FB5C4),
    Color(0xFFD4E8EC),
)

/**
 * The Cynoro diamond.
 *
 * Six-facet mark, each facet filled in its own colour from the light or dark palette.
 * Nothing rotates, spins, or pulses.
 */
@Composable
fun CynoroMark(modifier: Modifier = Modifier) {
    val colours = if (LocalIsDarkTheme.current) DARK_FACETS else LIGHT_FACETS
    Canvas(
        modifier = modifier
            .aspectRatio(ASPECT_RATIO)
            // Non-interactive, but named so screen readers announce the mark itself.
            .semantics { contentDescription = "Cynoro" },
    ) {
        // Facets are drawn in list order, so where shapes overlap, a later facet paints over an
        // earlier one.
        FACETS.forEachIndexed { index, coords ->
            val path = Path()
            var pt = 0
            // For a 10-value array, pt runs 0, 2, 4, 6 and 8, giving five points. A trailing odd
            // value would be ignored.
            while (pt <= coords.size - 2) {
                val x = coords[pt] * size.width
                val y = coords[pt + 1] * size.height
                if (pt == 0) path.moveTo(x, y) else path.lineTo(x, y)
                pt += 2
            }
            // This joins the last point back to the first, so facets don't need to repeat their
            // start point.
            path.close()
            drawPath(path, colours[index])
        }
    }
}

/**
 * Width divided by height. For example, a mark 100 high is 103.4 wide, and the fractional
 * coordinates stretch to fit it.
 */
private const val ASPECT_RATIO = 1.034f
