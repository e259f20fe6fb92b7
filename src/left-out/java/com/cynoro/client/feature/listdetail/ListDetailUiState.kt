package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.designsystem.component.ListForm
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoList

// UI state of the list detail screen.
data class ListDetailUiState(
  val isLoading: Boolean = true,
  val list: TodoList? = null,
  val editSheet: ListForm? = null,
  val items: List<TodoItem> = emptyList(),
  val upcoming: List<TodoItem> = emptyList(),
  val refreshError: String? = null,
  val messages: List<ListDetailMessage> = emptyList(),
  val archive: ArchiveSection = ArchiveSection(),
  val canDeleteList: Boolean = false,
  // Whether the delete and leave confirmations are showing.
  val confirmingDeleteList: Boolean = false,
  val confirmingLeaveList: Boolean = false,
  val closed: ListDetailClosed? = null,
)
