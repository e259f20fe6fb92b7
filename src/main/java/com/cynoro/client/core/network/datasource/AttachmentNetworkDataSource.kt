/*
 * Suspending network calls to upload, download and delete attachments, each scoped to a list id
 * and a to-do item id.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.AttachmentResponseBody

interface AttachmentNetworkDataSource {
    /**
     * Takes the whole file in memory as bytes; contentType may be null.
     */
    suspend fun uploadAttachment(
        listId: String,
        todoItemId: String,
        fileName: String,
        contentType: String?,
        content: ByteArray,
    ): AttachmentResponseBody

    suspend fun downloadContent(
        listId: String,
        todoItemId: String,
        attachmentId: String,
    ): ByteArray

    suspend fun deleteAttachment(
        listId: String,
        todoItemId: String,
        attachmentId: String,
    )
}
