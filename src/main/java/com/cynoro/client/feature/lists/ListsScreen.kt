/*
 * Draws the Lists tab as a column of List bookmarks beside a content pane, and routes user events
 * to ListsViewModel. The stateful ListsScreen collects the view model's state and shows queued
 * messages one at a time as snackbars, marking each as shown only after it is dismissed. It also
 * wraps the stateless ListsScreen in a shared drop-target registry with a drag overlay on top, and
 * opens the create sheet while a form exists. The stateless overload picks the bookmark column
 * width from the window width and chooses which pane to show from the open tab.
 */
package com.cynoro.client.feature.lists

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.cynoro.client.core.designsystem.component.AppTopBar
import com.cynoro.client.core.designsystem.component.DragOverlay
import com.cynoro.client.core.designsystem.component.DropTargets
import com.cynoro.client.core.designsystem.component.EmptyState
import com.cynoro.client.core.designsystem.component.IconBookmarkColumnWidth
import com.cynoro.client.core.designsystem.component.ListFormActions
import com.cynoro.client.core.designsystem.component.ListFormSheet
import com.cynoro.client.core.designsystem.component.LocalDropTargets
import com.cynoro.client.core.designsystem.component.NamedBookmarkColumnWidth
import com.cynoro.client.core.designsystem.theme.CynoroTheme
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.TodoList

/** Window width from which the bookmark column uses the icon width instead of the narrow rail. */
private val WIDE_WINDOW = 600.dp

/** The narrow rail width when bookmark names are hidden below wide windows. */
private val NARROW_COLUMN = 48.dp

/**
 * The Lists tab, stateful: collects [ListsViewModel.uiState], shows each pending [ListsMessage] as a
 * snackbar and then marks it shown, renders the create [ListFormSheet] while its form is open, and
 * delegates everything else to the stateless [ListsScreen].
 */
@Composable
fun ListsScreen(
    viewModel: ListsViewModel,
    showBookmarkNames: Boolean,
    listPane: @Composable (ListId, (Boolean) -> Unit) -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so snackbars and sheets only react
    // to state while the screen is visible.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Only the head of the message queue is shown, so messages appear one after another rather
    // than stacking.
    val message = state.messages.firstOrNull()
    // Keyed on the head message: when onMessageShown removes it, the next message becomes the key
    // and the effect restarts for it. If the key changes while a snackbar is up, this coroutine is
    // cancelled before onMessageShown runs.
    LaunchedEffect(message) {
        // The effect still launches when the queue is empty, because null is a valid key; it
        // simply does nothing.
        if (message == null) return@LaunchedEffect
        when (message) {
            is ListsMessage.ReorderFailed ->
                snackbarHostState.showSnackbar("Couldn't move that List \u2014 " + message.reason.text)
            is ListsMessage.ListGone ->
                snackbarHostState.showSnackbar("That List no longer exists.")
            is ListsMessage.InvitationGone ->
                snackbarHostState.showSnackbar("That invitation was withdrawn or has expired.")
            is ListsMessage.InvitationFailed ->
                snackbarHostState.showSnackbar("Couldn't answer the invitation \u2014 " + message.reason.text)
        }
        // Runs only after showSnackbar returns, once the snackbar is dismissed or times out.
        // Calling it earlier would remove the message from state, change the key and cancel the
        // snackbar that is showing.
        viewModel.onMessageShown(message)
    }

    // Drop targets shared by the bookmarks and the drag overlay.
    val dropTargets = remember { DropTargets() }
    // Descendants read the same DropTargets instance through LocalDropTargets, so bookmarks and
    // the overlay agree on where drops can land.
    CompositionLocalProvider(LocalDropTargets provides dropTargets) {
        // The Box stacks its children in order, so the overlay declared after the screen is drawn
        // above it.
        Box(contentAlignment = Alignment.TopStart) {
            // The slot is adapted from the two-argument form to the one-argument form by binding
            // the view model's onListClosed as the pane's second argument.
            ListsScreen(
                uiState = state,
                snackbarHostState = snackbarHostState,
                bookmarkActions = BookmarkActions(
                    onOpen = viewModel::onBookmarkClick,
                    onOpenInvitations = viewModel::onInvitationsClick,
                    onCreate = viewModel::onCreateListClick,
                    onReorder = viewModel::onReorder,
                ),
                invitationActions = InvitationActions(
                    onAccept = viewModel::onAcceptInvite,
                    onDecline = viewModel::onDeclineInvite,
                ),
                showBookmarkNames = showBookmarkNames,
                listPane = { id -> listPane(id, viewModel::onListClosed) },
            )
            // Drawn last so a dragged item can appear over both the bookmark column and the pane.
            DragOverlay(dropTargets)
        }
    }

    // The sheet exists only while createSheet is non-null; submitting or dismissing goes back to
    // the view model, which decides when the form is cleared.
    state.createSheet?.let { form ->
        ListFormSheet(
            title = "New List",
            submitLabel = "Create",
            form = form,
            actions = ListFormActions(
                onNameChange = viewModel::onNameChange,
                onIconChange = viewModel::onIconChange,
                onColourChange = viewModel::onColourChange,
                onShowOnHomeChange = viewModel::onShowOnHomeChange,
                onSubmit = viewModel::onCreateSubmit,
                onDismiss = viewModel::onCreateSheetDismiss,
            ),
        )
    }
}

