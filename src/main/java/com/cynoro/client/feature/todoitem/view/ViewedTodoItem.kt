package com.cynoro.client.feature.todoitem.view

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId

/**
 * Identifies the todo item being viewed: the list it lives in and the item's own ID.
 */
data class ViewedTodoItem(
    val listId: ListId,
    val todoItemId: TodoItemId,
    val archived: Boolean = false,
)
