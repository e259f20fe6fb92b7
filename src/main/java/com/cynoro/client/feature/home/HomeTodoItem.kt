package com.cynoro.client.feature.home

import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoList

/**
 * Pairs an item with its list; the list may be null and must be handled.
 */
data class HomeTodoItem(
    val item: TodoItem,
    val list: TodoList?,
)
