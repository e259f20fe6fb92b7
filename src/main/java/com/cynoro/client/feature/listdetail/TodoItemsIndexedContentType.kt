package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.TodoItem

/** [LazyListScope.itemsIndexed] content-type lambda; every row shares the null content type. */
internal class TodoItemsIndexedContentType(
    private val items: List<TodoItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, though the row is unused.
        items[index]
        return null
    }
}
