/*
 * Renders the Home tab as two layers: a stateful entry point and a stateless overload. The entry
 * point collects `HomeViewModel` state, shows an undo snackbar for the first queued completion and
 * passes plain state and callbacks down. The stateless overload lays out the top bar, any refresh
 * error, the filter panel and the body. The body chooses between nothing while loading, one of
 * three empty messages, or the item list. The preview drives the same stateless overload with
 * fixed sample lists and items, so it needs no view model.
 */
package com.cynoro.client.feature.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Sort
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.data.repository.DEFAULT_UNDO_WINDOW
import com.cynoro.client.core.designsystem.component.ActiveFilterRow
import com.cynoro.client.core.designsystem.component.CynoroDropdownMenu
import com.cynoro.client.core.designsystem.component.AppTopBar
import com.cynoro.client.core.designsystem.component.BelowFilterPanel
import com.cynoro.client.core.designsystem.component.EmptyState
import com.cynoro.client.core.designsystem.component.FilterButton
import com.cynoro.client.core.designsystem.component.FilterPanel
import com.cynoro.client.core.designsystem.component.NoFilterMatches
import com.cynoro.client.core.designsystem.component.showUndo
import com.cynoro.client.core.designsystem.theme.CynoroTheme
import com.cynoro.client.core.model.HomeSortMode
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemFilter
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.TodoList
import kotlin.time.Instant
import org.koin.compose.viewmodel.koinViewModel

@Composable
internal fun HomeScreen(
    onOpenTodoItem: (ListId, TodoItemId) -> Unit,
    viewModel: HomeViewModel = koinViewModel(),
) {
    // Lifecycle-aware collection stops reading the flow while the screen is below STARTED and
    // resumes with the latest state afterwards.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Only the head of the completions queue is shown at a time, so several quick completions
    // appear one after another, not all together.
    val completion = uiState.completions.firstOrNull()
    // Keying the effect on the head entry cancels the running snackbar coroutine whenever that
    // entry changes and starts a new one for the new head.
    LaunchedEffect(completion) {
        if (completion == null) return@LaunchedEffect
        // Starts as null so that a cancelled or failed snackbar counts as "no undo" in the finally
        // block.
        var result: SnackbarResult? = null
        // The finally block reports the completion even when the coroutine is cancelled, for
        // example when the key changes or the screen leaves composition. Without it, the view
        // model would never hear that the entry was handled.
        try {
            result = snackbarHostState.showUndo("\"${completion.title}\" completed", DEFAULT_UNDO_WINDOW)
        } finally {
            // Undo is requested only when the user tapped the snackbar action; a timeout, a
            // dismissal or a cancellation all pass false.
            viewModel.onCompletionShown(completion, undoRequested = result == SnackbarResult.ActionPerformed)
        }
    }
    HomeScreen(
        uiState = uiState,
        snackbarHostState = snackbarHostState,
        onCheck = viewModel::onCheck,
        onSortModeSelected = viewModel::onSortModeSelected,
        onFiltersToggle = viewModel::onFiltersToggle,
        onFilterChange = viewModel::onFilterChange,
        onOpenTodoItem = { item -> onOpenTodoItem(item.listId, item.id) },
        banner = { UpdateBanner() },
    )
}

