package com.cynoro.client.feature.todoitem.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.data.repository.DEFAULT_UNDO_WINDOW
import com.cynoro.client.core.designsystem.component.AppTopBar
import com.cynoro.client.core.designsystem.component.AssigneeBadges
import com.cynoro.client.core.designsystem.component.AttachmentRow
import com.cynoro.client.core.designsystem.component.formatFileSize
import com.cynoro.client.core.designsystem.component.repeatSummary
import com.cynoro.client.core.designsystem.component.showUndo
import com.cynoro.client.core.designsystem.component.todoItemSubtitle
import com.cynoro.client.core.designsystem.theme.CynoroTheme
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.SubitemId
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.TodoList
import com.mikepenz.markdown.m3.Markdown
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * Detail view of a TodoItem: title, meta lines, assignees, description,
 * checkable subitems, attachments and the public link, with edit and a menu
 * (move, duplicate, delete) in the top bar, or restore for an archived item.
 * Editing is delegated to [onEdit] (offered when [showEdit]); deleting shows a
 * confirmation dialog and pops back via [onBack] once the TodoItem is deleted.
 *
 * Subitem toggles go straight to the view model, without an edit mode.
 */
@Composable
fun TodoItemViewScreen(
    viewModel: TodoItemViewViewModel,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    showEdit: Boolean = true,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // changes arriving in the background are only picked up after the screen returns.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Remembered so the host and its queued snackbars survive recomposition; the same instance
    // goes to the stateless screen, so snackbars raised by these effects appear in its Scaffold.
    val snackbarHostState = remember { SnackbarHostState() }
    // The clipboard is read here in composition because the effect below runs as a coroutine,
    // where composition locals cannot be read.
    val clipboard = LocalClipboardManager.current

    // Keyed on the flag, so the effect restarts only when isDeleted changes and onBack fires once,
    // when it turns true.
    LaunchedEffect(uiState.isDeleted) {
        if (uiState.isDeleted) onBack()
    }

    // A link to copy goes to the clipboard once; the view model then turns it into a notice.
    LaunchedEffect(uiState.linkToCopy) {
        uiState.linkToCopy?.let { url ->
            clipboard.setText(AnnotatedString(url))
            // The acknowledgement comes after the clipboard write, so the view model hears of the
            // copy only once it is done.
            viewModel.onLinkCopied()
        }
    }
    // showSnackbar suspends until the snackbar leaves the screen, so onNoticeShown runs only
    // afterwards; if the notice changes first, the effect is cancelled and restarted, and the
    // replaced notice is never acknowledged.
    LaunchedEffect(uiState.notice) {
        uiState.notice?.let { notice ->
            snackbarHostState.showSnackbar(notice)
            viewModel.onNoticeShown()
        }
    }
    // The copy stays unless Undo is tapped within the undo window.
    LaunchedEffect(uiState.duplicate) {
        if (uiState.duplicate != null) {
            // Only an ActionPerformed result undoes; any other outcome of showUndo, such as a
            // dismissal or the window running out, acknowledges the duplicate instead.
            if (snackbarHostState.showUndo("Duplicated", DEFAULT_UNDO_WINDOW) == SnackbarResult.ActionPerformed) {
                viewModel.onUndoDuplicate()
            } else {
                viewModel.onDuplicateShown()
            }
        }
    }

    // Public link actions are always passed from here, so the link section appears whenever an
    // item is loaded; the preview leaves them out and hides it.
    TodoItemViewScreen(
        uiState = uiState,
        onBack = onBack,
        onEdit = onEdit,
        onToggleSubitem = viewModel::onToggleSubitem,
        onDeleteClick = viewModel::onDeleteClick,
        onOpenAttachment = viewModel::onOpenAttachment,
        onSaveAttachment = viewModel::onSaveAttachment,
        showEdit = showEdit,
        onMoveClick = viewModel::onMoveClick,
        onDuplicateClick = viewModel::onDuplicateClick,
        publicLinkActions = PublicLinkActions(
            create = viewModel::onCreatePublicLink,
            copy = viewModel::onCopyPublicLink,
            revoke = viewModel::onRevokePublicLink,
        ),
        onRestoreClick = viewModel::onRestoreClick,
        onDeleteAttachment = viewModel::onDeleteAttachment,
        snackbarHostState = snackbarHostState,
    )

    // The dialog stays up while choosingMoveTarget is true; picking a list or cancelling only
    // reports to the view model, which decides when the flag clears.
    if (uiState.choosingMoveTarget) {
        MoveTargetDialog(
            targets = uiState.moveTargets,
            onMoveTo = viewModel::onMoveTo,
            onDismiss = viewModel::onMoveDismiss,
        )
    }

    // The preview's warning is confirmed before the item is restored.
    uiState.restoreWarning?.let { warning ->
        AlertDialog(
            onDismissRequest = viewModel::onRestoreDismiss,
            confirmButton = {
                TextButton(onClick = viewModel::onRestoreConfirm) { Text("Restore") }
            },
            dismissButton = {
                TextButton(onClick = viewModel::onRestoreDismiss) { Text("Cancel") }
            },
            title = { Text("Restore this Item?") },
            text = { Text(warning) },
        )
    }

    // The message depends on whether the item repeats; with no item loaded, repeat reads as null
    // and the plain wording is used.
    if (uiState.confirmingDelete) {
        AlertDialog(
            onDismissRequest = viewModel::onDeleteDismiss,
            confirmButton = {
                TextButton(onClick = viewModel::onDeleteConfirm) {
                    // The error color marks the confirm button as destructive.
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::onDeleteDismiss) { Text("Cancel") }
            },
            title = { Text("Delete this task?") },
            text = {
                Text(
                    if (uiState.item?.repeat != null) {
                        "It will be gone for good, and it stops repeating."
                    } else {
                        "It will be gone for good. This can't be undone."
                    },
                )
            },
        )
    }
}

