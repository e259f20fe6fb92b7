package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItem

/**
 * Ignores both the item and the list id; invoking it does nothing.
 */
private object PreviewTodoItemListIdCallback : (TodoItem, ListId) -> Unit {
    override fun invoke(item: TodoItem, listId: ListId) = Unit
}
