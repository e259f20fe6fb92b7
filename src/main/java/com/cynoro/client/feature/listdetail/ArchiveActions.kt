package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId

/** Callbacks for the "Archived items" section, delivered as a single bundle. */
class ArchiveActions(
    val onShowArchivedChange: (Boolean) -> Unit,
    val onLoadMore: () -> Unit,
    val onOpen: (TodoItemId) -> Unit,
    val onRestore: (TodoItem) -> Unit,
)
