package com.cynoro.client.feature.todoitem.panel

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId

/**
 * Identifies the todo item shown by the panel, together with its [listId] and whether it is [archived].
 */
data class PanelItem(
    val listId: ListId,
    val todoItemId: TodoItemId,
    val archived: Boolean = false,
)
