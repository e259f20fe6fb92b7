package com.cynoro.client.core.data.notification

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.NotificationTarget
import com.cynoro.client.core.model.TodoItemId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the notification [NotificationTarget] the user tapped until the UI can
 * open it. The tap handler [open]s it; the UI observes [pending] and calls
 * [consumed] once it has routed there.
 */
public class NotificationTapRouter {
    /**
     * Starts at null, meaning no tap is waiting to be routed.
     */
    private val _pending = MutableStateFlow<NotificationTarget?>(null)
    public val pending: StateFlow<NotificationTarget?> = _pending

    public fun open(target: NotificationTarget) {
        // A new tap replaces any route not yet consumed, so only the latest tap is ever opened.
        _pending.value = target
    }

    /**
     * Clears [target] as the pending tap route, but only when it is still the
     * pending one — a newer tap that arrived while this target was being consumed
     * must not be clobbered.
     */
    public fun consumed(target: NotificationTarget) {
        // The compare-and-clear runs as one atomic update, so an open() racing with this call is
        // never lost.
        _pending.update { current -> if (current == target) null else current }
    }
}

private const val ITEM_PREFIX = "item"
private const val LIST_PREFIX = "list"
private const val INVITATIONS = "invitations"
private const val SETTINGS = "settings"
private const val HOME = "home"
private const val SEPARATOR = ":"
/**
 * These are the part counts after splitting on SEPARATOR: "item:L1:T9" gives three and "list:L1"
 * gives two. An id containing ":" changes the count and decodes to null.
 */
private const val ITEM_PARTS = 3
private const val LIST_PARTS = 2

/**
 * Encode a [NotificationTarget] to an OS-notification user-info string — the inverse of
 * [decodeNotificationTarget]. The two id-bearing targets carry their ids (`item:<listId>:<todoItemId>`,
 * `list:<listId>`), and the ambient targets carry their tag ([NotificationTarget.ShowInvitations] → `invitations`,
 * [NotificationTarget.ShowSettings] → `settings`, [NotificationTarget.ShowHome] → `home`).
 */
fun NotificationTarget.encode(): String = when (this) {
    is NotificationTarget.ShowTodoItem -> "$ITEM_PREFIX$SEPARATOR${listId.value}$SEPARATOR${todoItemId.value}"
    is NotificationTarget.ShowList -> "$LIST_PREFIX$SEPARATOR${listId.value}"
    NotificationTarget.ShowInvitations -> INVITATIONS
    NotificationTarget.ShowSettings -> SETTINGS
    NotificationTarget.ShowHome -> HOME
}

/**
 * Decode an encoded string back to a [NotificationTarget], or `null` for anything unrecognised — a stale or
 * malformed value routes to nothing rather than throwing.
 */
fun decodeNotificationTarget(encoded: String?): NotificationTarget? {
    if (encoded == null) return null
    val parts = encoded.split(SEPARATOR)
    return when {
        parts.size == ITEM_PARTS && parts[0] == ITEM_PREFIX ->
            NotificationTarget.ShowTodoItem(ListId(parts[1]), TodoItemId(parts[2]))
        parts.size == LIST_PARTS && parts[0] == LIST_PREFIX ->
            NotificationTarget.ShowList(ListId(parts[1]))
        // Ambient tags must match the whole string, so "home:x" decodes to null.
        encoded == INVITATIONS -> NotificationTarget.ShowInvitations
        encoded == SETTINGS -> NotificationTarget.ShowSettings
        encoded == HOME -> NotificationTarget.ShowHome
        else -> null
    }
}

// The link path that routes to the settings target.
private const val OPEN_SETTINGS_PATH = "open/settings"

/**
 * Resolve an OS-supplied app link to a [NotificationTarget], or `null` if the link carries no known route.
 * A path of [OPEN_SETTINGS_PATH] maps to [NotificationTarget.ShowSettings].
 */
fun appLinkTargetFrom(link: String?): NotificationTarget? {
    // URL shape: <scheme>://<host or authority>/<path>. Keep the path after the host, dropping any
    // query/fragment and trailing slashes.
    val path = link?.substringAfter("://", "")?.substringAfter('/', "")?.substringBefore('?')?.substringBefore('#')?.trimEnd('/')
    return if (path == OPEN_SETTINGS_PATH) NotificationTarget.ShowSettings else null
}