/**
 * Takes everything as parameters so it can be drawn without a view model, as the preview does; the
 * optional actions default to no-ops, and a locally remembered host is used when none is passed.
 */
@Composable
internal fun TodoItemViewScreen(
    uiState: TodoItemViewUiState,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onToggleSubitem: (Subitem) -> Unit,
    onDeleteClick: () -> Unit,
    onOpenAttachment: (Attachment) -> Unit,
    onSaveAttachment: (Attachment) -> Unit,
    showEdit: Boolean = true,
    onMoveClick: () -> Unit = {},
    onDuplicateClick: () -> Unit = {},
    publicLinkActions: PublicLinkActions? = null,
    onRestoreClick: () -> Unit = {},
    onDeleteAttachment: (Attachment) -> Unit = {},
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
) {
    // A local copy lets the null checks below smart-cast the item to non-null.
    val item = uiState.item
    Scaffold(
        topBar = {
            AppTopBar(title = item?.title.orEmpty(), onBack = onBack) {
                // Edit and the menu stay hidden while there is no item (still loading or missing)
                // and when the item is read-only, so no action can fire without a loaded item.
                if (item != null && !uiState.isReadOnly) {
                    // Only the edit icon depends on showEdit; the menu is shown either way.
                    if (showEdit) {
                        IconButton(onClick = onEdit) {
                            Icon(Icons.Outlined.Edit, contentDescription = "Edit")
                        }
                    }
                    TodoItemMenu(
                        uiState = uiState,
                        actions = TodoItemMenuActions(move = onMoveClick, duplicate = onDuplicateClick, delete = onDeleteClick),
                    )
                }
                // An archived item offers only its restore.
                if (uiState.canRestore) {
                    // Disabled while a restore runs, so a second tap cannot start another one.
                    TextButton(onClick = onRestoreClick, enabled = !uiState.restoring) { Text("Restore") }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        when {
            // While loading, the content area stays empty and only the top bar shows.
            uiState.isLoading -> Unit
            item == null -> Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                // A load error takes priority over the generic missing-item text.
                Text(uiState.errorMessage ?: "This TodoItem no longer exists.")
            }
            else -> TodoItemDetails(
                item = item,
                uiState = uiState,
                onToggleSubitem = onToggleSubitem,
                attachmentActions = AttachmentActions(onOpenAttachment, onSaveAttachment, onDeleteAttachment),
                publicLinkActions = publicLinkActions,
                modifier = Modifier.padding(padding),
            )
        }
    }
}

@Composable
private fun TodoItemDetails(
    item: TodoItem,
    uiState: TodoItemViewUiState,
    onToggleSubitem: (Subitem) -> Unit,
    attachmentActions: AttachmentActions,
    publicLinkActions: PublicLinkActions?,
    modifier: Modifier = Modifier,
) {
    // The Scaffold padding comes first, then the 24 dp padding, then scrolling, so the content
    // scrolls inside both insets.
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
    ) {
        Text(text = item.title, style = MaterialTheme.typography.headlineSmall)
        TodoItemMetaLines(item)
        if (item.assignees.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                AssigneeBadges(
                    assignees = item.assignees,
                    modifier = Modifier.padding(end = 8.dp),
                )
                // An assignee without a known name still reads as "a Member" in the sentence.
                val names = item.assignees.joinToString { it.displayName ?: "a Member" }
                // joinToString uses ", " by default, so assignees named X and one with no name
                // read "Assigned to X, a Member".
                Text(
                    text = "Assigned to $names",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Null and whitespace-only descriptions are both skipped, so no empty spacer or Markdown
        // block is drawn.
        item.description?.takeIf { it.isNotBlank() }?.let { description ->
            Spacer(Modifier.height(16.dp))
            Markdown(description)
        }

        // Subitems come from the UI state, not from the item, so toggles reflected there show
        // without reloading the item.
        if (uiState.subitems.isNotEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text(text = "Subitems", style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(4.dp))
            uiState.subitems.forEach { subitem ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The new checked value is ignored; the whole subitem goes to onToggleSubitem,
                    // and the box shows whatever done the state then holds.
                    Checkbox(
                        checked = subitem.done,
                        onCheckedChange = { onToggleSubitem(subitem) },
                        enabled = !uiState.isReadOnly,
                    )
                    Text(subitem.title)
                }
            }
        }

        // Draws nothing, not even its spacer, when there are no attachments.
        AttachmentsList(uiState, attachmentActions)

        // Omitted entirely when no public link actions were given.
        publicLinkActions?.let { PublicLinkSection(uiState, it) }

        // Errors also appear below loaded details, not only in the missing-item branch.
        uiState.errorMessage?.let { errorMessage ->
            Spacer(Modifier.height(16.dp))
            Text(text = errorMessage, color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * The meta lines under the title: the completion date, the due date and
 * priority subtitle, the repeat summary and, while the TodoItem is still
 * hidden today, the date it appears.
 */
@Composable
private fun TodoItemMetaLines(item: TodoItem) {
    // Only archived items carry archivedAt; it is converted with the device's current time zone
    // and only the date part is shown.
    item.archivedAt?.let { archivedAt ->
        Spacer(Modifier.height(4.dp))
        Text(
            text =
                "Completed " +
                    @OptIn(ExperimentalTime::class)
                    archivedAt.toLocalDateTime(TimeZone.currentSystemDefault()).date,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    todoItemSubtitle(item.dueDate, item.dueTime, item.priority)?.let { subtitle ->
        Spacer(Modifier.height(4.dp))
        Text(
            text = subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    item.repeat?.let { repeat ->
        Spacer(Modifier.height(4.dp))
        Text(
            text = repeatSummary(repeat),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // revealDate is kept only when isHiddenOn returns true for today, which is computed from the
    // system clock and time zone on every recomposition.
    val hiddenUntil =
        item.revealDate?.takeIf {
            @OptIn(ExperimentalTime::class)
            item.isHiddenOn(Clock.System.todayIn(TimeZone.currentSystemDefault()))
        }
    hiddenUntil?.let { revealDate ->
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Upcoming — appears $revealDate",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun AttachmentsList(
    uiState: TodoItemViewUiState,
    actions: AttachmentActions,
) {
    // An early return inside a composable simply emits nothing for this list.
    if (uiState.attachments.isEmpty()) return
    Spacer(Modifier.height(24.dp))
    Text(text = "Attachments", style = MaterialTheme.typography.labelLarge)
    // Each row gets the same permission flags; the flags are not per attachment.
    uiState.attachments.forEach { attachment ->
        ViewAttachmentRow(
            attachment = attachment,
            canOpen = uiState.canOpenAttachments,
            canDelete = uiState.canDeleteAttachments,
            actions = actions,
        )
    }
}

/**
 * A view-mode attachment row built on the shared attachment row.
 *
 * Only when [canOpen] is set is the row tappable — tapping invokes
 * [AttachmentActions.open] — and does its trailing slot hold a "more"
 * button, whose dropdown offers saving the file via [AttachmentActions.save].
 * When [canDelete] is set (an archived item), the dropdown also offers
 * [AttachmentActions.delete].
 */
@Composable
private fun ViewAttachmentRow(
    attachment: Attachment,
    canOpen: Boolean,
    canDelete: Boolean,
    actions: AttachmentActions,
) {
    // Each row keeps its own menu state, so opening one row's menu leaves the others closed.
    var menuOpen by remember { mutableStateOf(false) }
    AttachmentRow(
        fileName = attachment.fileName,
        kind = attachment.kind,
        metadata = formatFileSize(attachment.sizeBytes),
        onClick = if (canOpen) { { actions.open(attachment) } } else null,
        trailingAction = {
            if (canOpen || canDelete) {
                // Wrapping button and menu in one Box anchors the dropdown to the button.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(
                            Icons.Outlined.MoreVert,
                            contentDescription = "More for ${attachment.fileName}",
                        )
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Saving is tied to canOpen, so a row that cannot be opened cannot be
                        // saved either.
                        if (canOpen) {
                            DropdownMenuItem(
                                text = { Text("Save to device") },
                                onClick = {
                                    menuOpen = false
                                    actions.save(attachment)
                                },
                            )
                        }
                        // With canDelete alone, the menu holds only Delete.
                        if (canDelete) {
                            DropdownMenuItem(
                                text = { Text("Delete") },
                                onClick = {
                                    menuOpen = false
                                    actions.delete(attachment)
                                },
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * The top bar's overflow menu: move (when there is another List), duplicate (when allowed) and
 * delete.
 */
@Composable
private fun TodoItemMenu(
    uiState: TodoItemViewUiState,
    actions: TodoItemMenuActions,
) {
    // Menu open state is local UI state, not part of the view model state.
    var menuOpen by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { menuOpen = true }) {
            Icon(Icons.Outlined.MoreVert, contentDescription = "More")
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // Move is listed only when the state allows it.
            if (uiState.canMove) {
                DropdownMenuItem(
                    text = { Text("Move to…") },
                    onClick = {
                        menuOpen = false
                        actions.move()
                    },
                )
            }
            // Duplicate is listed only when the state allows it.
            if (uiState.canDuplicate) {
                DropdownMenuItem(
                    text = { Text("Duplicate") },
                    onClick = {
                        menuOpen = false
                        actions.duplicate()
                    },
                )
            }
            // Delete is always listed; every item closes the menu before invoking its action, and
            // Delete only asks the view model to open the confirmation dialog.
            DropdownMenuItem(
                text = { Text("Delete", color = MaterialTheme.colorScheme.error) },
                leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
                onClick = {
                    menuOpen = false
                    actions.delete()
                },
            )
        }
    }
}

/** Picks the List to move the item to. */
@Composable
private fun MoveTargetDialog(
    targets: List<TodoList>,
    onMoveTo: (ListId) -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm button is empty because tapping a list is the confirmation; only Cancel is
    // offered as a button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Move to") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Targets are listed in the order given; an empty list leaves just the title and
                // Cancel.
                targets.forEach { list ->
                    TextButton(onClick = { onMoveTo(list.id) }, modifier = Modifier.fillMaxWidth()) {
                        // The emoji icon and name are joined by a space.
                        Text("${list.emojiIcon} ${list.name}", modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        },
    )
}

/**
 * The public link: offered for creating while the item has none; once shared, the address with
 * copy and stop-sharing. The buttons are disabled while a change runs.
 */
@Composable
private fun PublicLinkSection(
    uiState: TodoItemViewUiState,
    actions: PublicLinkActions,
) {
    // Spacer and divider set the section apart from the attachments above.
    Spacer(Modifier.height(24.dp))
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Spacer(Modifier.height(8.dp))
    Text(text = "Public link", style = MaterialTheme.typography.labelLarge)
    // A null URL means the item is not shared yet, so only the create button is offered.
    val url = uiState.publicLinkUrl
    if (url == null) {
        Text(
            text = "Anyone with the link can see this Item.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Disabled while publicLinkBusy, so a create cannot start during another link change.
        OutlinedButton(onClick = actions.create, enabled = !uiState.publicLinkBusy) { Text("Create link") }
    } else {
        Text(text = url, style = MaterialTheme.typography.bodyMedium)
        Row {
            // Copy only signals the view model; the actual clipboard write happens in the public
            // screen's effect once linkToCopy is set.
            TextButton(onClick = actions.copy, enabled = !uiState.publicLinkBusy) { Text("Copy link") }
            // Shares the busy flag with the other buttons, so only one link change runs at a time.
            TextButton(onClick = actions.revoke, enabled = !uiState.publicLinkBusy) { Text("Stop sharing") }
        }
    }
}

@Preview
@Composable
private fun TodoItemViewScreenPreview() {
    // Fixed timestamps at the epoch keep the preview the same on every render.
    val epoch = Instant.fromEpochSeconds(0)
    val id = TodoItemId("1")
    CynoroTheme(isDarkTheme = false) {
        // Only the required callbacks are given, so the menu actions are no-ops, there are no
        // attachments and no public link section.
        TodoItemViewScreen(
            uiState = TodoItemViewUiState(
                isLoading = false,
                item = TodoItem(
                    id = id,
                    listId = ListId("l"),
                    title = "Buy groceries",
                    description = "For **Sunday** brunch",
                    dueDate = LocalDate(2026, 9, 20),
                    dueTime = null,
                    priority = Priority.MEDIUM,
                    orderingKey = "a0",
                    createdAt = epoch,
                    updatedAt = epoch,
                ),
                subitems = listOf(
                    Subitem(SubitemId("s1"), id, "Eggs", true, "a0"),
                    Subitem(SubitemId("s2"), id, "Oat milk", false, "a1"),
                ),
            ),
            onBack = {},
            onEdit = {},
            onToggleSubitem = {},
            onDeleteClick = {},
            onOpenAttachment = {},
            onSaveAttachment = {},
        )
    }
}
