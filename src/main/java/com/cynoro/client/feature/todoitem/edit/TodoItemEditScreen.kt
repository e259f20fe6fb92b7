package com.cynoro.client.feature.todoitem.edit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.designsystem.component.AppTopBar
import com.cynoro.client.core.designsystem.component.displayName
import com.cynoro.client.core.designsystem.component.repeatRuleInWords
import com.cynoro.client.core.model.Priority
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.resources.stringResource
import vallavio.feature.todoitem.generated.resources.Res
import vallavio.feature.todoitem.generated.resources.edit_discard_confirm
import vallavio.feature.todoitem.generated.resources.edit_discard_keep
import vallavio.feature.todoitem.generated.resources.edit_discard_message
import vallavio.feature.todoitem.generated.resources.edit_discard_title

/** Milliseconds in a day: the date picker speaks UTC midnight milliseconds. */
private const val MILLIS_PER_DAY = 86_400_000L

/**
 * The edit form as its own screen (TodoItemEditRoute). Leaving with unsaved changes asks first;
 * [onDone] runs once the item is saved or the changes are discarded.
 */
@Composable
fun TodoItemEditScreen(
    viewModel: TodoItemEditViewModel,
    onDone: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Screen-local flag for the discard dialog; the view model does not hold it.
    var confirmingDiscard by remember { mutableStateOf(false) }
    // Keyed on saved, so the effect reruns only when that flag changes and calls onDone once it
    // turns true, not on every recomposition.
    LaunchedEffect(uiState.saved) { if (uiState.saved) onDone() }
    // The view model itself is passed as the actions. Back leaves at once when nothing has
    // changed; with unsaved changes it only raises the discard dialog, and leaving waits for the
    // user's choice.
    TodoItemEditScreen(
        state = uiState,
        actions = viewModel,
        onBack = { if (uiState.hasUnsavedChanges) confirmingDiscard = true else onDone() },
    )
    // Discard clears the flag and leaves without saving; Keep, or tapping outside, only closes the
    // dialog and stays on the form.
    if (confirmingDiscard) {
        DiscardEditsDialog(
            onDiscard = {
                confirmingDiscard = false
                onDone()
            },
            onKeep = { confirmingDiscard = false },
        )
    }
}

/**
 * Stateless edit form: title and every other field, with Save in the top bar. [onBack] decides
 * what leaving means (the caller guards unsaved changes).
 */
@Composable
fun TodoItemEditScreen(
    state: TodoItemEditUiState,
    actions: TodoItemEditActions,
    onBack: () -> Unit,
) {
    Scaffold(
        topBar = {
            AppTopBar(title = if (state.isCreateMode) "New Item" else "Edit Item", onBack = onBack) {
                // Save calls onSubmit and is enabled by canSubmit alone; while isSubmitting the
                // label gives way to a small spinner in the same place.
                TextButton(onClick = actions::onSubmit, enabled = state.canSubmit) {
                    if (state.isSubmitting) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        Text("Save")
                    }
                }
            }
        },
    ) { padding ->
        if (state.isLoading) {
            // The whole form is replaced by a spinner while loading, so no field can be edited
            // before the item's values arrive.
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // Scrolling is applied before the inner 24dp padding, so that padding scrolls with the
            // content instead of framing a fixed viewport.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
            ) {
                OutlinedTextField(
                    value = state.title,
                    onValueChange = actions::onTitleChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Title") },
                    singleLine = true,
                )
                TodoItemFormFields(uiState = state, actions = actions)
            }
        }
    }
}

/**
 * Every field of the form below the title: description, due date and time with priority,
 * reminder, assignees, repeat, subitems, attachments, then any error.
 */
