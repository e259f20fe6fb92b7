/*
 * Declares one suspending hook that takes each NotificationEvent; NoOpNotificationPoster
 * implements it by discarding events.
 */
package com.cynoro.client.core.data.notification

import com.cynoro.client.core.model.NotificationEvent

/**
 * Presents a notification.
 */
interface NotificationPoster {
    suspend fun post(event: NotificationEvent)
}
