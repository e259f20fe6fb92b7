package com.cynoro.client.core.designsystem.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FilterAlt
import androidx.compose.material.icons.outlined.FilterAltOff
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cynoro.client.core.model.DueChoice
import com.cynoro.client.core.model.PriorityChoice
import com.cynoro.client.core.model.TodoItemFilter

/**
 * The button that expands/collapses the filter panel. Filled with a count badge
 * while any facet is active.
 */
@Composable
fun FilterButton(
    filter: TodoItemFilter,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    // When the panel is open, the same button closes it, so the spoken label changes to match.
    val description = if (expanded) "Close filters" else "Filters"
    if (filter.isActive) {
        BadgedBox(
            badge = { Badge { Text(filter.activeCount.toString()) } },
            modifier = Modifier.padding(end = 4.dp),
        ) {
            FilledIconButton(onClick = onClick) {
                // Screen readers cannot see the badge, so the active count goes into the
                // description, e.g. "Filters, 2 on".
                Icon(Icons.Outlined.FilterAlt, contentDescription = "$description, ${filter.activeCount} on")
            }
        }
    } else {
        IconButton(onClick = onClick) {
            Icon(Icons.Outlined.FilterAlt, contentDescription = description)
        }
    }
}

/**
 * The expanding panel with every filter control: search box, priority chips, due chips, and
 * (when [showMine] is set) "Only mine". Shown and hidden via [AnimatedVisibility].
 */
@Composable
fun FilterPanel(
    expanded: Boolean,
    filter: TodoItemFilter,
    showMine: Boolean,
    onChange: (TodoItemFilter) -> Unit,
    modifier: Modifier = Modifier,
) {
    AnimatedVisibility(visible = expanded, modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TitleSearchField(
                query = filter.query,
                onQueryChange = { onChange(filter.copy(query = it)) },
            )
            FilterSection("Priority") {
                // Several priorities can be active together, and each chip toggles its own
                // membership. Due is different: it allows only one window.
                PriorityChoice.entries.forEach { choice ->
                    val selected = choice in filter.priorities
                    FilterChip(
                        selected = selected,
                        onClick = {
                            onChange(
                                filter.copy(
                                    priorities = if (selected) filter.priorities - choice
                                    else filter.priorities + choice,
                                )
                            )
                        },
                        label = { Text(choice.label) },
                    )
                }
            }
            FilterSection("Due") {
                DueChoice.entries.forEach { choice ->
                    FilterChip(
                        selected = filter.due == choice,
                        // Tapping the active chip deselects it; only one due window at a time.
                        onClick = { onChange(filter.copy(due = if (filter.due == choice) null else choice)) },
                        label = { Text(choice.label) },
                    )
                }
            }
            // This only hides the chip. A `mineOnly` that is already set still filters and still
            // shows in ActiveFilterRow.
            if (showMine) {
                FilterChip(
                    selected = filter.mineOnly,
                    onClick = { onChange(filter.copy(mineOnly = !filter.mineOnly)) },
                    label = { Text("Only mine") },
                )
            }
        }
    }
}

/** The title search box, kept locally so a fast typist never loses a keystroke. */
@Composable
private fun TitleSearchField(query: String, onQueryChange: (String) -> Unit) {
    // `rememberSaveable` keeps the box text across configuration changes.
    var text by rememberSaveable { mutableStateOf(query) }
    // Values sent to the host that have not come back as `query` yet. Without tracking
    // them, a stale echo arriving after the next keystroke would overwrite the newer text.
    val pendingEchoes = remember { mutableListOf<String>() }
    // Runs again each time the host sends back a different query. When the same value arrives
    // twice in a row, nothing happens, because the key has not changed.
    LaunchedEffect(query) {
        // This finds the first match, which is the oldest pending value. Example: after typing "a"
        // and then "ab", pending is ["a", "ab"]. When "a" comes back, its index is 0, one entry is
        // removed, and ["ab"] is left. The box keeps showing "ab".
        val echo = pendingEchoes.indexOf(query)
        if (echo >= 0) {
            // Our own change coming back to us: forget that echo and every older one.
            repeat(echo + 1) { pendingEchoes.removeAt(0) }
        } else {
            // The host changed the query from somewhere else.
            pendingEchoes.clear()
            // The box text is overwritten only here, when the query came from outside. An echo of
            // our own typing never replaces newer text.
            text = query
        }
    }
    // The new value is recorded as pending before the host is told about it. That way its echo is
    // always recognised when it comes back.
    val change: (String) -> Unit = { new ->
        text = new
        pendingEchoes.add(new)
        onQueryChange(new)
    }
    OutlinedTextField(
        value = text,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Search by title") },
        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
        trailingIcon = {
            if (text.isNotEmpty()) {
                // Clearing goes through `change` so the empty string is tracked as an echo like
                // any keystroke.
                IconButton(onClick = { change("") }) {
                    Icon(Icons.Outlined.Close, contentDescription = "Clear search")
                }
            }
        },
        singleLine = true,
    )
}

