package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.ReminderOffset
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * A [TodoItemResponseBody] without the list id.
 *
 * The list id is supplied afterwards via [inList]. All other fields match
 * [TodoItemResponseBody].
 */
@Serializable
data class SnapshotTodoItemBody(
    val id: String,
    val title: String,
    val description: String? = null,
    val dueDate: LocalDate? = null,
    val dueTime: LocalTime? = null,
    val priority: Priority? = null,
    val assignees: List<AssigneeResponseBody> = emptyList(),
    val reminderOffset: ReminderOffset = ReminderOffset.AT_DUE_TIME,
    val orderingKey: String,
    val repeat: RepeatResponseBody? = null,
    val revealDate: LocalDate? = null,
    val attachments: List<AttachmentResponseBody> = emptyList(),
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    /** Promotes this snapshot item into the regular item body by giving it its parent list's id. */
    fun inList(listId: String): TodoItemResponseBody =
        TodoItemResponseBody(
            id = id,
            listId = listId,
            title = title,
            description = description,
            dueDate = dueDate,
            dueTime = dueTime,
            priority = priority,
            assignees = assignees,
            reminderOffset = reminderOffset,
            orderingKey = orderingKey,
            repeat = repeat,
            revealDate = revealDate,
            attachments = attachments,
            createdAt = createdAt,
            updatedAt = updatedAt,
        )
}
