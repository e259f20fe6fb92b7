package com.cynoro.client.core.model

/**
 * How many bytes of storage one of the user's lists is using.
 */
data class ListStorage(
    val listId: ListId,
    val name: String,
    val emojiIcon: String,
    val bytes: Long,
)
