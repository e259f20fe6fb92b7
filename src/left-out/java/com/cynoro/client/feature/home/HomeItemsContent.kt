package com.cynoro.client.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.cynoro.client.core.designsystem.component.TodoItemRow
import com.cynoro.client.core.model.TodoItem

private class HomeItemsContent(
    private val items: List<HomeTodoItem>,
    private val onOpenTodoItem: (TodoItem) -> Unit,
    private val onCheck: (TodoItem) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, itemIndex: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val homeItem = items[itemIndex]
        TodoItemRow(
            item = homeItem.item,
            onClick = remember(onOpenTodoItem, homeItem) { { onOpenTodoItem(homeItem.item) } },
            listIcon = homeItem.list?.icon,
            leading = {
                // The box always starts unchecked; ticking it hands the item to onCheck.
                val onCheckedChange = remember(onCheck, homeItem) { { _: Boolean -> onCheck(homeItem.item) } }
                Checkbox(checked = false, onCheckedChange = onCheckedChange)
            },
        )
    }
}
