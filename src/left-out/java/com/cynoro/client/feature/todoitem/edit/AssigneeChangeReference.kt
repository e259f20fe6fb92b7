package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.UserId

private class AssigneeChangeReference(
    private val actions: TodoItemEditActions,
) : (UserId?) -> Unit {
    /**
     * A null assignee is passed through as-is, not filtered out.
     */
    override fun invoke(assigneeId: UserId?) = actions.onAssigneeChange(assigneeId)
}