@Composable
internal fun HomeScreen(
    uiState: HomeUiState,
    snackbarHostState: SnackbarHostState,
    onCheck: (TodoItem) -> Unit,
    onSortModeSelected: (HomeSortMode) -> Unit,
    onFiltersToggle: () -> Unit,
    onFilterChange: (TodoItemFilter) -> Unit,
    onOpenTodoItem: (TodoItem) -> Unit,
    banner: @Composable () -> Unit = {},
) {
    Scaffold(
        topBar = {
            AppTopBar(
                title = "Home",
                actions = {
                    FilterButton(uiState.filter, uiState.filtersExpanded, onFiltersToggle)
                    SortMenuButton(onSortModeSelected)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { contentPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(contentPadding)) {
            // Defaults to an empty slot, so the preview and callers that pass no banner render
            // nothing here.
            banner()
            // The error text appears above the filters only while `refreshError` is non-null; the
            // list below still renders.
            uiState.refreshError?.let { error ->
                Text(
                    text = error,
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // `showMine` is set to true on this screen, which is the only place the shown code
            // sets it.
            FilterPanel(
                expanded = uiState.filtersExpanded,
                filter = uiState.filter,
                showMine = true,
                onChange = onFilterChange,
            )
            // The weight gives this area all the column height left after the banner, error and
            // panel. The toggle callback also serves as its close action.
            BelowFilterPanel(
                panelOpen = uiState.filtersExpanded,
                onClosePanel = onFiltersToggle,
                modifier = Modifier.weight(1f),
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    ActiveFilterRow(uiState.filter, onFilterChange)
                    HomeContent(
                        uiState,
                        onOpenTodoItem,
                        onCheck,
                        onClearFilters = { onFilterChange(TodoItemFilter.NONE) },
                    )
                }
            }
        }
    }
}

@Composable
private fun HomeContent(
    uiState: HomeUiState,
    onOpenTodoItem: (TodoItem) -> Unit,
    onCheck: (TodoItem) -> Unit,
    onClearFilters: () -> Unit,
) {
    // Branch order decides which message wins. If items are empty, `allListsOffHome` is true and a
    // filter is active, the lists-off-Home message shows and the no-matches message does not. An
    // empty, unfiltered Home with some visible list falls through to `EmptyHomeMessage`.
    when {
        // Nothing is shown while loading.
        uiState.isLoading -> Unit

        uiState.items.isEmpty() && uiState.allListsOffHome -> AllListsOffHomeMessage()

        uiState.items.isEmpty() && uiState.filter.isActive ->
            NoFilterMatches(onClearFilters = onClearFilters)

        uiState.items.isEmpty() -> EmptyHomeMessage()

        else ->
            LazyColumn(contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
                // Rows are keyed by the item's id value, so a row keeps its identity and state
                // when a new sort mode or filter reorders the list. Duplicate ids in `items` would
                // break this keying.
                items(uiState.items, key = { it.item.id.value }) { entry ->
                    HomeTodoItemContent(
                        entry = entry,
                        onOpenTodoItem = onOpenTodoItem,
                        onCheck = onCheck,
                    )
                }
            }
    }
}

@Composable
private fun SortMenuButton(onSortModeSelected: (HomeSortMode) -> Unit) {
    // Menu visibility is local to this button and kept only by `remember`, so it resets to closed
    // if the activity is recreated.
    var expanded by remember { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { expanded = true }) {
            SortMenuIcon()
        }
        CynoroDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Adds one menu entry per `HomeSortMode` value, in declaration order. Each click
            // closes the menu before reporting the chosen mode.
            HomeSortMode.entries.forEach { mode ->
                DropdownMenuItem(
                    text = { Text("Sort by ${mode.displayName()}") },
                    onClick = {
                        expanded = false
                        onSortModeSelected(mode)
                    },
                )
            }
        }
    }
}

@Composable
private fun SortMenuIcon() {
    Icon(Icons.AutoMirrored.Outlined.Sort, contentDescription = "Sort")
}

/**
 * The `when` has no else branch, so adding a new `HomeSortMode` value fails to compile until it
 * gets a label here.
 */
private fun HomeSortMode.displayName(): String =
    when (this) {
        HomeSortMode.DUE_DATE -> "Due Date"
        HomeSortMode.PRIORITY -> "Priority"
        HomeSortMode.URGENCY -> "Urgency"
    }

@Composable
private fun EmptyHomeMessage() {
    EmptyState(
        icon = Icons.Outlined.Inbox,
        text = "No Items yet — add one from a List.",
    )
}

@Composable
private fun AllListsOffHomeMessage() {
    Box(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text =
                "All your Lists are kept off Home — edit a List and switch on " +
                    "\"Show on my Home\" to see its items here.",
        )
    }
}

@Composable
@Preview
private fun HomeScreenPreview() {
    // A fixed timestamp keeps the preview the same on every render.
    val epoch = kotlin.time.Instant.fromEpochSeconds(0)
    val groceries =
        TodoList(
            id = ListId("l1"),
            name = "Groceries",
            emojiIcon = "🛒",
            role = Role.ADMIN,
            orderingKey = "a0",
        )
    val home =
        TodoList(
            id = ListId("l2"),
            name = "Home",
            emojiIcon = "🏠",
            role = Role.ADMIN,
            orderingKey = "a1",
        )

    CynoroTheme {
        // A loaded state with two items from different lists, one with `Priority.HIGH` and one
        // with no priority, so both row styles can be seen.
        val state =
            HomeUiState(
                isLoading = false,
                items =
                    listOf(
                        HomeTodoItem(
                            item = previewItem(epoch, "1", groceries.id, "Buy milk", Priority.HIGH),
                            list = groceries,
                        ),
                        HomeTodoItem(
                            item = previewItem(epoch, "2", home.id, "Water plants", null),
                            list = home,
                        ),
                    ),
            )
        val snackbarHostState = remember { SnackbarHostState() }
        HomeScreen(
            uiState = state,
            snackbarHostState = snackbarHostState,
            onCheck = {},
            onSortModeSelected = {},
            onFiltersToggle = {},
            onFilterChange = {},
            onOpenTodoItem = {},
        )
    }
}

/**
 * Builds a minimal item whose ordering key is the id prefixed with "a", so id "1" gives "a1",
 * matching the style of the preview lists' keys.
 */
private fun previewItem(
    time: Instant,
    id: String,
    listId: ListId,
    title: String,
    priority: Priority?,
) = TodoItem(
    id = TodoItemId(id),
    listId = listId,
    title = title,
    description = null,
    dueDate = null,
    dueTime = null,
    priority = priority,
    orderingKey = "a$id",
    createdAt = time,
    updatedAt = time,
)
