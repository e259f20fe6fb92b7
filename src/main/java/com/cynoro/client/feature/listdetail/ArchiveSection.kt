/*
 * Holds the state of the archived-items disclosure and draws it. The ArchiveSection data class
 * carries the loaded rows, the cursor, the load and error flags, a pending restore confirmation
 * and the items being restored. The composable of the same name turns one snapshot of that class
 * into a header, one ArchivedRow per item and at most one footer. Gestures never change the state
 * here: they leave through ArchiveActions callbacks, so the caller must pass back a new
 * ArchiveSection before anything on screen changes. The overflow menu's show/hide entry feeds the
 * same kind of onShowArchivedChange callback. completedOn formats the date shown under each
 * archived row.
 */
package com.cynoro.client.feature.listdetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cynoro.client.core.designsystem.component.CynoroDropdownMenu
import com.cynoro.client.core.designsystem.component.TourSpot
import com.cynoro.client.core.designsystem.component.tourSpot
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * State of the "Archived items" disclosure: the expanded flag (collapsed by default), the cursor-paginated
 * archived rows that have been loaded so far, the load state, the pending restore-confirmation and the items
 * currently being restored.
 */
data class ArchiveSection(
    val shown: Boolean = false,
    val items: List<TodoItem> = emptyList(),
    val nextCursor: String? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val confirmingRestore: RestoreConfirmation? = null,
    val restoring: Set<TodoItemId> = emptySet(),
) {
    /** True while the section is shown, a further page exists and no load is in flight. */
    val canLoadMore: Boolean get() = shown && !isLoading && nextCursor != null
}


/** Overflow menu of the list detail screen; every entry closes the menu before running its action. */
@Composable
fun ListDetailMenuButton(
    onOpenMembers: () -> Unit,
    archiveShown: Boolean,
    onShowArchivedChange: (Boolean) -> Unit,
    onEditList: () -> Unit,
    onLeaveList: (() -> Unit)?,
    onDeleteList: (() -> Unit)?,
) {
    // The open flag is remembered local UI state, not part of ArchiveSection, so it survives
    // recomposition but resets when the button leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(
            onClick = { expanded = true },
            modifier = Modifier.tourSpot(TourSpot.ListMenu),
        ) {
            Icon(Icons.Outlined.MoreVert, contentDescription = "List options")
        }
        // The dismiss lambda only closes the menu. Opening happens solely from the icon button's
        // click.
        CynoroDropdownMenu(expanded, { expanded = false }) {
            DropdownMenuItem(
                text = { Text("Members") },
                onClick = {
                    expanded = false
                    onOpenMembers()
                },
                leadingIcon = { Icon(Icons.Outlined.Person, contentDescription = null) },
            )
            // The label follows the current archiveShown, and the click sends its negation, so
            // this one entry both shows and hides the archive. The label changes only after the
            // caller passes a new archiveShown.
            DropdownMenuItem(
                text = { Text(if (archiveShown) "Hide archived" else "Show archived") },
                onClick = {
                    expanded = false
                    onShowArchivedChange(!archiveShown)
                },
            )
            DropdownMenuItem(
                text = { Text("Edit list") },
                onClick = {
                    expanded = false
                    onEditList()
                },
            )
            // The Leave entry is drawn only when its callback is non-null, so passing null hides
            // it entirely. The Delete entry below works the same way.
            onLeaveList?.let { leave ->
                DropdownMenuItem(
                    text = { Text("Leave list") },
                    onClick = {
                        expanded = false
                        leave()
                    },
                )
            }
            onDeleteList?.let { delete ->
                DropdownMenuItem(
                    text = { Text("Delete list") },
                    onClick = {
                        expanded = false
                        delete()
                    },
                )
            }
        }
    }
}

/** Archived items of the list, followed by a loading, error, empty or load-more footer. */
@Composable
fun ArchiveSection(section: ArchiveSection, actions: ArchiveActions) {
    // One muted colour is resolved once and shared by the header and the empty-state text.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(Modifier.fillMaxWidth().padding(top = 16.dp)) {
        Text(
            "Archived",
            color = muted,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
        // Each row's restoring flag comes from membership in section.restoring, so only the rows
        // being restored have their restore button disabled.
        section.items.forEach { item ->
            ArchivedRow(
                item = item,
                restoring = item.id in section.restoring,
                onOpen = { actions.onOpen(item.id) },
                onRestore = { actions.onRestore(item) },
            )
        }
        when {
            // The when takes the first matching branch. A load in flight hides a stale error, an
            // error hides the empty message, and "Load more" appears only when nothing else
            // applies. With items loaded, no error and no further page, no footer is drawn.
            section.isLoading -> CircularProgressIndicator(
                Modifier.padding(8.dp).size(20.dp),
                strokeWidth = 2.dp,
            )
            section.error != null -> {
                Text(
                    section.error,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(8.dp),
                )
                // Retry picks its action by whether any rows exist. With none, it re-sends
                // onShowArchivedChange(true), the same signal the menu sends to show the section.
                // With rows, it repeats onLoadMore to fetch the next page.
                TextButton(
                    onClick = if (section.items.isEmpty()) {
                        { actions.onShowArchivedChange(true) }
                    } else {
                        // The callback reference is passed directly, so the button calls
                        // onLoadMore with no extra wrapping.
                        actions.onLoadMore
                    },
                ) { Text("Try again") }
            }
            // This branch is reached only when nothing is loading and there is no error, so
            // "Nothing archived yet." does not appear while the first page is still loading.
            section.items.isEmpty() -> Text(
                "Nothing archived yet.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(8.dp),
            )
            // canLoadMore also needs shown to be true and nextCursor to be non-null. After the
            // last page, nextCursor is null, so the list ends with no footer.
            section.canLoadMore -> TextButton(onClick = actions.onLoadMore) { Text("Load more") }
        }
    }
}

/**
 * Draws one archived item. Tapping the row opens the item, and the leading icon button restores
 * it. While the item is in the restoring set, the button is disabled, so a repeated tap sends no
 * second restore for that item.
 */
@Composable
private fun ArchivedRow(
    item: TodoItem,
    restoring: Boolean,
    onOpen: () -> Unit,
    onRestore: () -> Unit,
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onRestore, enabled = !restoring) {
            Icon(
                Icons.Outlined.CheckCircle,
                contentDescription = "Restore \"${item.title}\"",
                tint = muted,
            )
        }
        // weight(1f) gives the text column all the width left after the icon button, so long
        // titles do not push the row past its end padding.
        Column(modifier = Modifier.weight(1f)) {
            Text(item.title, color = muted, style = MaterialTheme.typography.bodyMedium)
            // An item with no archivedAt shows only its title. No placeholder date is drawn.
            item.archivedAt?.let {
                Text(
                    "Completed ${completedOn(it)}",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** Local calendar date of the archive timestamp in the system time zone. */
fun completedOn(archivedAt: Instant): String =
    archivedAt.toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
