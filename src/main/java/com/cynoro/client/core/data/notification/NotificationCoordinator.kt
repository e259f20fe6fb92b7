package com.cynoro.client.core.data.notification

import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow

/**
 * The client-side lifecycle coordinator — the entry point a host calls around the sync cycle to keep
 * on-device reminders in step with todo state.
 */
interface NotificationCoordinator {
    /** Flush the outbox, pull assignment changes, then evaluate-and-notify. */
    suspend fun syncAndNotify(): Result<Unit>

    /** Evaluate-and-notify from the local cache, without a network sync. */
    suspend fun notifyDue()

    /** Long-lived: re-evaluate whenever the local assignment/todo cache changes. Collect to run; cancel to stop. */
    suspend fun notifyOnLocalChanges()

    /** The earliest armed reminder as an absolute instant, or `null` if none is armed. */
    suspend fun nextReminderAt(): Instant?

    /**
     * Long-lived: the earliest armed reminder, or `null` if none is armed. Collect to run; cancel to stop.
     */
    fun observeNextReminder(): Flow<Instant?>
}
