package com.cynoro.client.feature.lists

import com.cynoro.client.core.designsystem.component.ListForm
import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.TodoList

/**
 * UI state for the Lists feature.
 */
data class ListsUiState(
    val isLoading: Boolean = true,
    val lists: List<TodoList> = emptyList(),
    val open: OpenTab = OpenTab.Empty,
    val refreshError: String? = null,
    val createSheet: ListForm? = null,
    val messages: List<ListsMessage> = emptyList(),
    /** Pending invitations. */
    val invitations: List<Invite> = emptyList(),
    /** Ids of invitations whose accept/decline is in flight. */
    val responding: Set<String> = emptySet(),
)
