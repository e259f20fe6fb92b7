package com.cynoro.client.core.model

import kotlin.time.Instant

/**
 * Metadata for a file attached to a to-do item. The bytes are not part of the domain model.
 */
data class Attachment(
    val id: AttachmentId,
    val todoItemId: TodoItemId,
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long,
    val createdAt: Instant,
) {
    /**
     * Recomputed from contentType on every read; the match is case-sensitive, so "Image/png"
     * counts as DOCUMENT.
     */
    val kind: AttachmentKind
        get() = when {
            contentType.startsWith("image/") -> AttachmentKind.IMAGE
            contentType == "application/pdf" -> AttachmentKind.PDF
            else -> AttachmentKind.DOCUMENT
        }

    companion object {
        /**
         * 20 MiB, i.e. 20,971,520 bytes.
         */
        const val MAX_BYTES: Long = 20L * 1024 * 1024
        const val MAX_PER_TODO_ITEM: Int = 5
    }
}
