/*
 * Draws every ListColour entry as a round, tappable swatch in a wrapping row, with 12dp gaps in
 * both directions. Tapping a swatch passes its colour to onSelect, and the swatch equal to
 * selected is highlighted. Each swatch is an outer circle that carries the border, the click
 * handling and the semantics. Inside it sits a smaller circle filled with the theme's accent
 * colour, plus a check icon when selected. The picker keeps no state, so the caller must pass the
 * chosen colour back as selected for the highlight to move.
 */
package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.cynoro.client.core.designsystem.theme.cynoroColors
import com.cynoro.client.core.model.ListColour

private val SWATCH_SIZE = 40.dp
/**
 * SWATCH_INSET is subtracted from SWATCH_SIZE, so the inner fill is 40 - 8 = 32dp, which leaves a
 * 4dp ring on each side where the border shows.
 */
private val SWATCH_INSET = 8.dp

@Composable
fun ColourPicker(
    selected: ListColour?,
    onSelect: (ListColour) -> Unit,
    modifier: Modifier = Modifier,
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ListColour.entries.forEach { colour ->
            val accent = MaterialTheme.cynoroColors.listColour(colour.key)
            // A null selected matches no entry, so no swatch is highlighted.
            val isSelected = colour == selected
            Box(
                modifier = Modifier
                    .size(SWATCH_SIZE)
                    .clip(CircleShape)
                    .then(
                        if (isSelected) {
                            // A selected swatch gets a thicker 2dp onSurface border, while the
                            // others get a 1dp outline border.
                            Modifier.border(
                                border = BorderStroke(2.dp, MaterialTheme.colorScheme.onSurface),
                                shape = CircleShape,
                            )
                        } else {
                            Modifier.border(
                                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                                shape = CircleShape,
                            )
                        },
                    )
                    .clickable(onClick = { onSelect(colour) })
                    .semantics {
                        // With the radio-button role and selected state, accessibility services
                        // announce each swatch as a radio option with its selection.
                        role = Role.RadioButton
                        this.selected = isSelected
                        contentDescription = "Colour: ${colour.key}"
                    },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(SWATCH_SIZE - SWATCH_INSET)
                        .clip(CircleShape)
                        .background(accent.color),
                )
                if (isSelected) {
                    // The check is tinted with the accent's onColor to contrast with the fill. It
                    // has no description because the parent's semantics already report the
                    // selection.
                    Icon(
                        imageVector = Icons.Outlined.Check,
                        contentDescription = null,
                        tint = accent.onColor,
                    )
                }
            }
        }
    }
}
