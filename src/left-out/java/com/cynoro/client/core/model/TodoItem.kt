package com.cynoro.client.core.model

import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * A to-do on the client.
 *
 * [dueDate]/[dueTime] are null for items with no schedule. [assigneeId] is the
 * assignee (null = unassigned); [assigneeName] is its display name when known.
 * [repeat] is null for a one-off. [revealDate] is the date from which the item
 * is shown, or null when the item is visible immediately.
 */
data class TodoItem(
    val id: TodoItemId,
    val listId: ListId,
    val title: String,
    val description: String?,
    val dueDate: LocalDate?,
    val dueTime: LocalTime?,
    val priority: Priority?,
    val orderingKey: String,
    val createdAt: Instant,
    val updatedAt: Instant,
    val assigneeId: com.cynoro.client.core.model.UserId? = null,
    val assigneeName: String? = null,
    val repeat: Repeat? = null,
    val revealDate: LocalDate? = null,

    /**
     * Archive timestamp: `null` → active; non-null → archived at that instant.
     */
    val archivedAt: Instant? = null,

    /**
     * Version of [assigneeId]'s avatar, or null when there is none.
     */
    val assigneeAvatarVersion: Long? = null,
) {
    /** True when this item is still hidden at [today], i.e. its [revealDate] lies after it. */
    fun isHiddenOn(today: LocalDate): Boolean = revealDate != null && revealDate > today
}
