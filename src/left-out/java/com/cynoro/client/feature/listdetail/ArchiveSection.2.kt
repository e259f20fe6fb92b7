/*
 * Renders the overflow menu and the archived-items section of the list detail screen. The menu
 * keeps its own open flag, clears it before passing any choice to the caller's callbacks, and
 * offers deletion only when a delete callback is given. The archive section draws each archived
 * item as a muted clickable row, then picks one footer by precedence: a spinner while loading, an
 * error with retry, an empty notice, or a load-more button. Each row shows the date from
 * completedOn, which is formatted in the device's current time zone.
 */
package com.cynoro.client.feature.listdetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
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

import com.cynoro.client.core.model.TodoItem

import kotlin.time.Instant

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Overflow ⋮ menu over the selected list: show/hide archived items, edit, leave/delete. */
@Composable
fun ListDetailMenuButton(
    archiveShown: Boolean,
    onShowArchivedChange: (Boolean) -> Unit,
    onEditList: () -> Unit,
    onLeaveList: () -> Unit,
    onDeleteList: (() -> Unit)?,
) {
    // Held with remember, so the flag survives recomposition and resets to closed only when this
    // button leaves composition.
    var menuOpen by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "List menu") }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // The label follows the current archiveShown and the click sends its negation, so one
            // item toggles both ways; with archiveShown true, a click sends false and reads "Hide
            // archived".
            DropdownMenuItem(
                text = { Text(if (archiveShown) "Hide archived" else "Show archived") },
                onClick = { menuOpen = false; onShowArchivedChange(!archiveShown) },
            )
            DropdownMenuItem(text = { Text("Edit list") }, onClick = { menuOpen = false; onEditList() })
            DropdownMenuItem(text = { Text("Leave list") }, onClick = { menuOpen = false; onLeaveList() })
            // A null delete callback removes the item entirely instead of showing it disabled.
            if (onDeleteList != null) {
                DropdownMenuItem(
                    text = { Text("Delete list", color = MaterialTheme.colorScheme.error) },
                    onClick = { menuOpen = false; onDeleteList() },
                )
            }
        }
    }
}

/** The "Archived" section: archived items followed by a loading, error, empty or load-more footer. */
@Composable
internal fun ArchiveSection(
    section: ArchiveSection,
    actions: ArchiveActions,
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
        Text("Archived", style = MaterialTheme.typography.labelLarge, color = muted, modifier = Modifier.padding(horizontal = 8.dp))
        section.items.forEach { item ->
            ArchivedRow(item = item, onOpen = { actions.onOpen(item.id) })
        }
        when {
            // The when takes the first true branch, so loading hides any error, and an error hides
            // the empty notice even with zero items; "Load more" shows only when not loading, no
            // error, items exist and canLoadMore is true.
            section.isLoading -> CircularProgressIndicator(
                modifier = Modifier.padding(8.dp).size(20.dp),
                strokeWidth = 2.dp,
            )
            section.error != null -> {
                Text(section.error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp))
                // With nothing loaded yet, retry re-requests the archive; otherwise it retries the next page.
                TextButton(
                    onClick = if (section.items.isEmpty()) {
                        { actions.onShowArchivedChange(true) }
                    } else {
                        actions.onLoadMore
                    },
                ) { Text("Retry") }
            }
            // Reached only when not loading and no error is set, so an empty list mid-request
            // shows the spinner instead of this text.
            section.items.isEmpty() -> Text("Nothing archived yet.", style = MaterialTheme.typography.bodySmall, color = muted, modifier = Modifier.padding(8.dp))
            section.canLoadMore -> TextButton(onClick = actions.onLoadMore) { Text("Load more") }
        }
    }
}

/**
 * Draws one archived item with every element in the muted colour, so archived rows stand apart
 * from active ones.
 */
@Composable
private fun ArchivedRow(item: TodoItem, onOpen: () -> Unit) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // clickable comes before padding, so the tap area also covers the padded margin around the
    // content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.CheckCircle, contentDescription = "Archived", tint = muted)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title all width left over after the icon, spacer and date, pushing
        // the date to the trailing edge.
        Text(item.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = muted)
        // Items with a null archivedAt show only icon and title, with no date text.
        item.archivedAt?.let {
            Text(
                "Completed ${completedOn(it)}",
                style = MaterialTheme.typography.bodySmall,
                color = muted,
            )
        }
    }
}

/** Calendar date of [archivedAt] in the system time zone. */
internal fun completedOn(archivedAt: Instant): String =
    archivedAt.toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
