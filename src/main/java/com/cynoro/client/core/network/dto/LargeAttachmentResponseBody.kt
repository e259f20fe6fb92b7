package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * One large attachment owned by the user, together with the to-do item and list it belongs to.
 */
@Serializable
data class LargeAttachmentResponseBody(
    val attachmentId: String,
    val fileName: String,
    val sizeBytes: Long,
    val todoItemId: String,
    val todoItemTitle: String,
    val listId: String,
    val listName: String,
    val listEmojiIcon: String,
    val archived: Boolean,
)
