package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Wire DTO for one page of archived todo items, with an optional
 * cursor for the next page.
 */
@Serializable
data class ArchivePageResponseBody(
    val items: List<TodoItemResponseBody>,
    val nextCursor: String? = null,
)
