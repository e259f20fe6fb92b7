package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.TodoItemId
import kotlinx.datetime.LocalDate

/**
 * Preview of restoring a to-do item: the later item it would take back, that item's due date,
 * and whether that item has been changed, plus the resulting warning.
 */
data class RestorePreview(
    val takesBack: TodoItemId? = null,
    val dueDate: LocalDate? = null,
    val changed: Boolean = false,
) {
    /** The take-back warning, or null when there is nothing to warn about. */
    val warning: String?
        get() = when {
            // Warns only when a later item would be taken back and it has changed; with no due
            // date, the parenthetical is left out.
            takesBack != null && changed -> "The next one${dueDate?.let { " (due $it)" } ?: ""} has changes that will be lost."
            else -> null
        }
}
