/*
 * Binds one item to a check callback as a no-argument action.
 */
package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.TodoItem

internal class CheckTodoItemAction(val onCheck: (TodoItem) -> Unit, val item: TodoItem) : () -> Unit {
  override operator fun invoke() = onCheck(item)
}
