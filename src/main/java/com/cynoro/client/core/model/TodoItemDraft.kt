package com.cynoro.client.core.model

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * The values a user supplies (or confirms) when creating a todo.
 */
data class TodoItemDraft(
    val title: String,
    val description: String? = null,
    val dueDate: LocalDate? = null,
    val dueTime: LocalTime? = null,
    val priority: Priority? = null,
    val assigneeIds: Set<UserId> = emptySet(),
    val repeat: Repeat? = null,
    val reminderOffset: ReminderOffset? = null,
)
