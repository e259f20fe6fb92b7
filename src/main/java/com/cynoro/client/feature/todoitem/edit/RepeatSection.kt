package com.cynoro.client.feature.todoitem.edit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.cynoro.client.core.designsystem.component.plural
import com.cynoro.client.core.designsystem.component.singular
import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.Schedule

/** Caps a number field at three digits. */
private const val MAX_DIGITS = 3

/** Chip labels of the two schedules, worded as in the repeat summary. */
private const val ScheduleFixed = "From the due date"
private const val ScheduleFloating = "From completion"

/**
 * The repeat field: a switch that turns repeating on or off, an interval ("every N days/weeks…"),
 * the two next-due-date rules, and how many days ahead each occurrence is shown.
 */
@Composable
fun RepeatSection(uiState: TodoItemEditUiState, actions: TodoItemEditActions) {
    // Read once so the switch and all rows build from the same settings in this pass.
    val settings = uiState.repeatSettings

    // Stable lambdas keep the nested controls from recomposing on every state change.
    val onChange = remember(actions) { actions::onRepeatChange }

    Column {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Repeat",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge,
            )
            // Turning off sends null; turning on sends back the current repeatSettings, so the
            // interval, schedule and reveal days chosen before come back.
            Switch(
                checked = uiState.repeatEnabled,
                onCheckedChange = remember(actions, settings) {
                    { on -> actions.onRepeatChange(if (on) settings else null) }
                },
            )
        }

        // Shown ahead of the rest when saving would turn the item back into an ordinary one.
        if (uiState.stopsRepeatingOnSave) {
            Hint("Saving stops repeating — this stays as an ordinary TodoItem.")
        }

        // The rows below only render while repeating is on, but their values stay in
        // repeatSettings while it is off.
        if (uiState.repeatEnabled) {
            // The next due-date is counted from a due-date, so a repeating item needs one.
            if (uiState.repeatNeedsDueDate) {
                Text(
                    "Pick a due-date — a repeating item counts from it.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Spacer(Modifier.height(8.dp))
            IntervalRow(settings, onChange)
            Spacer(Modifier.height(8.dp))
            ScheduleChoice(settings, onChange)
            Spacer(Modifier.height(8.dp))
            RevealRow(settings, onChange)
        }
    }
}

/** "Every [N] [unit]" — the cadence of the series, in whole numbers of that unit. */
@Composable
private fun IntervalRow(settings: Repeat, onChange: (Repeat) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Every")
        // The lambda is keyed on settings as well, so each copy starts from the latest values.
        // Without that key, a stale copy would overwrite fields changed since.
        NumberField(
            value = settings.intervalCount,
            onValueChange = remember(onChange, settings) {
                { count -> onChange(settings.copy(intervalCount = count)) }
            },
        )
        IntervalUnitPicker(
            count = settings.intervalCount,
            unit = settings.intervalUnit,
            onUnitChange = remember(onChange, settings) {
                { unit -> onChange(settings.copy(intervalUnit = unit)) }
            },
        )
    }
}

/**
 * The two ways the next due-date can be counted, as a chip pair: fixed or floating, with one
 * line spelling out what the chosen rule means.
 */
@Composable
private fun ScheduleChoice(settings: Repeat, onChange: (Repeat) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        FilterChip(
            selected = settings.schedule == Schedule.FIXED,
            onClick = remember(onChange, settings) {
                { onChange(settings.copy(schedule = Schedule.FIXED)) }
            },
            label = { Text(ScheduleFixed) },
        )
        FilterChip(
            selected = settings.schedule == Schedule.FLOATING,
            onClick = remember(onChange, settings) {
                { onChange(settings.copy(schedule = Schedule.FLOATING)) }
            },
            label = { Text(ScheduleFloating) },
        )
    }
    // This when has no else, so a new Schedule entry will not compile until it has its own line
    // here.
    Hint(
        when (settings.schedule) {
            Schedule.FIXED -> "The next due-date counts from this one, however late you complete it."
            Schedule.FLOATING -> "The next due-date counts from the day you complete it."
        },
    )
}

/** "Show [N] day(s) before due" — how far ahead each occurrence is revealed. */
@Composable
private fun RevealRow(settings: Repeat, onChange: (Repeat) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Show")
        NumberField(
            value = settings.revealLeadDays,
            onValueChange = remember(onChange, settings) {
                { days -> onChange(settings.copy(revealLeadDays = days)) }
            },
        )
        // Only exactly 1 takes the singular, so 0 reads "0 days before due".
        Text(if (settings.revealLeadDays == 1) "day before due" else "days before due")
    }
}

/** The interval's unit as a dropdown, grammatically matched to the typed count. */
@Composable
private fun IntervalUnitPicker(
    count: Int,
    unit: IntervalUnit,
    onUnitChange: (IntervalUnit) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The open state is local to this picker; choosing an entry closes the menu before the new
        // unit is sent.
        AssistChip(onClick = { expanded = true }, label = { Text(unit.label(count)) })
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Every entry is labelled with the current count, so at 2 the menu lists plural words
            // and at 1 singular ones.
            IntervalUnit.entries.forEach { each ->
                DropdownMenuItem(
                    text = { Text(each.label(count)) },
                    onClick = remember(onUnitChange, each) {
                        { expanded = false; onUnitChange(each) }
                    },
                )
            }
        }
    }
}

/** A compact numeric input; keeps the entered digits and surfaces a valid value as it types. */
@Composable
private fun NumberField(value: Int, onValueChange: (Int) -> Unit) {
    // Keyed on value so an outside change rewrites the text, while typing keeps its own draft.
    // Typing "007" sends 7; if value was already 7, the field keeps showing "007".
    var text by remember(value) { mutableStateOf(value.toString()) }
    OutlinedTextField(
        value = text,
        onValueChange = { typed ->
            val digits = typed.filter { it.isDigit() }.take(MAX_DIGITS)
            text = digits
            digits.toIntOrNull()?.let(onValueChange)
        },
        modifier = Modifier.width(72.dp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

/**
 * A muted small line that stays visually apart from the error-coloured due-date warning.
 */
@Composable
private fun Hint(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** The unit word for [count] ("day"/"days") — singular only at exactly one. */
private fun IntervalUnit.label(count: Int): String =
    if (count == 1) singular() else plural()
