package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.TodoItemId

// No-op item callback used by the screen preview.
internal object PreviewTodoItemIdLambda11 : (TodoItemId) -> Unit {
  /**
   * Ignores the id, so tapping an item in the preview does nothing.
   */
  override operator fun invoke(it: TodoItemId) {
  }
}
