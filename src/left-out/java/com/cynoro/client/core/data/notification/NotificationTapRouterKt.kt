package com.cynoro.client.core.data.notification

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.NotificationTarget
import com.cynoro.client.core.model.TodoItemId

private const val ITEM_PREFIX: String = "item"

private const val LIST_PREFIX: String = "list"

private const val INVITATIONS: String = "invitations"

private const val SEPARATOR = ":"

private const val ITEM_PARTS = 3

private const val LIST_PARTS = 2

/**
 * Encodes [this] target as the string carried in a push tap intent. The inverse
 * of [decodeNotificationTarget].
 */
public fun NotificationTarget.encode(): String =
    when (this) {
        is NotificationTarget.ShowTodoItem -> "$ITEM_PREFIX$SEPARATOR$listId$SEPARATOR$todoItemId"
        is NotificationTarget.ShowList -> "$LIST_PREFIX$SEPARATOR$listId"
        NotificationTarget.ShowInvitations -> INVITATIONS
    }

/**
 * Decodes a tap intent [encoded] string back into a [NotificationTarget], or
 * null when [encoded] is absent or unrecognized.
 */
public fun decodeNotificationTarget(encoded: String?): NotificationTarget? {
    if (encoded == null) return null
    // Split on ":" so "item:L1:T2" gives three parts. An id that itself contains ":" changes the
    // part count and decodes to null.
    val parts = encoded.split(SEPARATOR)
    return when {
        // The prefix alone is not enough: the part count must match too, so "item:L1" is rejected.
        parts.size == ITEM_PARTS && parts[0] == ITEM_PREFIX ->
            NotificationTarget.ShowTodoItem(ListId(parts[1]), TodoItemId(parts[2]))
        parts.size == LIST_PARTS && parts[0] == LIST_PREFIX -> NotificationTarget.ShowList(ListId(parts[1]))
        // Compared as the whole string, since this form carries no separator or ids.
        encoded == INVITATIONS -> NotificationTarget.ShowInvitations
        else -> null
    }
}
