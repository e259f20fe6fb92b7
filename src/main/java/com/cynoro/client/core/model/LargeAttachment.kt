package com.cynoro.client.core.model

/**
 * A large attachment together with the todo item and list it belongs to.
 */
data class LargeAttachment(
    val attachmentId: AttachmentId,
    val fileName: String,
    val sizeBytes: Long,
    val todoItemId: TodoItemId,
    val todoItemTitle: String,
    val listId: ListId,
    val listName: String,
    val listEmojiIcon: String,
    val archived: Boolean,
)
