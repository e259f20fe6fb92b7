package com.cynoro.client.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cynoro.client.core.model.UrgencyWeights
import kotlin.math.roundToInt
import kotlin.ranges.IntRange

// Urgency sort tuning.
//
// Two knobs:
//   - Balance ("Priority ↔ Due date") — where on that line an Item's rank lands.
//   - Look-ahead ("Due dates start counting `k` days ahead").
//
// - Drag on `onValueChange` reports the rounded value through
//   `actions.onChange`.
// - Releasing the thumb fires `actions.onChangeFinished`.

@Composable
fun UrgencySection(
    urgency: UrgencyWeights,
    error: String?,
    actions: UrgencyActions,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SectionHeading("Urgency sort")
        Hint("How Home's Urgency sort ranks your Items. Applies on all your devices.")

        Spacer(Modifier.height(12.dp))
        Text("Priority ↔ Due date: ${balanceLabel(urgency.balance)}")
        // The remembered callback is keyed on `urgency` so each drag copies the current weights; a
        // stale copy would reset the look-ahead value while the balance changes.
        Slider(
            value = urgency.balance.toFloat(),
            onValueChange = remember(actions, urgency) {
                { value -> actions.onChange(urgency.copy(balance = value.roundToInt())) }
            },
            valueRange = UrgencyWeights.BALANCE_RANGE.toFloatRange(),
            steps = BALANCE_STEPS,
            onValueChangeFinished = actions.onChangeFinished,
        )

        // Singular for a 1-day window, plural otherwise.
        val days = if (urgency.lookAheadDays == 1) "day" else "days"
        Text("Due dates start counting ${urgency.lookAheadDays} $days ahead")
        // This slider has no steps, so the thumb moves freely, but rounding means `onChange` only
        // ever gets whole days.
        Slider(
            value = urgency.lookAheadDays.toFloat(),
            onValueChange = remember(actions, urgency) {
                { value -> actions.onChange(urgency.copy(lookAheadDays = value.roundToInt())) }
            },
            valueRange = UrgencyWeights.LOOK_AHEAD_RANGE.toFloatRange(),
            onValueChangeFinished = actions.onChangeFinished,
        )

        // The error text appears under both sliders and goes away once `error` is null.
        if (error != null) {
            Text(
                error,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Reset is only shown once the values have drifted off the defaults.
        if (urgency != UrgencyWeights()) {
            TextButton(onClick = actions.onReset) { Text("Reset to default") }
        }
    }
}

/** Number of intermediate notches in the Balance slider, so it snaps
 *  to discrete positions instead of a continuous drag. */
private const val BALANCE_STEPS = 19

/**
 * Readable label for the balance value: "balanced" at the midpoint,
 * otherwise the share leaning towards due date or priority.
 */
private fun balanceLabel(balance: Int): String = when {
    // Below the midpoint the priority share is counted from the range's upper end; with an upper
    // end of 100, a balance of 30 reads "70% priority".
    balance == 50 -> "balanced"
    balance > 50 -> "$balance% due date"
    else -> "${UrgencyWeights.BALANCE_RANGE.last - balance}% priority"
}

/**
 * `Slider` takes a float range, so the inclusive Int bounds are widened unchanged.
 */
private fun IntRange.toFloatRange(): ClosedFloatingPointRange<Float> =
    first.toFloat()..last.toFloat()

@Composable
private fun Hint(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
