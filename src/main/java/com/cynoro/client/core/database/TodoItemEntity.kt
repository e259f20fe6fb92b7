/*
 * Holds one to-do item as a database row, with non-text values stored as String columns. The
 * nested Adapter groups the SQLDelight column adapters that convert those values to and from
 * strings.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.ReminderOffset
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * The nullable fields may be absent for an item, while createdAt, updatedAt and reminderOffset
 * must always have a value.
 */
data class TodoItemEntity(
    val id: String,
    val listId: String,
    val title: String,
    val description: String?,
    val dueDate: LocalDate?,
    val dueTime: LocalTime?,
    val priority: Priority?,
    val orderingKey: String,
    val seriesId: String?,
    val revealDate: LocalDate?,
    val createdAt: Instant,
    val updatedAt: Instant,
    val reminderOffset: ReminderOffset,
    val publicLinkToken: String?,
) {
    /**
     * Each typed field gets its own adapter, so dueDate and revealDate take separate LocalDate
     * adapters, and createdAt and updatedAt take separate Instant adapters.
     */
    class Adapter(
        val dueDateAdapter: ColumnAdapter<LocalDate, String>,
        val dueTimeAdapter: ColumnAdapter<LocalTime, String>,
        val priorityAdapter: ColumnAdapter<Priority, String>,
        val revealDateAdapter: ColumnAdapter<LocalDate, String>,
        val createdAtAdapter: ColumnAdapter<Instant, String>,
        val updatedAtAdapter: ColumnAdapter<Instant, String>,
        val reminderOffsetAdapter: ColumnAdapter<ReminderOffset, String>,
    )
}
