package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.Priority

private class PriorityChangeReference(
    private val actions: TodoItemEditActions,
) : (Priority?) -> Unit {
    /**
     * A null priority is passed through as-is, not filtered out.
     */
    override fun invoke(priority: Priority?) = actions.onPriorityChange(priority)
}
