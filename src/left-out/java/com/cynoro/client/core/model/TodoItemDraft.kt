package com.cynoro.client.core.model

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/** Data the user supplies to create an item. */
data class TodoItemDraft(
    val title: String,
    val description: String? = null,
    val dueDate: LocalDate? = null,
    val dueTime: LocalTime? = null,
    val priority: Priority? = null,
    val assigneeId: com.cynoro.client.core.model.UserId? = null,
    val repeat: Repeat? = null,
)