@Composable
fun TodoItemFormFields(
    uiState: TodoItemEditUiState,
    actions: TodoItemEditActions,
) {
    // The 16dp spacing falls between the groups that are drawn; a group that emits nothing takes
    // no space.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.padding(top = 16.dp)) {
        OutlinedTextField(
            value = uiState.description,
            onValueChange = actions::onDescriptionChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Description") },
            minLines = 3,
        )
        DueAndPriorityRow(uiState, actions)
        // A reminder counts back from the due date, so it is offered once there is one.
        if (uiState.dueDate != null) {
            ReminderOffsetField(uiState.shownReminderOffset, actions::onReminderOffsetChange)
        }
        // Shown only while the state sets showExactReminderHint; the button hands the request to
        // onAllowExactReminders, and whether the hint stays is still decided by state.
        if (uiState.showExactReminderHint) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Reminders may arrive a little late.",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                TextButton(onClick = actions::onAllowExactReminders) { Text("Allow exact reminders") }
            }
        }
        // Drawn only when showAssigneeField is set; a missing member list is handled inside the
        // field.
        if (uiState.showAssigneeField) {
            AssigneesField(uiState, actions)
        }
        Column {
            RepeatSection(uiState, actions)
            // Copied to a local val so that the null check lets it be passed on as a non-null
            // LocalDate; a property read from another class can't be smart-cast.
            val dueDate = uiState.dueDate
            // Presets are worded from the due date, so they appear only when repeating is on and a
            // date exists, while RepeatSection above is drawn in every case.
            if (uiState.repeatEnabled && dueDate != null) {
                Spacer(Modifier.height(8.dp))
                RepeatPresetsRow(uiState, actions, dueDate)
            }
        }
        SubitemsSection(uiState, actions)
        AttachmentsSection(uiState, actions)
        // The error comes last, below the attachments, and disappears once errorMessage is null.
        uiState.errorMessage?.let { message ->
            Text(text = message, color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Due date, due time (once there is a date) and priority as chips; each chip opens its picker
 * and a set value can be cleared.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DueAndPriorityRow(
    uiState: TodoItemEditUiState,
    actions: TodoItemEditActions,
    modifier: Modifier = Modifier,
) {
    // Each flag opens one picker dialog. They are local, so the view model only learns a value
    // once a dialog confirms it.
    var pickingDate by remember { mutableStateOf(false) }
    var pickingTime by remember { mutableStateOf(false) }
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Once a date is set, the label shows it in LocalDate's ISO text. onClear is a lambda only
        // when there is a date, and null leaves the chip without a clear icon; clearing passes
        // null to onDueDateChange.
        ClearableChip(
            label = uiState.dueDate?.let { "Due $it" } ?: "Due date",
            onClick = { pickingDate = true },
            onClear = if (uiState.dueDate != null) { { actions.onDueDateChange(null) } } else null,
        )
        // A time of day needs a date.
        if (uiState.dueDate != null) {
            // Hidden until there is a date; with a date but no time it reads Time and has no clear
            // icon.
            ClearableChip(
                label = uiState.dueTime?.toString() ?: "Time",
                onClick = { pickingTime = true },
                onClear = if (uiState.dueTime != null) { { actions.onDueTimeChange(null) } } else null,
            )
        }
        PriorityChip(uiState.priority, actions::onPriorityChange)
    }
    // Each dialog lowers its flag before reporting a pick, so it is closed by the next composition
    // whatever the callback does.
    if (pickingDate) {
        DueDateDialog(
            initial = uiState.dueDate,
            onPick = { date ->
                pickingDate = false
                actions.onDueDateChange(date)
            },
            onDismiss = { pickingDate = false },
        )
    }
    if (pickingTime) {
        DueTimeDialog(
            initial = uiState.dueTime,
            onPick = { time ->
                pickingTime = false
                actions.onDueTimeChange(time)
            },
            onDismiss = { pickingTime = false },
        )
    }
}

@Composable
private fun ClearableChip(label: String, onClick: () -> Unit, onClear: (() -> Unit)?) {
    // onClear?.let turns a missing clear action into a null trailingIcon, so the chip draws no
    // icon at all rather than a disabled one.
    AssistChip(
        onClick = onClick,
        label = { Text(label) },
        trailingIcon = onClear?.let { clear ->
            {
                IconButton(onClick = clear, modifier = Modifier.size(18.dp)) {
                    Icon(Icons.Outlined.Close, contentDescription = "Clear $label")
                }
            }
        },
    )
}

@Composable
private fun PriorityChip(priority: Priority?, onPriorityChange: (Priority?) -> Unit) {
    // Menu open state; every choice closes the menu before it reports.
    var expanded by remember { mutableStateOf(false) }
    Box {
        AssistChip(
            onClick = { expanded = true },
            label = { Text(priority?.let { "${it.displayName()} priority" } ?: "Priority") },
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text("No priority") },
                onClick = {
                    expanded = false
                    onPriorityChange(null)
                },
            )
            // Priorities are listed in the reverse of Priority's declaration order, below No
            // priority, which reports null.
            Priority.entries.reversed().forEach { each ->
                DropdownMenuItem(
                    text = { Text(each.displayName()) },
                    onClick = {
                        expanded = false
                        onPriorityChange(each)
                    },
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DueDateDialog(initial: LocalDate?, onPick: (LocalDate) -> Unit, onDismiss: () -> Unit) {
    // Converts the epoch day to UTC-midnight milliseconds, so day 10 becomes 864,000,000. The
    // state is created when the dialog enters composition, so each opening starts from the current
    // due date.
    val state = rememberDatePickerState(initialSelectedDateMillis = initial?.let { it.toEpochDays() * MILLIS_PER_DAY })
    // OK stays disabled until a date is selected; on confirm the milliseconds are divided back
    // into whole days, so 864,000,000 returns to day 10.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { state.selectedDateMillis?.let { onPick(LocalDate.fromEpochDays(it / MILLIS_PER_DAY)) } },
                enabled = state.selectedDateMillis != null,
            ) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    ) {
        DatePicker(state = state)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DueTimeDialog(initial: LocalTime?, onPick: (LocalTime) -> Unit, onDismiss: () -> Unit) {
    // Starts at the set time, or at 9:00 when none is set, on a 24-hour dial.
    val state = rememberTimePickerState(
        initialHour = initial?.hour ?: 9,
        initialMinute = initial?.minute ?: 0,
        is24Hour = true,
    )
    // The time picker sits in a plain AlertDialog; OK builds a LocalTime from the picker's hour
    // and minute, with seconds left at zero.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onPick(LocalTime(state.hour, state.minute)) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        text = { TimePicker(state = state) },
    )
}

/**
 * "Assigned to" with the chosen names; the menu ticks members on and off. Without members the
 * picker is disabled.
 */
@Composable
private fun AssigneesField(uiState: TodoItemEditUiState, actions: TodoItemEditActions) {
    var expanded by remember { mutableStateOf(false) }
    Column {
        Text("Assigned to", style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(4.dp))
        Box {
            // When canPickAssignee is false the chip is disabled, so the menu can't be opened.
            AssistChip(
                onClick = { expanded = true },
                label = { Text(uiState.assigneeSummary) },
                enabled = uiState.canPickAssignee,
            )
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Ticking a member does not close the menu, so several members can be chosen in
                // one visit.
                uiState.members.forEach { member ->
                    val chosen = member.userId in uiState.assigneeIds
                    // Each tap sends the whole new collection, computed from this composition's
                    // assigneeIds: the member's id removed if it was ticked, added otherwise.
                    DropdownMenuItem(
                        text = { Text(member.displayName) },
                        leadingIcon = { Checkbox(checked = chosen, onCheckedChange = null) },
                        onClick = {
                            actions.onAssigneesChange(
                                if (chosen) uiState.assigneeIds - member.userId else uiState.assigneeIds + member.userId,
                            )
                        },
                    )
                }
            }
        }
        // The notice sits under the chip, which still follows canPickAssignee on its own.
        if (uiState.membersUnavailable) {
            Text(
                "Members couldn't be loaded.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The common rules for the due date as chips; choosing one keeps the schedule and the reveal
 * days already set.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RepeatPresetsRow(uiState: TodoItemEditUiState, actions: TodoItemEditActions, dueDate: LocalDate) {
    // Both selection and updates go through repeatSettings: hasRuleOf marks the chip whose rule is
    // in use, and withRuleOf builds the settings that replace the current ones.
    val settings = uiState.repeatSettings
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // repeatPresets is recomputed from the due date on each composition, and each label is
        // worded relative to that date.
        repeatPresets(dueDate).forEach { preset ->
            FilterChip(
                selected = settings.hasRuleOf(preset),
                onClick = { actions.onRepeatChange(settings.withRuleOf(preset)) },
                label = { Text(repeatRuleInWords(preset, dueDate)) },
            )
        }
    }
}

/** Asks before unsaved edits are thrown away. */
@Composable
internal fun DiscardEditsDialog(onDiscard: () -> Unit, onKeep: () -> Unit) {
    // Tapping outside counts as Keep; only the confirm button discards.
    AlertDialog(
        onDismissRequest = onKeep,
        title = { Text(stringResource(Res.string.edit_discard_title)) },
        text = { Text(stringResource(Res.string.edit_discard_message)) },
        confirmButton = {
            TextButton(onClick = onDiscard) { Text(stringResource(Res.string.edit_discard_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onKeep) { Text(stringResource(Res.string.edit_discard_keep)) }
        },
    )
}
