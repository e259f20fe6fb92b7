package com.cynoro.client.desktop

import kotlin.time.Duration

/**
 * Everything the shell needs to surface one desktop notification. [expireAfter] is how long the
 * toast stays on screen: `null` leaves it until the toast is closed; the Undo toast leaves it
 * only for the undo window.
 */
class DesktopNotification(
    val title: String,
    val body: String,
    val onClick: () -> Unit,
    val buttons: List<NotificationButton> = emptyList(),
    val silent: Boolean = false,
    val expireAfter: Duration? = null,
)
