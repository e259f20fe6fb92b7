/*
 * Turns the view model's UI state into one List's screen and sends each user action back to the
 * view model, mostly as method references. The references are grouped into FilterActions,
 * ArchiveActions and RowDrops holders, remembered per view model, so children get the same
 * callback objects across recompositions. Side effects run in LaunchedEffects keyed on state: the
 * closing reason, the head of the message queue and the new-item request counter. Messages are
 * taken one at a time and each is handed back through onMessageShown before the next appears.
 * ListDialogs and the create sheet are composed after the Scaffold, not inside its content.
 */
package com.cynoro.client.feature.listdetail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Sort
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.data.repository.DEFAULT_UNDO_WINDOW
import com.cynoro.client.core.designsystem.component.ActiveFilterRow
import com.cynoro.client.core.designsystem.component.AppTopBar
import com.cynoro.client.core.designsystem.component.BelowFilterPanel
import com.cynoro.client.core.designsystem.component.CynoroDropdownMenu
import com.cynoro.client.core.designsystem.component.FilterButton
import com.cynoro.client.core.designsystem.component.FilterPanel
import com.cynoro.client.core.designsystem.component.NoFilterMatches
import com.cynoro.client.core.designsystem.component.TodoItemRow
import com.cynoro.client.core.designsystem.component.TourSpot
import com.cynoro.client.core.designsystem.component.rememberDragReorderState
import com.cynoro.client.core.designsystem.component.showUndo
import com.cynoro.client.core.designsystem.component.tourSpot
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.ResortCriterion
import com.cynoro.client.core.model.TodoItemFilter
import com.cynoro.client.core.model.TodoItemId

/**
 * One List, stateful: the header with the List's name, filter, resort and menu; the active items
 * (tick to complete, drag to reorder or onto another List's bookmark to move); the upcoming
 * items; the archive section; the list dialogs; the snackbars with their undo; and the
 * quick-create sheet, opened by the add button or by a change of [newTodoItemRequests].
 */
