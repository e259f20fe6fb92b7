package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.TodoItemId

// No-op item callback used by the screen preview.
internal object PreviewTodoItemIdLambda4 : (TodoItemId) -> Unit {
  /**
   * Empty body, so the preview never reacts to any item id.
   */
  override operator fun invoke(it: TodoItemId) {
  }
}
