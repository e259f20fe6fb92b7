/*
 * Closed set of destinations a notification can point to, each variant carrying only the ids it
 * needs.
 */
package com.cynoro.client.core.model

sealed interface NotificationTarget {
    data class ShowTodoItem(
        val listId: ListId,
        val todoItemId: TodoItemId
    ) : NotificationTarget

    data class ShowList(val listId: ListId) : NotificationTarget

    data object ShowInvitations : NotificationTarget
}
