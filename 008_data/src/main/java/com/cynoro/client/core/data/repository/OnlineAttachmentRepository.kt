package com.cynoro.client.core.data.repository

import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.network.dto.AttachmentResponseBody

/**
 * Mirrors one server [attachment] into the local store. Local-only: it caches the server's
 * metadata and never touches the network.
 */
internal fun CynoroDatabase.cacheAttachment(attachment: AttachmentResponseBody) {
    // Every field comes from the server response, so caching the same attachment again refreshes
    // its stored metadata.
    attachmentsQueries.insertOrReplace(
        id = attachment.id,
        todoItemId = attachment.todoItemId,
        fileName = attachment.fileName,
        contentType = attachment.contentType,
        sizeBytes = attachment.sizeBytes,
        createdAt = attachment.createdAt,
    )
}
