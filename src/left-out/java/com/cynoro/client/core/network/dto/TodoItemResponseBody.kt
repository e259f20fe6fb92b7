package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.Priority
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable

/** Wire shape of a todo item. camelCase field names. */
@Serializable
data class TodoItemResponseBody(
    val id: String,
    val listId: String,
    val title: String,
    val description: String? = null,
    val dueDate: LocalDate? = null,
    val dueTime: LocalTime? = null,
    val priority: Priority? = null,
    val assigneeId: String? = null,
    val assigneeDisplayName: String? = null,
    val assigneeAvatarVersion: Long? = null,
    val orderingKey: String,
    val repeat: RepeatResponseBody? = null,
    val revealDate: LocalDate? = null,
    val archivedAt: Instant? = null,
    val attachments: List<AttachmentResponseBody> = emptyList(),
    val createdAt: Instant,
    val updatedAt: Instant,
)
