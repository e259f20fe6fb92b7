package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.TodoItemId

/**
 * Ignores every id, so invoking it never has any effect.
 */
private object PreviewTodoItemIdCallback : (TodoItemId) -> Unit {
    override fun invoke(id: TodoItemId) = Unit
}
