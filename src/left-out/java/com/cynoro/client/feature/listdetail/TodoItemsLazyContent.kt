package com.cynoro.client.feature.listdetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.cynoro.client.core.designsystem.component.DragReorderState
import com.cynoro.client.core.designsystem.component.dragHandle
import com.cynoro.client.core.designsystem.component.dragReorderRow
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId

// Row content for one todo item of the lazy list; the open and check actions are remembered
// per callback and item.
internal class TodoItemsLazyContent(
  val items: List<TodoItem>,
  val onOpenTodoItem: (TodoItemId) -> Unit,
  val onCheck: (TodoItem) -> Unit,
  val dragState: DragReorderState,
) {
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
    index: Int,
  ) {
    // An index outside items throws IndexOutOfBoundsException.
    val item = items[index]
    // Both drag modifiers use item.id, so the drag state matches each handle to its own row.
    TodoItemRow(
      item = item,
      onOpenTodoItem = remember(onOpenTodoItem, item) { OpenTodoItemAction(onOpenTodoItem, item) },
      onCheck = remember(onCheck, item) { CheckTodoItemAction(onCheck, item) },
      modifier = Modifier.dragReorderRow(dragState, item.id),
      dragHandleModifier = Modifier.dragHandle(dragState, item.id),
    )
  }
}
