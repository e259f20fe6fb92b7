package com.cynoro.client.core.data.sync

import kotlin.time.Duration

/** Asks the platform to run a sync after [delay], even when the app is in the background. */
fun interface BackgroundSyncScheduler {
    fun schedule(delay: Duration)
}
