package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.TodoItem

private class ArchivedAtDescendingComparator : Comparator<TodoItem> {
    /**
     * Arguments swapped: newest archivedAt first, and null archivedAt sorts last.
     */
    override fun compare(a: TodoItem, b: TodoItem): Int = compareValues(b.archivedAt, a.archivedAt)
}
