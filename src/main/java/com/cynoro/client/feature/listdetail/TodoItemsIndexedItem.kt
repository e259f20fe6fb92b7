package com.cynoro.client.feature.listdetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics

import com.cynoro.client.core.designsystem.component.DragReorderState
import com.cynoro.client.core.designsystem.component.TodoItemRow
import com.cynoro.client.core.designsystem.component.TourSpot
import com.cynoro.client.core.designsystem.component.dragHandle
import com.cynoro.client.core.designsystem.component.dragReorderRow
import com.cynoro.client.core.designsystem.component.reorderActions
import com.cynoro.client.core.designsystem.component.tourSpot
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId

/** [LazyListScope.itemsIndexed] item body. */
@Suppress("LongParameterList")
internal class TodoItemsIndexedItem(
    private val items: List<TodoItem>,
    private val onOpenTodoItem: (TodoItemId) -> Unit,
    private val uiState: ListDetailUiState,
    private val dragState: DragReorderState<TodoItem>,
    private val drops: RowDrops,
    private val onCheck: (TodoItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or this lookup throws.
        val item = items[index]
        // Keyed on the callback and the item, so the same click lambda is reused across
        // recompositions until either changes.
        val onClick = remember(onOpenTodoItem, item) { { onOpenTodoItem(item.id) } }
        val reorderModifier = if (!uiState.canReorder) {
            Modifier
        } else {
            // Rebuilt only when uiState, index or drops change; the actions are built from
            // uiState.items, not from items.
            val reorderSemantics = remember(uiState, index, drops) {
                { properties: SemanticsPropertyReceiver ->
                    @Suppress("DEPRECATION")
                    properties.customActions =
                        reorderActions(uiState.items, index, drops.reorder)
                }
            }
            Modifier
                .dragReorderRow(state = dragState, itemKey = item.id)
                .dragHandle(state = dragState, itemKey = item.id)
                .pointerHoverIcon(PointerIcon.Hand)
                .semantics(properties = reorderSemantics)
        }
        TodoItemRow(
            item = item,
            onOpen = onClick,
            modifier = reorderModifier
                .then(
                    when (index) {
                        // Other rows add an empty Modifier, so then leaves the reorder modifier as
                        // it is.
                        0 -> Modifier.tourSpot(TourSpot.FirstTodoItem)
                        else -> Modifier
                    },
                ),
            leading = {
                Checkbox(
                    checked = false,
                    onCheckedChange = remember(onCheck, item) { { _: Boolean -> onCheck(item) } },
                )
            },
        )
    }
}
