package com.cynoro.client.feature.todoitem.edit

import kotlinx.datetime.LocalTime

private class DueTimeChangeReference(
    private val actions: TodoItemEditActions,
) : (LocalTime?) -> Unit {
    /**
     * A null time is passed through as-is, not filtered out.
     */
    override fun invoke(dueTime: LocalTime?) = actions.onDueTimeChange(dueTime)
}