@Composable
fun ListDetailScreen(
    viewModel: ListDetailViewModel,
    createSheet: @Composable (onDismiss: () -> Unit) -> Unit,
    onOpenTodoItem: (TodoItemId) -> Unit,
    onOpenArchivedTodoItem: (TodoItemId) -> Unit,
    onOpenMembers: () -> Unit,
    onClosed: (ListDetailClosed) -> Unit,
    newTodoItemRequests: Int = 0,
    newTodoItemShortcut: String? = null,
) {
    // Collection pauses while the lifecycle is below STARTED, and the latest state is delivered
    // when it resumes.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Remembered so the snackbar queue survives recomposition; the message effect and the
    // SnackbarHost share this one instance.
    val snackbarHostState = remember { SnackbarHostState() }

    // The closing reason is reported once it is set; the List is gone from this screen then.
    LaunchedEffect(uiState.closed) {
        // Null means the List is still open. The effect restarts only when closed changes, so each
        // distinct reason is passed on once, not on every recomposition.
        uiState.closed?.let(onClosed)
    }

    // Only the oldest message is shown; the next one waits until it has been reported back.
    val message = uiState.messages.firstOrNull()
    // Keyed on the head message. When the view model drops it, the key changes, this coroutine is
    // cancelled and a new one starts with the next message. Leaving composition mid-snackbar
    // cancels it too.
    LaunchedEffect(message) {
        if (message == null) return@LaunchedEffect
        var undone = false
        // Reported in finally, so a snackbar cut short still counts as shown and not undone.
        try {
            // Suspends until the snackbar is dismissed, its action is taken or its duration ends.
            undone = showMessage(snackbarHostState, message)
        } finally {
            viewModel.onMessageShown(message, undoRequested = undone)
        }
    }

    // The count seen when the pane opened counts as handled; each later change opens the sheet.
    var creating by remember { mutableStateOf(false) }
    // Starts from the count at first composition. Example: the pane opens with 3, the effect sees
    // 3 == 3 and opens nothing; the count becomes 4, so handledRequests becomes 4 and the sheet
    // opens.
    var handledRequests by remember { mutableStateOf(newTodoItemRequests) }
    LaunchedEffect(newTodoItemRequests) {
        if (newTodoItemRequests != handledRequests) {
            handledRequests = newTodoItemRequests
            creating = true
        }
    }

    // Method references like viewModel::onFiltersToggle are new objects on each composition.
    // Remembering the holder keeps them stable until the view model itself changes.
    val filterActions = remember(viewModel) {
        FilterActions(onToggle = viewModel::onFiltersToggle, onChange = viewModel::onFilterChange)
    }
    // Also keyed on onOpenArchivedTodoItem, which comes from the caller. A new lambda from the
    // caller rebuilds the holder instead of keeping the old one.
    val archiveActions = remember(viewModel, onOpenArchivedTodoItem) {
        ArchiveActions(
            onShowArchivedChange = viewModel::onShowArchivedChange,
            onLoadMore = viewModel::onLoadMoreArchived,
            onOpen = onOpenArchivedTodoItem,
            onRestore = viewModel::onRestore,
        )
    }

    // The title is blank until the List has loaded. Leave and Delete are passed only when
    // canLeaveList and canDeleteList allow them, so the menu leaves them out otherwise.
    Scaffold(
        topBar = {
            AppTopBar(
                title = uiState.list?.name.orEmpty(),
                actions = {
                    FilterButton(uiState.filter, uiState.filtersExpanded, filterActions.onToggle)
                    ResortMenuButton(viewModel::onResort)
                    ListDetailMenuButton(
                        onOpenMembers = onOpenMembers,
                        archiveShown = uiState.archive.shown,
                        onShowArchivedChange = viewModel::onShowArchivedChange,
                        onEditList = viewModel::onEditListClick,
                        onLeaveList = if (uiState.canLeaveList) viewModel::onLeaveListClick else null,
                        onDeleteList = if (uiState.canDeleteList) viewModel::onDeleteListClick else null,
                    )
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { creating = true },
                modifier = Modifier.tourSpot(TourSpot.NewTodoItem),
            ) {
                // A null shortcut gives "New item"; otherwise the shortcut text is appended in
                // parentheses for screen readers.
                val label = newTodoItemShortcut?.let { "New item ($it)" } ?: "New item"
                Icon(Icons.Outlined.Add, contentDescription = label)
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { contentPadding ->
        Column(Modifier.fillMaxSize().padding(contentPadding)) {
            // A refresh error sits above the filters and leaves the cached items in place.
            uiState.refreshError?.let { error ->
                Text(
                    text = error,
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // The "mine" filter option is offered only when the state's canFilterMine is set.
            FilterPanel(
                expanded = uiState.filtersExpanded,
                filter = uiState.filter,
                showMine = uiState.canFilterMine,
                onChange = filterActions.onChange,
            )
            // weight(1f) gives the item area whatever height is left after the error text and the
            // panel. onClosePanel is the same onFiltersToggle the filter button uses.
            BelowFilterPanel(
                panelOpen = uiState.filtersExpanded,
                onClosePanel = filterActions.onToggle,
                modifier = Modifier.weight(1f),
            ) {
                Column(Modifier.fillMaxSize()) {
                    // Filter changes from this row go through the same onChange as the panel, so
                    // both stay in step with uiState.filter.
                    ActiveFilterRow(uiState.filter, filterActions.onChange)
                    ListDetailItems(
                        uiState = uiState,
                        viewModel = viewModel,
                        onOpenTodoItem = onOpenTodoItem,
                        archiveActions = archiveActions,
                        onClearFilters = { filterActions.onChange(TodoItemFilter.NONE) },
                    )
                }
            }
        }
    }

    // Composed outside the Scaffold and driven only by uiState, so dialog visibility is decided by
    // the view model.
    ListDialogs(uiState, viewModel)

    // The sheet stays composed while creating is true. The add button and a new request both set
    // it, and only the sheet's dismiss callback clears it.
    if (creating) createSheet { creating = false }
}

/**
 * The items, then the upcoming ones, then the archive section while it is shown.
 */
@Composable
private fun ListDetailItems(
    uiState: ListDetailUiState,
    viewModel: ListDetailViewModel,
    onOpenTodoItem: (TodoItemId) -> Unit,
    archiveActions: ArchiveActions,
    onClearFilters: () -> Unit,
) {
    // Nothing is shown until the first load has arrived.
    if (uiState.isLoading) return
    // Remembered per view model so the drag state gets the same reorder and move callbacks on
    // every composition.
    val drops = remember(viewModel) {
        RowDrops(reorder = viewModel::onReorder, moveToList = viewModel::onMoveToList)
    }
    // A row dropped on a bookmark hands over that bookmark's key, the List's id.
    val drag = rememberDragReorderState(
        items = uiState.items,
        key = { it.id },
        onDropOnTarget = { item, key -> (key as? ListId)?.let { drops.moveToList(item, it) } },
        label = { it.title },
        onMove = drops.reorder,
    )
    // Built on each composition and called once per index inside the items block below, with the
    // LazyItemScope passed as its first argument.
    val rowContent = TodoItemsIndexedItem(
        items = uiState.items,
        onOpenTodoItem = onOpenTodoItem,
        uiState = uiState,
        dragState = drag,
        drops = drops,
        onCheck = viewModel::onCheck,
    )
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    ) {
        // Keyed by item id, so rows keep their state while a drag or reorder changes their
        // positions.
        items(
            count = uiState.items.size,
            key = TodoItemsIndexedKey({ _, item -> item.id.value }, uiState.items),
            contentType = TodoItemsIndexedContentType(uiState.items),
        ) { index -> rowContent(this, index) }

        // An empty active list shows one placeholder item. It tells the user to clear filters when
        // a filter is active, and how to add an item otherwise.
        if (uiState.items.isEmpty()) {
            item {
                if (uiState.filter.isActive) {
                    NoFilterMatches(onClearFilters = onClearFilters)
                } else {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        Text("No items yet — add one with +.")
                    }
                }
            }
        }

        // The header and rows appear only when upcoming items exist. Those rows can only be
        // opened: no checkbox and no drag.
        if (uiState.upcoming.isNotEmpty()) {
            item {
                Text(
                    "Upcoming",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(start = 8.dp, top = 16.dp),
                )
            }
            // The prefix keeps these keys apart from the active rows' keys. An item id present in
            // both lists, such as "7", yields "7" and "upcoming-7", and LazyColumn rejects
            // duplicate keys.
            items(uiState.upcoming.size, key = { "upcoming-" + uiState.upcoming[it].id.value }) { index ->
                val item = uiState.upcoming[index]
                TodoItemRow(item = item, onOpen = { onOpenTodoItem(item.id) })
            }
        }

        // The whole archive section, with all its loaded rows and its footer, is one lazy item.
        if (uiState.archive.shown) {
            item { ArchiveSection(uiState.archive, archiveActions) }
        }
    }
}

/** Resorts the whole List by one criterion; the snackbar that follows offers an undo. */
@Composable
private fun ResortMenuButton(onResort: (ResortCriterion) -> Unit) {
    // Local to this button, so opening it has no effect on the view model; picking a criterion
    // closes it first.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.AutoMirrored.Outlined.Sort, contentDescription = "Sort the List")
        }
        CynoroDropdownMenu(expanded, { expanded = false }) {
            // One entry per ResortCriterion, in declaration order.
            ResortCriterion.entries.forEach { criterion ->
                DropdownMenuItem(
                    text = { Text("Sort by ${criterion.label}") },
                    onClick = {
                        expanded = false
                        onResort(criterion)
                    },
                )
            }
        }
    }
}

/**
 * Shows one message as a snackbar; returns whether its undo was taken. Only completions and
 * resorts offer an undo.
 */
private suspend fun showMessage(snackbarHostState: SnackbarHostState, message: ListDetailMessage): Boolean =
    when (message) {
        is ListDetailMessage.ItemCompleted ->
            snackbarHostState.showUndo("\"${message.title}\" completed", DEFAULT_UNDO_WINDOW) ==
                SnackbarResult.ActionPerformed
        is ListDetailMessage.ResortApplied ->
            snackbarHostState.showUndo("Sorted by ${message.criterion.label}", DEFAULT_UNDO_WINDOW) ==
                SnackbarResult.ActionPerformed
        else -> {
            // No action label is given, so the result is ignored and the undo flag is always false
            // here.
            snackbarHostState.showSnackbar(message.text())
            false
        }
    }

/** The snackbar text of a message without an undo. */
private fun ListDetailMessage.text(): String =
    when (this) {
        is ListDetailMessage.ItemCompleted -> "\"$title\" completed"
        is ListDetailMessage.ResortApplied -> "Sorted by ${criterion.label}"
        is ListDetailMessage.ResortFailed -> "Couldn't sort the List \u2014 " + reason.text
        is ListDetailMessage.DeleteListFailed -> "Couldn't delete the List \u2014 " + reason.text
        is ListDetailMessage.LeaveListFailed ->
            if (lastAdmin) {
                "A List needs at least one Admin \u2014 promote someone else first."
            } else {
                "Couldn't leave the List \u2014 " + reason.text
            }
        is ListDetailMessage.ReorderFailed -> "Couldn't move that item \u2014 " + reason.text
        is ListDetailMessage.ItemRestored -> "\"${item.title}\" restored"
        is ListDetailMessage.RestoreFailed -> "Couldn't restore \"$title\" \u2014 " + reason.text
        is ListDetailMessage.ItemMoved -> "\"${item.title}\" moved to $targetName"
        is ListDetailMessage.MoveFailed -> "Couldn't move \"$title\" \u2014 " + reason.text
    }

/**
 * Lower case so it reads inside "Sort by …" in the menu and the snackbar. The when has no else, so
 * a new criterion must get a label here before it compiles.
 */
private val ResortCriterion.label: String
    get() = when (this) {
        ResortCriterion.DUE_DATE -> "due date"
        ResortCriterion.PRIORITY -> "priority"
    }
