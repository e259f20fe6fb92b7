package com.cynoro.client.feature.lists

import com.cynoro.client.core.designsystem.component.ListForm
import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.TodoList

/**
 * UI state for the lists screen. `isLoading` starts true so the first frame doesn't show an
 * empty state before the first load returns.
 * `invitations` holds the invitations shown to the viewer; `responding` tracks the keys of
 * invitations with a response in flight.
 */
data class ListsUiState(
    val isLoading: Boolean = true,
    val lists: List<TodoList> = emptyList(),
    val refreshError: String? = null,
    val createSheet: ListForm? = null,
    val messages: List<ListsMessage> = emptyList(),
    val invitations: List<Invite> = emptyList(),
    val responding: Set<String> = emptySet(),
)
