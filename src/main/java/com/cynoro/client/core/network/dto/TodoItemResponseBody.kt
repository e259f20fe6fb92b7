package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.ReminderOffset
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Fields with defaults may be left out of the payload: an absent reminderOffset becomes
 * AT_DUE_TIME, absent lists become empty and absent nullable fields become null. Leaving out id,
 * listId, title, orderingKey, createdAt or updatedAt makes decoding fail.
 */
@Serializable
data class TodoItemResponseBody(
    val id: String,
    val listId: String,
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
    val archivedAt: Instant? = null,
    val attachments: List<AttachmentResponseBody> = emptyList(),
    val publicLinkToken: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
)
