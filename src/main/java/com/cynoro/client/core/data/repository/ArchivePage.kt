package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.TodoItem

/**
 * One page of a list's archive.
 *
 * @property items the page's archive todos.
 * @property nextCursor the cursor to request the next page with, or `null` once
 *   the archive has ended.
 */
public data class ArchivePage(
    val items: List<TodoItem>,
    val nextCursor: String?,
)
