package com.cynoro.client.core.model

/**
 * Navigation target carried by a notification.
 */
sealed interface NotificationTarget {
    /** Open a list. */
    data class ShowList(val listId: ListId) : NotificationTarget
    /** Open a todo item within a list. */
    data class ShowTodoItem(val listId: ListId, val todoItemId: TodoItemId) : NotificationTarget
    /** Open the home screen. */
    data object ShowHome : NotificationTarget
    /** Open the invitations. */
    data object ShowInvitations : NotificationTarget
    /** Open the settings. */
    data object ShowSettings : NotificationTarget
}
