/*
 * Supplies a BackgroundSyncScheduler implementation that can be bound where no background sync
 * should run.
 */
package com.cynoro.client.core.data.di

import com.cynoro.client.core.data.sync.BackgroundSyncScheduler
import kotlin.time.Duration

/** Scheduler that schedules nothing. */
object NoOpSyncScheduler : BackgroundSyncScheduler {
    /**
     * Every delay, including zero or negative, is discarded and nothing is queued.
     */
    override fun schedule(delay: Duration) = Unit
}
