package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.ReminderOffset
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.serializers.LocalDateIso8601Serializer as LocalDateSerializer
import kotlinx.datetime.serializers.LocalTimeIso8601Serializer as LocalTimeSerializer
import kotlinx.serialization.Serializable

/**
 * Every field except title has a default, so callers can leave it out; whether those defaults
 * appear in the encoded output depends on the Json instance's encodeDefaults setting.
 */
@Serializable
data class CreateTodoItemRequestBody(
    val title: String,
    val id: String? = null,
    val description: String? = null,
    @Serializable(with = LocalDateSerializer::class)
    val dueDate: LocalDate? = null,
    @Serializable(with = LocalTimeSerializer::class)
    val dueTime: LocalTime? = null,
    val priority: Priority? = null,
    val assigneeIds: List<String> = emptyList(),
    val reminderOffset: ReminderOffset? = null,
    val subitems: List<CreateSubitemRequestBody> = emptyList(),
    val repeat: RepeatBody? = null,
)
