/*
 * Serializable pair of a list id and a to-do item id, encodable by kotlinx.serialization as one
 * value.
 */
package com.cynoro.client.feature.todoitem

import kotlinx.serialization.Serializable

@Serializable
data class TodoItemEditRoute(
    val listId: String,
    val todoItemId: String,
)
