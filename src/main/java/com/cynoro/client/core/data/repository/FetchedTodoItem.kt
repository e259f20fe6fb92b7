package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.TodoItem

/**
 * One fetched todo [item] together with its [attachments].
 */
public data class FetchedTodoItem(
    val item: TodoItem,
    val attachments: List<Attachment>,
)
