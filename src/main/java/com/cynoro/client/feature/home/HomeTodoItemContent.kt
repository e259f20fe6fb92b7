package com.cynoro.client.feature.home

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.cynoro.client.core.designsystem.component.TodoItemRow
import com.cynoro.client.core.model.TodoItem

/**
 * One Home row: the item with its list's icon, and a checkbox that completes it.
 */
@Composable
internal fun HomeTodoItemContent(
    entry: HomeTodoItem,
    onOpenTodoItem: (TodoItem) -> Unit,
    onCheck: (TodoItem) -> Unit,
) {
    // Click lambdas are remembered per callback and entry, so they are rebuilt only when either
    // changes.
    TodoItemRow(
        item = entry.item,
        onOpen = remember(onOpenTodoItem, entry) { { onOpenTodoItem(entry.item) } },
        listIcon = entry.list?.icon,
        leading = {
            // The box always starts unchecked; ticking it hands the item to onCheck.
            val onCheckedChange = remember(onCheck, entry) { { _: Boolean -> onCheck(entry.item) } }
            Checkbox(checked = false, onCheckedChange = onCheckedChange)
        },
    )
}
