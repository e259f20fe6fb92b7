/*
 * Gives a lazy-list key for an index by passing key the index and the item there.
 */
package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.TodoItem

/** [LazyListScope.itemsIndexed] key lambda. */
internal class TodoItemsIndexedKey(
    private val key: (Int, TodoItem) -> Any,
    private val items: List<TodoItem>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws before key runs.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
