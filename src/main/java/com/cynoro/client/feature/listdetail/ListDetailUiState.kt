package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.designsystem.component.ListForm
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemFilter
import com.cynoro.client.core.model.TodoList

/** The whole screen as a pure value. */
data class ListDetailUiState(
    val isLoading: Boolean = true,
    val list: TodoList? = null,
    val editSheet: ListForm? = null,
    val items: List<TodoItem> = emptyList(),
    val upcoming: List<TodoItem> = emptyList(),
    val refreshError: String? = null,
    val messages: List<ListDetailMessage> = emptyList(),
    val archive: ArchiveSection = ArchiveSection(),
    /** Whether the signed-in user may permanently delete this list. */
    val canDeleteList: Boolean = false,
    /** Whether the signed-in user may leave this list. */
    val canLeaveList: Boolean = true,
    /** The delete-list confirmation dialog is showing. */
    val confirmingDeleteList: Boolean = false,
    /** The leave-list confirmation dialog is showing. */
    val confirmingLeaveList: Boolean = false,
    /** Set once the list is closed for this screen. */
    val closed: ListDetailClosed? = null,
    /** The active item filters. */
    val filter: TodoItemFilter = TodoItemFilter.NONE,
    /** Whether the filter disclosure row is open. */
    val filtersExpanded: Boolean = false,
    /** Whether filtering by the signed-in user's items is offered. */
    val canFilterMine: Boolean = true,
) {
    /** Reorder is only offered while no filter is active. */
    val canReorder: Boolean get() = !filter.isActive
}
