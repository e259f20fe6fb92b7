package com.cynoro.client.core.model

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlin.time.Instant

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
    val assignees: List<Assignee> = emptyList(),
    val repeat: Repeat? = null,
    // The day the item becomes visible. Null = always shown.
    val revealDate: LocalDate? = null,
    val archivedAt: Instant? = null,
    val reminderOffset: ReminderOffset = ReminderOffset.AT_DUE_TIME,
    val publicLinkToken: String? = null,
) {
    /**
     * Rebuilt on every access, so hot loops should read it once. Assignees sharing a user id
     * collapse into one entry here, and a null user never matches.
     */
    val assigneeIds: Set<UserId> get() = assignees.mapTo(mutableSetOf()) { it.userId }

    /**
     * Derived from the token alone, so clearing the token is the only way to stop sharing
     * publicly.
     */
    val isSharedPublicly: Boolean get() = publicLinkToken != null

    /**
     * Hidden on [today] iff an upcoming reveal date is set. The day itself and any past date are
     * shown. Purely date-derived, so a later-moved reveal date hides the item again.
     */
    fun isHiddenOn(today: LocalDate): Boolean = revealDate != null && revealDate > today

    /**
     * Whether this item is "mine": assigned to me, or unassigned on a Solo list (which is all mine
     * by definition). On any other list an unassigned item belongs to no one.
     */
    fun isMine(me: UserId?, list: TodoList?): Boolean =
        assigneeIds.contains(me) || (assignees.isEmpty() && list?.isSolo == true)
}
