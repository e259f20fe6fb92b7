package com.cynoro.client.feature.todoitem.view

import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.failureMessage
import com.cynoro.client.core.model.Attachment

/**
 * Hands the action a loader for the attachment's content, mapping data failures to a user-facing error.
 */
internal suspend fun TodoItemViewViewModel.withAttachmentContent(
    action: suspend (suspend () -> ByteArray) -> Unit,
    attachment: Attachment,
) {
    try {
        // The loader is not invoked here; a DataError raised when the action calls it is still
        // caught below.
        action(attachmentContentLoader(attachment))
    } catch (cause: DataError) {
        errorMessage.value = cause.failureMessage("Couldn't download ${attachment.fileName}")
    }
}
