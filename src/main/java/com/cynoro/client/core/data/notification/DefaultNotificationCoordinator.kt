package com.cynoro.client.core.data.notification

import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.data.sync.ChangeSync
import com.cynoro.client.core.data.sync.SnapshotPull
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first

/**
 * The client-side lifecycle coordinator. Sequences the on-device notification passes around the sync cycle:
 *
 * - [syncAndNotify] — flush the outbox, pull assignment changes, then evaluate-and-notify.
 * - [notifyDue] — evaluate-and-notify without a network pull, from the local cache.
 * - [notifyOnLocalChanges] — long-lived: re-evaluate whenever the local assignments/todo cache changes.
 *   Collect it lazily; cancel to stop.
 * - [nextReminderAt] — the earliest armed reminder.
 *
 * Every entry point first waits for an established session.
 */
class DefaultNotificationCoordinator(
    private val snapshotPull: SnapshotPull,
    private val engine: NotificationEngine,
    private val sessionManager: SessionManager,
    private val changeSync: ChangeSync,
) : NotificationCoordinator {

    override suspend fun syncAndNotify(): Result<Unit> {
        awaitSession()
        // Upload the outbox first, then pull the server's state; the flush result is not checked.
        changeSync.flush()
        // The engine runs after the pull even when the pull fails, reading the local cache.
        val pulled = snapshotPull.pull()
        // Only a successful pull lets the engine suppress unknown keys.
        engine.run(freshSync = pulled.isSuccess)
        // The caller gets the pull's outcome, including a failure, after the engine pass has
        // already run.
        return pulled
    }

    override suspend fun notifyDue() {
        awaitSession()
        // Local-cache-only: no outbox flush, no assignment pull, so no suppression in this pass.
        engine.run(freshSync = false)
    }

    @OptIn(FlowPreview::class)
    override suspend fun notifyOnLocalChanges() {
        awaitSession()
        // Debounce waits for 500 ms of quiet, and conflate keeps only the latest signal while a
        // pass is running. Writes at 0, 200 and 400 ms yield one pass near 900 ms.
        engine.observeCacheChanges()
            .debounce(LOCAL_CHANGES_SETTLE)
            .conflate()
            .collect { engine.run(freshSync = false) }
    }

    override suspend fun nextReminderAt(): Instant? {
        awaitSession()
        return engine.nextReminderAt()
    }

    /**
     * Unlike the other entry points, this does not wait for an established session.
     */
    override fun observeNextReminder(): Flow<Instant?> = engine.observeNextReminder()

    /** Suspends until [sessionManager] reports an established session. */
    private suspend fun awaitSession() {
        // Returns at once if the session is already established. If the state flow completes
        // without one, first throws.
        sessionManager.state.first { it is SessionState.Established }
    }

    private companion object {
        // Collapse a burst of cache writes into one engine pass.
        val LOCAL_CHANGES_SETTLE = 500.toDuration(DurationUnit.MILLISECONDS)
    }
}
