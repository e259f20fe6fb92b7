package com.cynoro.client.core.data.notification

import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow

/**
 * Fetches fresh server state, then notifies from it.
 */
interface NotificationCoordinator {
    /**
     * On failure, carries the first refresh error; the failure does not stop notifying.
     */
    suspend fun syncAndNotify(): Result<Unit>

    /**
     * Notifies from whatever is already cached, without another fetch.
     */
    suspend fun notifyDue()

    /**
     * The next reminder time, or null.
     */
    suspend fun nextReminderAt(): Instant?

    /**
     * Emits the next reminder time, or null.
     */
    fun observeNextReminder(): Flow<Instant?>
}
