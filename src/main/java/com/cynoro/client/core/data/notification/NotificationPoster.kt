package com.cynoro.client.core.data.notification

import com.cynoro.client.core.model.NotificationEvent
import kotlin.time.Duration

/**
 * The cross-platform seam through which the engine posts and withdraws on-device notifications.
 * Notifications carry a deterministic [String] key used as the replace / dedup handle.
 */
interface NotificationPoster {
    /** Posts (or replaces) the event's notification, keyed on [NotificationEvent.key]. */
    suspend fun post(event: NotificationEvent, silently: Boolean = false)

    /**
     * Posts a completed reminder, retaining the notification within [undoWindow] so the done can be undone.
     * Keyed on [NotificationEvent.key] like [post].
     */
    suspend fun postCompleted(reminder: NotificationEvent, undoWindow: Duration)

    /** Withdraws the notification previously posted for [key]. */
    suspend fun withdraw(key: String)
}
