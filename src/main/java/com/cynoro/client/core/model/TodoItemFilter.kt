package com.cynoro.client.core.model

import kotlinx.datetime.LocalDate

/**
 * The to-dos filter: criteria combine with AND across kinds and OR within
 * [priorities].
 *
 * - [query] - search: case-insensitive title substring;
 * - [priorities] - the allowed priority choices (empty allows all);
 * - [due] - a [DueChoice] bucket against the given day;
 * - [mineOnly] - only items for which `isMine` holds.
 */
data class TodoItemFilter(
    val query: String = "",
    val priorities: Set<PriorityChoice> = emptySet(),
    val due: DueChoice? = null,
    val mineOnly: Boolean = false,
) {
    /**
     * Each selected priority counts on its own, so two priorities plus a query give 3.
     */
    val activeCount: Int
        get() = priorities.size +
            listOf(query.isNotBlank(), due != null, mineOnly).count { it }
    val isActive: Boolean get() = activeCount > 0

    /**
     * A blank or whitespace-only query matches every title, since the trimmed empty string is
     * contained in any string. isMine runs only when mineOnly is set.
     */
    fun matches(item: TodoItem, today: LocalDate, isMine: () -> Boolean): Boolean =
        item.title.contains(query.trim(), ignoreCase = true) &&
            (priorities.isEmpty() || PriorityChoice.of(item.priority) in priorities) &&
            (due == null || due.matches(item.dueDate, today)) &&
            (!mineOnly || isMine())

    companion object {
        val NONE = TodoItemFilter()
    }
}
