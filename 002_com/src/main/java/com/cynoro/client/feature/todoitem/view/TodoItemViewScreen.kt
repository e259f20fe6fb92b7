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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.designsystem.component.AppTopBar
import com.cynoro.client.core.designsystem.component.AttachmentRow
import com.cynoro.client.core.designsystem.component.formatFileSize
import com.cynoro.client.core.designsystem.component.repeatSummary
import com.cynoro.client.core.designsystem.component.todoItemSubtitle
import com.cynoro.client.core.designsystem.component.UserAvatar
import com.cynoro.client.core.designsystem.theme.CynoroTheme
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.SubitemId
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.UserId
import com.mikepenz.markdown.m3.Markdown
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * Detail view of a TodoItem: title, meta lines, assignee, description,
 * checkable subitems and attachments, with edit and delete actions in the
 * top bar. Editing is delegated to [onEdit]; deleting shows a confirmation
 * dialog and pops back via [onBack] once the TodoItem is deleted.
 *
 * Subitem toggles go straight to the view model, without an edit mode.
 */
@Composable
fun TodoItemViewScreen(
    viewModel: TodoItemViewViewModel,
    onBack: () -> Unit,
    onEdit: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on isDeleted, so the effect runs again each time the flag changes and calls onBack
    // only when it has become true. A constant key would miss the change after the first
    // composition.
    LaunchedEffect(uiState.isDeleted) {
        if (uiState.isDeleted) onBack()
    }

    TodoItemViewScreen(
        uiState = uiState,
        onBack = onBack,
        onEdit = onEdit,
        onToggleSubitem = viewModel::onToggleSubitem,
        onDeleteClick = viewModel::onDeleteClick,
        onOpenAttachment = viewModel::onOpenAttachment,
        onSaveAttachment = viewModel::onSaveAttachment,
    )

    // Whether the dialog shows is held in the view model. Tapping outside and Cancel both call
    // onDeleteDismiss, so the two paths clear it the same way.
    if (uiState.confirmingDelete) {
        AlertDialog(
            onDismissRequest = viewModel::onDeleteDismiss,
            confirmButton = {
                TextButton(onClick = viewModel::onDeleteConfirm) {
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
 * Stateless overload: everything comes in as state and callbacks, which lets the preview drive it
 * without a view model.
 */
@Composable
fun TodoItemViewScreen(
    uiState: TodoItemViewUiState,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onToggleSubitem: (Subitem) -> Unit,
    onDeleteClick: () -> Unit,
    onOpenAttachment: (Attachment) -> Unit,
    onSaveAttachment: (Attachment) -> Unit,
) {
    val item = uiState.item
    Scaffold(
        topBar = {
            AppTopBar(title = item?.title.orEmpty(), onBack = onBack) {
                // Edit and Delete stay hidden while there is no item (still loading or missing)
                // and when the item is read-only, so neither action can fire without a loaded
                // item.
                if (item != null && !uiState.isReadOnly) {
                    IconButton(onClick = onEdit) {
                        Icon(Icons.Outlined.Edit, contentDescription = "Edit")
                    }
                    IconButton(onClick = onDeleteClick) {
                        Icon(Icons.Outlined.Delete, contentDescription = "Delete")
                    }
                }
            }
        },
    ) { padding ->
        when {
            // While loading, the body is empty and the title is blank (item?.title.orEmpty()),
            // with no spinner.
            uiState.isLoading -> Unit
            item == null -> Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                // A view-model error message takes priority over the generic not-found text.
                Text(uiState.errorMessage ?: "This TodoItem no longer exists.")
            }
            else -> TodoItemDetails(
                item = item,
                uiState = uiState,
                onToggleSubitem = onToggleSubitem,
                attachmentActions = AttachmentActions(onOpenAttachment, onSaveAttachment),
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
    modifier: Modifier = Modifier,
) {
    // Padding is applied before verticalScroll, so the 24dp inset stays fixed and only the content
    // inside it scrolls.
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
    ) {
        Text(text = item.title, style = MaterialTheme.typography.headlineSmall)
        TodoItemMetaLines(item)
        item.assigneeId?.let { assigneeId ->
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(
                    userId = assigneeId,
                    name = item.assigneeName.orEmpty(),
                    avatarVersion = item.assigneeAvatarVersion,
                    modifier = Modifier.padding(end = 8.dp),
                )
                // The avatar gets an empty name when none is known, but the label falls back to "a
                // Member" so the sentence still reads.
                val name = item.assigneeName ?: "a Member"
                Text(
                    text = "Assigned to $name",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Blank descriptions such as "  " are skipped, so no spacer or empty Markdown block is
        // drawn.
        item.description?.takeIf { it.isNotBlank() }?.let { description ->
            Spacer(Modifier.height(16.dp))
            Markdown(description)
        }

        // Subitems come from uiState, not from the item, so a toggle shows up as soon as the view
        // model updates that list.
        if (uiState.subitems.isNotEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text(text = "Subitems", style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(4.dp))
            uiState.subitems.forEach { subitem ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The new checked value is ignored; the whole subitem is passed on and the
                    // view model decides the new state.
                    Checkbox(
                        checked = subitem.done,
                        onCheckedChange = { onToggleSubitem(subitem) },
                        enabled = !uiState.isReadOnly,
                    )
                    Text(subitem.title)
                }
            }
        }

        AttachmentsList(uiState, attachmentActions)

        // Errors that occur while the item is shown, such as a failed toggle, appear inline below
        // the details.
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
    item.archivedAt?.let { archivedAt ->
        Spacer(Modifier.height(4.dp))
        // The instant is turned into a date in the device's time zone. For example, 23:30 UTC
        // shows as the next day in a UTC+2 zone.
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
    // revealDate is shown only while isHiddenOn(today) holds. Once the date has passed, the line
    // disappears. Today is worked out again on each recomposition.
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
    // With no attachments, neither the header nor the spacer is drawn.
    if (uiState.attachments.isEmpty()) return
    Spacer(Modifier.height(24.dp))
    Text(text = "Attachments", style = MaterialTheme.typography.labelLarge)
    uiState.attachments.forEach { attachment ->
        ViewAttachmentRow(
            attachment = attachment,
            canOpen = uiState.canOpenAttachments,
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
 */
@Composable
private fun ViewAttachmentRow(
    attachment: Attachment,
    canOpen: Boolean,
    actions: AttachmentActions,
) {
    // Each row keeps its own menu flag, so opening one row's menu does not open the others.
    var menuOpen by remember { mutableStateOf(false) }
    AttachmentRow(
        fileName = attachment.fileName,
        kind = attachment.kind,
        metadata = formatFileSize(attachment.sizeBytes),
        onClick = if (canOpen) { { actions.open(attachment) } } else null,
        trailingAction = {
            if (canOpen) {
                // Wrapping the button and menu in a Box anchors the dropdown to the button.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(
                            Icons.Outlined.MoreVert,
                            contentDescription = "More for ${attachment.fileName}",
                        )
                    }
                    // Dismissing by tapping outside has to reset menuOpen, or the menu would open
                    // again on the next recomposition.
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // The menu closes before save runs, so it does not stay open while the
                        // file is being saved.
                        DropdownMenuItem(
                            text = { Text("Save to device") },
                            onClick = {
                                menuOpen = false
                                actions.save(attachment)
                            },
                        )
                    }
                }
            }
        },
    )
}

@Preview
@Composable
private fun TodoItemViewScreenPreview() {
    // A fixed instant keeps the preview the same from run to run.
    val epoch = Instant.fromEpochSeconds(0)
    val id = TodoItemId("1")
    CynoroTheme(isDarkTheme = false) {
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
                    position = "a0",
                    createdAt = epoch,
                    updatedAt = epoch,
                    creatorId = UserId("1"),
                    creatorName = "Alice",
                ),
                subitems = listOf(
                    Subitem(SubitemId("s1"), id, "Eggs", true, "a0", null),
                    Subitem(SubitemId("s2"), id, "Oat milk", false, "a1", null),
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
