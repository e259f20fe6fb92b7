package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId

/**
 * State of the "Archived items" disclosure: the expanded flag (collapsed by default), the cursor-paginated
 * archived rows that have been loaded so far, the load state, the pending restore-confirmation and the items
 * currently being restored.
 */
internal data class ArchiveSection(
    val shown: Boolean = false,
    val items: List<TodoItem> = emptyList(),
    val nextCursor: String? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val confirmingRestore: RestoreConfirmation? = null,
    val restoring: Set<TodoItemId> = emptySet(),
) {
    /** True while the section is shown, a further page exists and no load is in flight. */
    val canLoadMore: Boolean get() = shown && !isLoading && nextCursor != null
}
