package com.cynoro.client.feature.todoitem.edit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cynoro.client.core.designsystem.component.AttachmentRow
import com.cynoro.client.core.designsystem.component.formatFileSize
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.AttachmentKind

/**
 * Attachment section of the todo item editor: existing attachments (deleted
 * after a confirmation dialog), not yet uploaded drafts, uploads in progress,
 * and either the add button or a hint why no attachment can be added.
 */
@Composable
fun AttachmentsSection(
    uiState: TodoItemEditUiState,
    actions: AttachmentEditActions,
) {
    // The attachment awaiting confirmation; a non-null value shows the dialog below, and remember
    // keeps it across recompositions.
    var pendingDelete by remember { mutableStateOf<Attachment?>(null) }

    Column {
        Text("Attachments", style = MaterialTheme.typography.labelLarge)
        uiState.attachments.forEach { att ->
            AttachmentRow(
                fileName = att.fileName,
                kind = att.kind,
                metadata = formatFileSize(att.sizeBytes),
                trailingAction = {
                    IconButton(onClick = { pendingDelete = att }) {
                        Icon(Icons.Outlined.Close, contentDescription = "Delete ${att.fileName}")
                    }
                },
            )
        }
        // Drafts exist only locally, so their kind is derived from the content type and removal is
        // keyed by localId, with no confirmation.
        uiState.draftAttachments.forEach { draft ->
            AttachmentRow(
                fileName = draft.file.name,
                kind = kindOf(draft.file.contentType),
                metadata = formatFileSize(draft.file.sizeBytes),
                trailingAction = {
                    IconButton(onClick = { actions.onRemoveDraftAttachment(draft.localId) }) {
                        Icon(Icons.Outlined.Close, contentDescription = "Remove ${draft.file.name}")
                    }
                },
            )
        }
        // Uploads are known only by name, so every one shows the DOCUMENT kind and a spinner
        // instead of an action.
        uiState.uploading.forEach { name ->
            AttachmentRow(
                fileName = name,
                kind = AttachmentKind.DOCUMENT,
                metadata = "Uploading…",
                trailingAction = {
                    CircularProgressIndicator(Modifier.size(20.dp))
                },
            )
        }
        Spacer(Modifier.height(4.dp))
        // Branch order matters: the unsupported-device hint wins over the limit hint, and the
        // button appears only when both checks pass, for example a supported device with an
        // attachmentCount of 4.
        when {
            !uiState.attachmentsSupported -> {
                Hint("Adding attachments isn't available on this device yet.")
            }
            uiState.attachmentCount >= 5 -> {
                Hint("An Item can have at most 5 attachments.")
            }
            else -> {
                // Even when shown, the button can still be disabled through canAddAttachments.
                TextButton(
                    onClick = actions::onAddAttachments,
                    enabled = uiState.canAddAttachments,
                ) {
                    Icon(Icons.Outlined.AttachFile, contentDescription = null)
                    Text(" Add Attachment")
                }
            }
        }
    }

    // Copying the delegated state into a local val allows the smart cast to non-null and gives the
    // dialog lambdas a fixed attachment, even after pendingDelete changes.
    val toDelete = pendingDelete
    if (toDelete != null) {
        // Confirming clears pendingDelete before calling onDeleteAttachment, so the dialog closes
        // whether or not the delete succeeds; dismissing or cancelling only clears it.
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Delete ${toDelete.fileName}?") },
            text = { Text("This attachment will be removed from the todo item.") },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    actions.onDeleteAttachment(toDelete.id)
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Maps a MIME type to a row kind, for example "image/png" to IMAGE, "application/pdf" to PDF, and
 * null or "text/plain" to DOCUMENT; matching is case-sensitive, so "Image/png" also gives
 * DOCUMENT.
 */
private fun kindOf(contentType: String?): AttachmentKind = when {
    contentType == null -> AttachmentKind.DOCUMENT
    contentType.startsWith("image/") -> AttachmentKind.IMAGE
    contentType == "application/pdf" -> AttachmentKind.PDF
    else -> AttachmentKind.DOCUMENT
}

/**
 * Secondary-styled text used for both reasons why no attachment can be added.
 */
@Composable
private fun Hint(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
