package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId

// Opens the given item through the screen's open callback.
internal class OpenTodoItemAction(val onOpenTodoItem: (TodoItemId) -> Unit, val item: TodoItem) : () -> Unit {
  /**
   * Passes only the id of the item captured at construction.
   */
  override operator fun invoke() = onOpenTodoItem(item.id)
}
