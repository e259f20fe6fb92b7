package com.cynoro.client.feature.todoitem.edit

import kotlinx.datetime.LocalDate

private class DueDateChangeReference(
    private val actions: TodoItemEditActions,
) : (LocalDate?) -> Unit {
    /**
     * A null date is passed through as-is, not filtered out.
     */
    override fun invoke(dueDate: LocalDate?) = actions.onDueDateChange(dueDate)
}