@Composable
private fun FilterSection(title: String, chips: @Composable () -> Unit) {
    Column {
        Text(title, style = MaterialTheme.typography.labelLarge)
        // Chips wrap onto further lines instead of scrolling sideways.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { chips() }
    }
}

/**
 * Hosts [content] and, while the filter panel is open, lays a transparent tap target over it,
 * so a tap anywhere on the content closes the panel instead of reaching what lies underneath.
 */
@Composable
fun BelowFilterPanel(
    panelOpen: Boolean,
    onClosePanel: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier = modifier) {
        content()
        if (panelOpen) {
            // The overlay is composed after `content`, so it sits on top and takes the taps.
            // `matchParentSize` makes it cover the content without changing the Box's size.
            Box(
                Modifier
                    .matchParentSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClickLabel = "Close filters",
                        onClick = onClosePanel,
                    )
            )
        }
    }
}

/**
 * The active filters as removable chips, shown above the list. A single tap drops one facet;
 * "Clear all" resets the lot. Hidden entirely when nothing is active.
 */
@Composable
fun ActiveFilterRow(
    filter: TodoItemFilter,
    onChange: (TodoItemFilter) -> Unit,
    modifier: Modifier = Modifier,
    note: String? = null,
) {
    // When no facet is active, nothing is drawn at all, not even the divider.
    if (!filter.isActive) return
    Column(modifier = modifier.fillMaxWidth()) {
        // Unlike the panel, the active chips stay on one line and scroll horizontally.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank query gets no chip. The label shows the trimmed text, and removing the chip
            // resets the query to "".
            if (filter.query.isNotBlank()) {
                ActiveFilterChip("\"${filter.query.trim()}\"") { onChange(filter.copy(query = "")) }
            }
            // Sorting by ordinal keeps the chips in enum order (High, Medium, Low, No priority),
            // whatever order they were picked in.
            filter.priorities.sortedBy { it.ordinal }.forEach { choice ->
                ActiveFilterChip(choice.label) {
                    onChange(filter.copy(priorities = filter.priorities - choice))
                }
            }
            filter.due?.let { due -> ActiveFilterChip(due.label) { onChange(filter.copy(due = null)) } }
            if (filter.mineOnly) {
                ActiveFilterChip("Only mine") { onChange(filter.copy(mineOnly = false)) }
            }
            // NONE resets every facet at once, including the query.
            TextButton(onClick = { onChange(TodoItemFilter.NONE) }) { Text("Clear all") }
        }
        // Optional explanatory line under the chips.
        if (note != null) {
            Text(
                note,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        HorizontalDivider()
    }
}

@Composable
private fun ActiveFilterChip(label: String, onClear: () -> Unit) {
    InputChip(
        // `selected = true` gives the filled "this facet is active" look, not a toggle state;
        // tapping the chip clears the facet, so onClick == onClear.
        selected = true,
        onClick = onClear,
        label = { Text(label) },
        trailingIcon = {
            Icon(
                Icons.Outlined.Close,
                contentDescription = "Clear $label",
                modifier = Modifier.size(18.dp),
            )
        },
    )
}

/** Empty state for when filters matched nothing but TodoItems do exist: offers a one-tap reset. */
@Composable
fun NoFilterMatches(onClearFilters: () -> Unit, modifier: Modifier = Modifier) {
    EmptyState(
        icon = Icons.Outlined.FilterAltOff,
        text = "No TodoItems match your filters",
        modifier = modifier,
        action = { TextButton(onClick = onClearFilters) { Text("Clear all") } },
    )
}

/**
 * The `when` has no else branch. Adding a PriorityChoice entry will not compile until it is given
 * a label here.
 */
val PriorityChoice.label: String
    get() = when (this) {
        PriorityChoice.HIGH -> "High"
        PriorityChoice.MEDIUM -> "Medium"
        PriorityChoice.LOW -> "Low"
        PriorityChoice.NONE -> "No priority"
    }

/**
 * The `when` has no else branch. Adding a DueChoice entry will not compile until it is given a
 * label here.
 */
val DueChoice.label: String
    get() = when (this) {
        DueChoice.OVERDUE -> "Overdue"
        DueChoice.TODAY -> "Today"
        DueChoice.NEXT_3_DAYS -> "Next 3 days"
        DueChoice.NEXT_7_DAYS -> "Next 7 days"
        DueChoice.NEXT_14_DAYS -> "Next 14 days"
        DueChoice.NEXT_30_DAYS -> "Next 30 days"
        DueChoice.NO_DUE_DATE -> "No due date"
    }
