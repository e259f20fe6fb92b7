/*
 * Renders the daily digest settings card. The first overload collects the view model's uiState,
 * reads the premium lock and bundles four view-model callbacks into DailyDigestActions for the
 * stateless overload. That overload holds only the premium-sheet flag. Its switch row either
 * forwards a toggle or opens the sheet, and the time, sort and scope controls appear only when the
 * digest is enabled and unlocked. Time edits live in dialog-local picker state and reach
 * onTimeChange only when the user confirms.
 */
package com.cynoro.client.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.designsystem.component.PremiumSheet
import com.cynoro.client.core.designsystem.component.PremiumStamp
import com.cynoro.client.core.designsystem.component.needsPremium
import com.cynoro.client.core.model.DailyDigestSettings
import com.cynoro.client.core.model.HomeSortMode
import kotlinx.datetime.LocalTime
import org.koin.compose.viewmodel.koinViewModel

/**
 * Settings → "Daily Digest" section: the digest's on/off, trigger time, scope, and sort.
 * The top-level enable switch always renders; the rest of the controls appear only once it is
 * on and not locked. While locked, this section shows a premium stamp plus a `PremiumSheet`
 * explainer.
 *
 * The time shows as "HH:mm" and is edited inside a Material 3 [TimePicker].
 */
@Composable
fun DailyDigestSection(viewModel: DailyDigestViewModel = koinViewModel()) {
    // Collection pauses while the lifecycle is below STARTED, so the card does not react to
    // updates while off screen.
    val settings by viewModel.uiState.collectAsStateWithLifecycle()
    // The lock is resolved here and passed down as a plain Boolean, so the stateless overload
    // never calls needsPremium itself.
    val locked = needsPremium()

    // Each callback is a bound view-model reference, so every user action goes straight to the
    // view model without local buffering.
    DailyDigestSection(
        settings = settings,
        locked = locked,
        actions =
            DailyDigestActions(
                onEnabledChange = viewModel::onEnabledChange,
                onTimeChange = viewModel::onTimeChange,
                onSortModeChange = viewModel::onSortModeChange,
                onOnlyMineChange = viewModel::onOnlyMineChange,
            ),
    )
}

/**
 * Stateless presentation. [locked] shows the premium stamp on the enable row; tapping that
 * stamped control opens [PremiumSheet] instead of toggling the setting. The trigger-time, sort,
 * and scope controls render when the setting is enabled and unlocked.
 */
@Composable
fun DailyDigestSection(
    settings: DailyDigestSettings,
    locked: Boolean,
    actions: DailyDigestActions,
) {
    // Kept with remember rather than rememberSaveable, so an open sheet is lost and closes on a
    // configuration change.
    var showPremiumSheet by remember { mutableStateOf(false) }
    if (showPremiumSheet) {
        // The sheet clears its own flag on dismiss; nothing else in this file closes it.
        PremiumSheet(onDismiss = { showPremiumSheet = false })
    }

    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            DigestSwitchRow(
                settings = settings,
                locked = locked,
                onLockedTap = { showPremiumSheet = true },
                onEnabledChange = actions.onEnabledChange,
            )

            // Both checks are needed because a stored enabled value can be true while locked; in
            // that case the sub-controls stay hidden, matching the switch, which also shows off.
            if (settings.enabled && !locked) {
                Column(
                    modifier = Modifier.padding(start = 12.dp, bottom = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The settings time is passed each time, so the chip always shows the
                    // persisted value, not any unconfirmed picker edit.
                    TimeRow(time = settings.time, onTimeChange = actions.onTimeChange)
                    SortModeChoice(sortMode = settings.sortMode, onSortModeChange = actions.onSortModeChange)
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Only Mine", modifier = Modifier.weight(1f))
                        // The scope switch has no lock check of its own, because it can only
                        // render inside the enabled-and-unlocked block.
                        Switch(
                            checked = settings.onlyMine,
                            onCheckedChange = actions.onOnlyMineChange,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The top-level digest switch plus its subtitle. While [locked], flipping the switch is
 * intercepted: tapping does NOT toggle, it calls [onLockedTap] instead.
 */
@Composable
private fun DigestSwitchRow(
    settings: DailyDigestSettings,
    locked: Boolean,
    onLockedTap: () -> Unit,
    onEnabledChange: (Boolean) -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Daily digest")
                // The stamp is the only visible cue that the switch is gated; the switch itself
                // looks like an ordinary off switch.
                if (locked) PremiumStamp(Modifier.padding(start = 8.dp))
            }
            Text(
                "Your next 5 Items from Home, once a day.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Locked users always see off, and their taps never reach onEnabledChange, so the stored
        // enabled value stays unchanged, for example true, while the sheet opens.
        Switch(
            checked = settings.enabled && !locked,
            onCheckedChange = { wanted ->
                if (locked) onLockedTap() else onEnabledChange(wanted)
            },
        )
    }
}

/** "Every day at [HH:mm]" row; the chip opens a TimePicker dialog. */
@Composable
private fun TimeRow(
    time: LocalTime,
    onTimeChange: (LocalTime) -> Unit,
) {
    // Local to this row, so opening the dialog causes no view-model call.
    var picking by remember { mutableStateOf(false) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Every day at")
        AssistChip(
            onClick = { picking = true },
            label = { Text(formatTime(time)) },
        )
    }
    if (picking) {
        // Created inside the if block, so the state is dropped when the dialog closes and each
        // opening seeds from the current time, for example 08:05 gives hour 8 and minute 5.
        val state = rememberTimePickerState(initialHour = time.hour, initialMinute = time.minute)
        // Cancel and outside taps only clear the flag and discard picker edits. OK builds
        // LocalTime(hour, minute) with zero seconds before closing.
        AlertDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onTimeChange(LocalTime(state.hour, state.minute))
                        picking = false
                    },
                ) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { picking = false }) { Text("Cancel") }
            },
            text = { TimePicker(state = state) },
        )
    }
}

/** The sort-mode segmented choice. */
@Composable
private fun SortModeChoice(
    sortMode: HomeSortMode,
    onSortModeChange: (HomeSortMode) -> Unit,
) {
    // This list fixes the order and the count passed to itemShape, so index 0 gets the leading
    // rounded edge and index 2 the trailing one. An enum value left out of it gets no segment.
    val modes = listOf(HomeSortMode.URGENCY, HomeSortMode.DUE_DATE, HomeSortMode.PRIORITY)
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        modes.forEachIndexed { index, mode ->
            SegmentedButton(
                selected = mode == sortMode,
                onClick = { onSortModeChange(mode) },
                shape = SegmentedButtonDefaults.itemShape(index, modes.size),
            ) { Text(mode.label()) }
        }
    }
}

/**
 * The when has no else branch, so adding a HomeSortMode constant fails compilation here until it
 * is given a label.
 */
private fun HomeSortMode.label(): String =
    when (this) {
        HomeSortMode.URGENCY -> "Urgency"
        HomeSortMode.DUE_DATE -> "Due date"
        HomeSortMode.PRIORITY -> "Priority"
    }

/** 24-hour "HH:mm" rendering of a time-of-day, zero-padded (e.g. 08:00). */
private fun formatTime(time: LocalTime): String =
    time.hour.toString().padStart(2, '0') + ":" + time.minute.toString().padStart(2, '0')
