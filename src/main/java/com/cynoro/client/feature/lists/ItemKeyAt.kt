package com.cynoro.client.feature.lists

import com.cynoro.client.core.model.TodoList

/** Derives a row key from a list by index, applying the caller's [key] function to each item. */
internal class ItemKeyAt(val key: (TodoList) -> Any, val items: List<TodoList>) : (Int) -> Any {
    /**
     * Throws if index is outside items; lazy list keys must be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
