package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.UserId
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Plain value snapshot of the edit form; data-class equality compares all eight fields.
 */
data class EditedFields(
    val title: String,
    val description: String,
    val dueDate: LocalDate?,
    val dueTime: LocalTime?,
    val priority: Priority?,
    val reminderOffset: ReminderOffset?,
    val assigneeIds: Set<UserId>,
    val repeat: Repeat?,
)
