package com.cynoro.client.feature.lists

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.cynoro.client.core.designsystem.component.DragReorderState
import com.cynoro.client.core.designsystem.component.dragHandle
import com.cynoro.client.core.designsystem.component.dragReorderRow
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoList

/**
 * Item content for the lists LazyColumn: takes the element at the given index as a [TodoList]
 * and renders it as a draggable ListRow.
 */
private class ListItemContent(
    val items: List<Any>,
    val onOpenList: (ListId) -> Unit,
    val dragState: DragReorderState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val list = items[index] as TodoList
        // Remembered so the open action keeps its identity across recompositions.
        val onOpen = remember(onOpenList, list) { OpenListAction(onOpenList, list) }
        // Both drag modifiers are keyed by list.id, so drag state follows the row's list rather
        // than its index when rows move.
        ListRow(item = list, onOpen = onOpen, rowModifier = Modifier.dragReorderRow(dragState, list.id), handleModifier = Modifier.dragHandle(dragState, list.id))
    }
}
