package com.cynoro.client.core.data.sync

import com.cynoro.client.core.data.notification.NotificationCoordinator
import kotlin.Result
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The shared, **single-flight** [FullSync]. The Mutex serializes concurrent runs (no overlap).
 *
 * [reuseWithin] makes a non-fresh run reuse a recent completed result instead of syncing again; a fresh run always syncs.
 */
class SharedFullSync(
    private val coordinator: NotificationCoordinator,
    private val clock: Clock = Clock.System,
    private val reuseWithin: Duration = REUSE_WITHIN,
) : FullSync {
    private val lock = Mutex()
    private var last: Ran? = null

    /**
     * The check sits inside the lock, so callers queued behind a run reuse its result.
     */
    override suspend fun run(fresh: Boolean): Result<Unit> = lock.withLock {
        if (!fresh) {
            val previous = last
            // Failures are reused too, since every result is stored.
            if (previous != null && clock.now() - previous.startedAt <= reuseWithin) return previous.result
        }
        // The window starts before the sync, so a sync taking 8s leaves only 2s of reuse with the
        // default 10s.
        clock.now().let { startedAt ->
            coordinator.syncAndNotify().also { last = Ran(startedAt, it) }
        }
    }

    private class Ran(val startedAt: Instant, val result: Result<Unit>)

    companion object {
        /** How long a completed result is reused by non-fresh runs. */
        val REUSE_WITHIN: Duration = 10.seconds
    }
}
