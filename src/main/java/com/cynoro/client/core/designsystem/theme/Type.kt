/*
 * Builds the Material 3 Typography from Material defaults, putting the large styles on a serif
 * family loaded from compose resources. The composable cynoroTypography assembles the family and
 * caches the result. The plain typographyWith does the style copying, so only the font lookup
 * needs a composition.
 */
package com.cynoro.client.core.designsystem.theme

import vallavio.core.designsystem.generated.resources.Res
import vallavio.core.designsystem.generated.resources.shippori_mincho_medium
import vallavio.core.designsystem.generated.resources.shippori_mincho_regular
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.Font

/** Shippori Mincho Regular for normal weight; Medium also stands in for SemiBold and Bold. */
@Composable
fun cynoroTypography(): Typography {
    // Font from compose resources is composable, which is why the family is built here rather than
    // in typographyWith.
    val serif = FontFamily(
        Font(Res.font.shippori_mincho_regular, FontWeight.Normal),
        Font(Res.font.shippori_mincho_medium, FontWeight.Medium),
        Font(Res.font.shippori_mincho_medium, FontWeight.SemiBold),
        Font(Res.font.shippori_mincho_medium, FontWeight.Bold),
    )
    // Rebuilds the Typography only when serif compares unequal to the previous composition's
    // family.
    return remember(serif) { typographyWith(serif) }
}

private fun typographyWith(serif: FontFamily): Typography {
    val base = Typography()

    // Display, headline and titleLarge take the serif; the other styles keep the default family.
    fun TextStyle.heading(weight: FontWeight) = copy(
        fontWeight = weight,
        fontFamily = serif,
    )

    // Styles not named here, such as the body styles and labelMedium, keep Material's defaults.
    // titleMedium, titleSmall and labelLarge change only their weight and keep the default family.
    return base.copy(
        displayLarge = base.displayLarge.heading(FontWeight.Normal),
        displayMedium = base.displayMedium.heading(FontWeight.Normal),
        displaySmall = base.displaySmall.heading(FontWeight.Normal),
        headlineLarge = base.headlineLarge.heading(FontWeight.Normal),
        headlineMedium = base.headlineMedium.heading(FontWeight.Normal),
        headlineSmall = base.headlineSmall.heading(FontWeight.Medium),
        titleLarge = base.titleLarge.heading(FontWeight.Medium),
        titleMedium = base.titleMedium.copy(fontWeight = FontWeight.Medium),
        titleSmall = base.titleSmall.copy(fontWeight = FontWeight.Medium),
        labelLarge = base.labelLarge.copy(fontWeight = FontWeight.Medium),
    )
}
