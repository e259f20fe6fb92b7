package com.cynoro.client.feature.lists

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoList

/**
 * An action that opens one specific [list]. Remembered in the item content so its identity
 * stays the same across recompositions.
 */
internal class OpenListAction(private val onOpenList: (ListId) -> Unit, private val list: TodoList) : () -> Unit {
    override fun invoke() {
        // Passes only the id of the list captured when this action was built, not any later state.
        onOpenList(list.id)
    }
}
