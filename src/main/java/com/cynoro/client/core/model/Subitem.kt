package com.cynoro.client.core.model

/**
 * Equality includes done and orderingKey, so toggled or moved copies differ.
 */
data class Subitem(
    val id: SubitemId,
    val todoItemId: TodoItemId,
    val title: String,
    val done: Boolean,
    val orderingKey: String,
)
