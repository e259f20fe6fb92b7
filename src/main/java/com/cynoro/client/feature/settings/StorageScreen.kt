/*
 * Shows how much of the account's storage is used and lets the user open or delete its largest
 * attachments. The stateful overload collects StorageViewModel's uiState and wires each
 * StorageActions callback to a view-model method, except back and open, which go to the caller.
 * The stateless overload draws status lines, a spinner and the overview from StorageUiState alone.
 * Deleting takes three steps: a row's bin calls onDeleteClick, the dialog driven by
 * confirmingDelete calls onDeleteConfirm or onDeleteDismiss, and isDeleting disables every bin
 * while the delete runs.
 */
package com.cynoro.client.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.designsystem.component.AppTopBar
import com.cynoro.client.core.designsystem.component.formatFileSize
import com.cynoro.client.core.model.LargeAttachment
import com.cynoro.client.core.model.StorageOverview

/**
 * Stateful storage screen: collects [StorageViewModel]'s state and hands every intent back to it.
 */
@Composable
fun StorageScreen(
    viewModel: StorageViewModel,
    onBack: () -> Unit,
    onOpenAttachment: (LargeAttachment) -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so the screen stops observing the
    // flow in the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Hands off to the stateless overload below, which holds no state of its own and can be drawn
    // from any StorageUiState.
    StorageScreen(
        uiState = uiState,
        actions = StorageActions(
            onBack = onBack,
            onRetry = viewModel::onRetry,
            onOpen = onOpenAttachment,
            onDeleteClick = viewModel::onDeleteClick,
            onDeleteConfirm = viewModel::onDeleteConfirm,
            onDeleteDismiss = viewModel::onDeleteDismiss,
        ),
    )
}

/**
 * What uses the account's storage: the total against the quota, each List's share, and the
 * largest attachments, each of which can be opened or deleted.
 */
@Composable
fun StorageScreen(uiState: StorageUiState, actions: StorageActions) {
    Scaffold(topBar = { AppTopBar(title = "Storage", onBack = actions.onBack) }) { innerPadding ->
        val overview = uiState.overview
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The offline notice and the error message are independent checks, so both can show at
            // once, each with its own retry that calls onRetry.
            if (uiState.offline) {
                Text("You're offline — storage can only be checked online.")
                TextButton(onClick = actions.onRetry) { Text("Try again") }
            }
            uiState.errorMessage?.let { message ->
                Text(message, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = actions.onRetry) { Text("Try again") }
            }
            // One spinner covers both loading and deleting; it sits above the overview rather than
            // replacing it, so an overview already loaded stays visible.
            if (uiState.isLoading || uiState.isDeleting) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
            if (overview != null) StorageOverviewContent(overview, uiState, actions)
        }
    }

    // The dialog sits outside the Scaffold and stays up for as long as confirmingDelete holds an
    // attachment; tapping outside, Cancel and Delete all report back through actions.
    uiState.confirmingDelete?.let { attachment ->
        AlertDialog(
            onDismissRequest = actions.onDeleteDismiss,
            title = { Text("Delete ${attachment.fileName}?") },
            text = { Text("It's removed from \"${attachment.todoItemTitle}\" for everyone in the List.") },
            confirmButton = {
                TextButton(onClick = actions.onDeleteConfirm) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = actions.onDeleteDismiss) { Text("Cancel") } },
        )
    }
}

@Composable
private fun StorageOverviewContent(overview: StorageOverview, uiState: StorageUiState, actions: StorageActions) {
    Text("${formatFileSize(overview.usedBytes)} of ${formatFileSize(overview.quotaBytes)} used")
    // Fraction used, clamped to 0..1: 250 of 1000 bytes gives 0.25, 1500 of 1000 would give 1.5
    // and shows a full bar, and a quota of 0 shows an empty bar instead of dividing by zero.
    LinearProgressIndicator(
        progress = { if (overview.quotaBytes > 0) (overview.usedBytes.toFloat() / overview.quotaBytes).coerceIn(0f, 1f) else 0f },
        modifier = Modifier.fillMaxWidth(),
    )
    // Shown only when ownsNoLists is set; it does not change what the sections below render.
    if (uiState.ownsNoLists) {
        Text(
            "You don't own any Lists; this is what you've uploaded to Lists shared with you.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Each section and its heading appear only when its list has entries, and rows keep the order
    // the overview gives.
    if (overview.lists.isNotEmpty()) {
        SectionHeading("By List")
        overview.lists.forEach { list ->
            Row(Modifier.fillMaxWidth()) {
                Text("${list.emojiIcon} ${list.name}", modifier = Modifier.weight(1f))
                Text(formatFileSize(list.bytes))
            }
        }
    }
    if (overview.largest.isNotEmpty()) {
        SectionHeading("Largest attachments")
        overview.largest.forEach { attachment ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { actions.onOpen(attachment) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(attachment.fileName)
                    Text(
                        "${formatFileSize(attachment.sizeBytes)} · ${attachment.listEmojiIcon} ${attachment.listName} · ${attachment.todoItemTitle}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Disabled while isDeleting, so a second delete can't be asked for mid-delete; the
                // row itself stays clickable and still opens the attachment.
                IconButton(onClick = { actions.onDeleteClick(attachment) }, enabled = !uiState.isDeleting) {
                    Icon(Icons.Outlined.Delete, contentDescription = "Delete ${attachment.fileName}")
                }
            }
        }
    }
}
