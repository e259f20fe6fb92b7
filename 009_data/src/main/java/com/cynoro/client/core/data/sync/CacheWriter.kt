package com.cynoro.client.core.data.sync

import com.cynoro.client.core.database.CynoroDatabase

/** A cached assignee row. */
private data class Assignee(val userId: String, val displayName: String?, val avatarVersion: Long?)

/**
 * A reference carries no avatar version, so rows cached from it have none.
 */
private fun AssigneeRef.toCached(): Assignee =
    Assignee(userId, displayName, avatarVersion = null)

/**
 * Replace a to-do item's cached assignees with [assignees].
 */
private fun CynoroDatabase.replaceAssignees(todoItemId: String, assignees: List<Assignee>) {
    /**
     * Deleting first makes this a full replacement; an empty list clears the item's assignees.
     */
    todoItemAssigneesQueries.deleteForTodoItem(todoItemId)
    assignees.forEach { a ->
        todoItemAssigneesQueries.insert(
            item_id = todoItemId,
            user_id = a.userId,
            user_display_name = a.displayName,
            avatar_version = a.avatarVersion,
        )
    }
}
