package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.TodoItem

/**
 * Drops section rows that a live load has since represented as active.
 */
private fun ArchiveSection.without(active: List<TodoItem>): ArchiveSection {
    val activeIds = active.mapTo(mutableSetOf()) { it.id }
    // No overlap returns the same instance rather than an equal copy.
    if (items.none { it.id in activeIds }) return this
    return copy(items = items.filterNot { it.id in activeIds })
}
