package com.cynoro.client.core.data.sync

import com.cynoro.client.core.network.dto.SubitemResponseBody
import com.cynoro.client.core.network.dto.TodoItemResponseBody

/**
 * The items, subitems and removed ids reported by the server.
 */
data class ServerState(
    val todoItems: List<TodoItemResponseBody> = emptyList(),
    val subitems: List<SubitemResponseBody> = emptyList(),
    val removedTodoItems: List<String> = emptyList(),
    val removedSubitems: List<String> = emptyList(),
)
