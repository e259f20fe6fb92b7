package com.cynoro.client.core.data.di

import com.cynoro.client.core.data.sync.BackgroundSyncScheduler
import kotlin.time.Duration

/** Scheduler that ignores every scheduling request. */
internal object NoOpBackgroundSyncScheduler : BackgroundSyncScheduler {
    /**
     * Discards the interval. Nothing is ever scheduled, whatever value is passed.
     */
    override fun schedule(interval: Duration) = Unit
}
