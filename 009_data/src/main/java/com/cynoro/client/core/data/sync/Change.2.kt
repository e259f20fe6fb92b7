package com.cynoro.client.core.data.sync

/** A copy of this change aimed at [listId] instead of the list it was recorded against. */
internal fun Change.withListId(listId: String): Change = when (this) {
    is Change.CreateTodoItem -> copy(listId = listId)
    is Change.SetTodoItem -> copy(listId = listId)
    is Change.ArchiveTodoItem -> copy(listId = listId)
    is Change.DeleteTodoItem -> copy(listId = listId)
    is Change.MoveTodoItem -> copy(listId = listId)
    is Change.CreateSubitem -> copy(listId = listId)
    is Change.SetSubitem -> copy(listId = listId)
    is Change.DeleteSubitem -> copy(listId = listId)
}

/** The subitem a recorded change addressed, or null for changes that address no subitem. */
internal val Change.subitemId: String?
    get() = when (this) {
        is Change.CreateSubitem -> subitemId
        is Change.SetSubitem -> subitemId
        is Change.DeleteSubitem -> subitemId
        else -> null
    }

/**
 * Every assignee this create names: the [CreateTodoItem.assignees] list when it is not
 * empty, else the single [CreateTodoItem.assigneeId] (with its name), else an empty list.
 */
internal val Change.CreateTodoItem.allAssignees: List<AssigneeRef>
    get() = assignees.ifEmpty { listOfNotNull(assigneeId?.let { AssigneeRef(it, assigneeName) }) }
