package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cynoro.client.core.model.Assignee

/**
 * At most three avatars are drawn; five assignees give three avatars and a "+2" circle.
 */
private const val MAX_SHOWN: Int = 3

/** Each avatar overlaps a third of its own diameter. */
private const val OVERLAP_DIVISOR: Int = 3

/** Overflow label size relative to the [size] of the circle. */
private const val PLUS_TEXT_SCALE: Float = 0.42f

/**
 * The assignee strip: the first run of overlapping [UserAvatar]s, then a `+N` circle when more are
 * behind it.
 *
 * Renders nothing for an empty list.
 */
@Composable
fun AssigneeBadges(
    assignees: List<Assignee>,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) {
    // Returning before the Row also leaves no semantics node.
    if (assignees.isEmpty()) return

    val shown = assignees.take(MAX_SHOWN)
    // Zero when the list fits, which leaves out the overflow circle.
    val hidden = assignees.size - shown.size
    // Negative spacing so each later avatar tucks behind the one before it.
    val overlap = -(size / OVERLAP_DIVISOR)

    // One description for the whole strip, naming every assignee, hidden ones included.
    val names = assignees.joinToString { it.displayName ?: "a Member" }
    Row(modifier = modifier.semantics { contentDescription = "Assigned to $names" }) {
        // The avatar at index i shifts left by i times the overlap; at 24dp that is 0, -8 and
        // -16dp. Offset leaves measured width unchanged, so the Row still reserves unshifted
        // slots.
        shown.forEachIndexed { index, assignee ->
            UserAvatar(
                userId = assignee.userId.value,
                name = assignee.displayName.orEmpty(),
                avatarVersion = assignee.avatarVersion,
                size = size,
                // A 1dp surface-coloured ring separates otherwise-identical adjacent images.
                modifier = Modifier
                    .offset(x = overlap * index)
                    .border(1.dp, MaterialTheme.colorScheme.surface, CircleShape),
            )
        }
        if (hidden > 0) {
            // Offset by the shown count so the circle takes the next overlapping slot after the
            // last avatar.
            Box(
                modifier = Modifier
                    .offset(x = overlap * shown.size)
                    .size(size)
                    .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
            ) {
                // At the default 24dp the label is about 10sp.
                CentredGlyphs(
                    text = "+$hidden",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = (size.value * PLUS_TEXT_SCALE).sp,
                )
            }
        }
    }
}
