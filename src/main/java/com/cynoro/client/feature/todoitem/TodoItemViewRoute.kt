package com.cynoro.client.feature.todoitem

import kotlinx.serialization.Serializable

/** Navigation arguments for viewing a todo item. */
@Serializable
data class TodoItemViewRoute(
    /** List that owns this todo item. */
    val listId: String,
    /** Todo item id. */
    val todoItemId: String,
    /** Whether the todo item is archived. */
    val archived: Boolean = false,
)