/**
 * The stateless Lists surface: a bookmark column beside the content pane. The column is name-width
 * when [showBookmarkNames] is set, icon-width at width ≥ [WIDE_WINDOW], and a narrow rail below that.
 * The pane shows a List's contents, the invitations surface when [OpenTab.InvitationsTab] is open,
 * or an action-led empty state once loading has finished.
 */
@Composable
fun ListsScreen(
    uiState: ListsUiState,
    snackbarHostState: SnackbarHostState,
    bookmarkActions: BookmarkActions,
    invitationActions: InvitationActions = InvitationActions(),
    showBookmarkNames: Boolean = false,
    listPane: @Composable (ListId) -> Unit,
) {
    // The Scaffold hosts the snackbar, and its inner padding is applied once below.
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { innerPadding ->
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding),
        ) {
            // For example, names off with maxWidth 400.dp gives false, and 700.dp gives true; with
            // names on it is true at any width.
            val wide = showBookmarkNames || maxWidth >= WIDE_WINDOW
            // With names shown, the named width wins regardless of wide; otherwise 700.dp gives
            // IconBookmarkColumnWidth and 400.dp gives NARROW_COLUMN.
            val columnWidth = if (showBookmarkNames) NamedBookmarkColumnWidth else if (wide) IconBookmarkColumnWidth else NARROW_COLUMN
            Row(Modifier.fillMaxSize()) {
                // Only the invitation count reaches the column; the full invitations go to the
                // panes.
                BookmarksColumn(
                    lists = uiState.lists,
                    open = uiState.open,
                    invitationCount = uiState.invitations.size,
                    width = columnWidth,
                    actions = bookmarkActions,
                    showNames = showBookmarkNames,
                )
                VerticalDivider(
                    color = MaterialTheme.colorScheme.outline,
                )
                // weight(1f) gives the pane all the row width left after the column and the
                // divider.
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // The when is exhaustive over the OpenTab cases handled here, so a new OpenTab
                    // case has to be added here too.
                    when (val open = uiState.open) {
                        is OpenTab.ListTab -> key(open.listId) { listPane(open.listId) }
                        OpenTab.InvitationsTab -> InvitationsPane(uiState, invitationActions)
                        // While loading, the Empty tab renders nothing, so the empty state does
                        // not flash before Lists arrive.
                        OpenTab.Empty -> if (!uiState.isLoading) {
                            EmptyListsPane(uiState, invitationActions, onCreate = bookmarkActions.onCreate)
                        }
                    }
                }
            }
        }
    }
}

/** The Invitations surface: a top bar, any refresh error and the invitations list. */
@Composable
private fun InvitationsPane(
    uiState: ListsUiState,
    actions: InvitationActions,
) {
    Column(Modifier.fillMaxSize()) {
        AppTopBar("Invitations")
        RefreshError(uiState.refreshError)
        // The trailing false replaces the default that EmptyListsPane relies on when it calls the
        // same section.
        InvitationsSection(uiState.invitations, uiState.responding, actions, false)
    }
}

/** The action-led empty state, shown when no tab is open and loading has finished. */
@Composable
private fun EmptyListsPane(
    uiState: ListsUiState,
    actions: InvitationActions,
    onCreate: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        AppTopBar("Lists")
        RefreshError(uiState.refreshError)
        InvitationsSection(uiState.invitations, uiState.responding, actions)
        // The weight lets the empty state fill whatever height the top bar, the error and the
        // invitations leave.
        EmptyState(
            icon = Icons.Outlined.FormatListBulleted,
            text = "No Lists yet.",
            modifier = Modifier.weight(1f),
            action = { FilledTonalButton(onClick = onCreate) { Text("Create a List") } },
        )
    }
}

/** A refresh failure shown inline in the error colour. */
@Composable
private fun RefreshError(message: String?) {
    // A null message means the last refresh succeeded or none has failed, and nothing is drawn.
    if (message != null) {
        Text(
            text = message,
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.error,
        )
    }
}

@Preview
@Composable
private fun ListsScreenPreview() {
    // Wrapping in the app theme makes the preview use the colour scheme that the divider and the
    // error text read.
    CynoroTheme {
        ListsScreenPreviewContent()
    }
}

/** Sample content for the preview: two Lists with the first one open. */
@Composable
private fun ListsScreenPreviewContent() {
    // The orderingKey values "a" and "b" put Groceries before Work.
    val lists = listOf(
        TodoList(id = ListId("1"), name = "Groceries", emojiIcon = "🛒", role = Role.OWNER, orderingKey = "a"),
        TodoList(id = ListId("2"), name = "Work", emojiIcon = "💼", role = Role.EDITOR, orderingKey = "b"),
    )
    // Passing an empty listPane means the preview shows only the bookmark column, the divider and
    // a blank pane for the open List.
    ListsScreen(
        uiState = ListsUiState(isLoading = false, lists = lists, open = OpenTab.ListTab(lists.first().id)),
        snackbarHostState = remember { SnackbarHostState() },
        bookmarkActions = BookmarkActions(),
        listPane = {},
    )
}
