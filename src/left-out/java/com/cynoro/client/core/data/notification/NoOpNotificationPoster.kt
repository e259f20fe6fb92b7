package com.cynoro.client.core.data.notification

import com.cynoro.client.core.model.NotificationEvent

/** Poster that discards every event. */
object NoOpNotificationPoster : NotificationPoster {
    /**
     * Returns immediately, so callers never suspend here.
     */
    override suspend fun post(event: NotificationEvent) = Unit
}
