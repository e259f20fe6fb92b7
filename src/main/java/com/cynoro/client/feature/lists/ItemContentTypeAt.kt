package com.cynoro.client.feature.lists

import com.cynoro.client.core.model.TodoList

/** Derives a content-type hint from a list by index, applying the caller's [contentType] function to each item. */
internal class ItemContentTypeAt(val contentType: (TodoList) -> Any?, val items: List<TodoList>) : (Int) -> Any? {
    /**
     * Index must lie within items; a null result from contentType means no type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
