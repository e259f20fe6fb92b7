package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** The most lines a [FittingTitle] may wrap onto once shrinking alone can no longer fit it. */
const val FITTING_TITLE_MAX_LINES = 2

/** Font sizes are walked down one sp at a time on the way to the largest size that fits. */
private const val FONT_SIZE_STEP = 1f

/**
 * A title that prefers to stay on one line and be as large as possible at or below [style]'s
 * size.
 *
 * A long name is shrunk rather than wrapped so the label fits the available width; only once
 * reaching [minFontSize] does the title give up and wrap, to at most [FITTING_TITLE_MAX_LINES]
 * lines before finally ellipsising.
 */
@Composable
fun FittingTitle(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    minFontSize: TextUnit = 14.sp,
) {
    val textMeasurer = rememberTextMeasurer()
    BoxWithConstraints(modifier = modifier) {
        val maxWidthPx = constraints.maxWidth
        // Keyed on the actual available width so the measured fit matches the drawn layout.
        val fittedSize =
            remember(text, style, minFontSize, maxWidthPx) {
                // This runs during composition and re-measures only when one of the keys changes.
                fittingFontSize(
                    maxFontSize = style.fontSize,
                    minFontSize = minFontSize,
                ) { fontSize ->
                    val measured =
                        textMeasurer.measure(
                            text = text,
                            style = style.copy(fontSize = fontSize),
                            softWrap = false,
                            maxLines = 1,
                            constraints = Constraints(maxWidth = maxWidthPx),
                        )
                    // With wrapping off and one line allowed, overflow means the text is wider
                    // than the available width.
                    !measured.hasVisualOverflow
                }
            }
        // Null means no size fit, so the text is drawn at the minimum size and allowed to wrap.
        Text(
            text = text,
            style = style.copy(fontSize = fittedSize ?: minFontSize),
            overflow = TextOverflow.Ellipsis,
            maxLines = if (fittedSize == null) FITTING_TITLE_MAX_LINES else 1,
        )
    }
}

/**
 * The largest font size, walking down from [maxFontSize] in [FONT_SIZE_STEP] steps and never
 * below [minFontSize], for which [fitsOnOneLine] holds -- or null if none does, meaning the text
 * overflows even at [minFontSize] and should wrap instead. [maxFontSize] itself is checked
 * too, so a label that already fits is never shrunk.
 */
fun fittingFontSize(
    maxFontSize: TextUnit,
    minFontSize: TextUnit,
    fitsOnOneLine: (TextUnit) -> Boolean,
): TextUnit? {
    // Sizes not in sp, such as an unspecified size, skip the walk and try only minFontSize. From
    // 20.sp down to 14.sp, up to seven sizes are tried.
    val start = if (maxFontSize.isSp) maxFontSize.value else minFontSize.value
    // The sequence is lazy, so measuring stops at the first size that fits. A minimum above the
    // start gives an empty walk and null.
    return generateSequence(start) { it - FONT_SIZE_STEP }
        .takeWhile { it >= minFontSize.value }
        .map { it.sp }
        .firstOrNull(fitsOnOneLine)
}
