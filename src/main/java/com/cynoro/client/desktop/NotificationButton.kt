package com.cynoro.client.desktop

/**
 * One action button on a [DesktopNotification]: its [label] and what pressing it runs.
 */
class NotificationButton(
    val label: String,
    val onClick: () -> Unit,
)
