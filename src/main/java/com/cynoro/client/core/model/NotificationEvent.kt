/*
 * Describes one notification: a key, its category, title and body text, and the target it points
 * to.
 */
package com.cynoro.client.core.model

data class NotificationEvent(
    val key: String,
    val category: NotificationCategory,
    val title: String,
    val body: String,
    val target: NotificationTarget
)
