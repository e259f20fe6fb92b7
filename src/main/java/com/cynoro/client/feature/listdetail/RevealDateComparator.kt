package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.TodoItem

private class RevealDateComparator : Comparator<TodoItem> {
    /**
     * compareValues treats null as smallest, so items without revealDate sort first.
     */
    override fun compare(a: TodoItem, b: TodoItem): Int = compareValues(a.revealDate, b.revealDate)
}
