package com.cynoro.client.feature.todoitem

import kotlinx.serialization.Serializable

/** Navigation arguments for editing a todo item. */
@Serializable
data class TodoItemEditRoute(
    /** List that owns this todo item. */
    val listId: String,
    /** Todo item id, or null when none is given. */
    val todoItemId: String? = null,
)
