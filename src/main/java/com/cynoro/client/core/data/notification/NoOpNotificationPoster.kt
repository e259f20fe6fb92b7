/*
 * Implements NotificationPoster with calls that return Unit at once, so posting, completing and
 * withdrawing notifications have no effect.
 */
package com.cynoro.client.core.data.notification

import com.cynoro.client.core.model.NotificationEvent
import kotlin.time.Duration

/** A [NotificationPoster] that does nothing. */
object NoOpNotificationPoster : NotificationPoster {
    /**
     * The silently flag is ignored because nothing is shown.
     */
    override suspend fun post(event: NotificationEvent, silently: Boolean) = Unit
    override suspend fun postCompleted(reminder: NotificationEvent, undoWindow: Duration) = Unit
    override suspend fun withdraw(key: String) = Unit
}
