package com.cynoro.client.core.data.sync

import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.network.dto.SyncChangesRequestBody
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Flushes the offline queue: take the ready changes (ChangeQueue.ready), send them
 * ([ChangeSender]), settle the cache from the merged state, and back off when the server is
 * unreachable.
 */
class QueueFlusher(
    private val queue: ChangeQueue,
    private val sender: ChangeSender,
    private val cache: CacheWriter,
    private val refetcher: Refetcher,
    private val scope: CoroutineScope,
    private val background: BackgroundSyncScheduler,
) : ChangeSync {

    /**
     * Serialises flushes so overlapping requests never send the same ready batch twice. The Mutex
     * is not reentrant.
     */
    private val lock = Mutex()

    /**
     * With no collectors, emit drops the value instead of suspending.
     */
    private val _refusals = MutableSharedFlow<Refusals>(extraBufferCapacity = 8)
    override val refusals: Flow<Refusals> = _refusals.asSharedFlow()

    override fun observePendingCount(): Flow<Int> = queue.observeCount()

    /** Launches a flush in [scope] without waiting for it. */
    fun requestFlush() {
        scope.launch { flush() }
    }

    override suspend fun flush(): Result<Unit> = lock.withLock {
        var refusals = Refusals(0)
        var unreachable = false
        var batch = nextBatch()
        while (batch.isNotEmpty() && !unreachable) {
            val outcome = sender.sendBatch(batch)
            if (outcome.unreachable) {
                unreachable = true
            } else {
                val more = settle(batch, outcome)
                refusals = Refusals(refusals.count + more.count, refusals.overFreeTier + more.overFreeTier)
            }
            batch = nextBatch()
        }

        // Whatever is still queued is reapplied to the cache as the optimistic view.
        cache.reapply(queue.all())

        if (refusals.count > 0) _refusals.emit(refusals)

        scheduleNext(unreachable)
        return if (unreachable) Result.failure(DataError.Offline(IllegalStateException("Server unreachable")))
        else Result.success(Unit)
    }

    private suspend fun nextBatch(): List<QueuedChange> {
        // The next release is read before the ready changes, so a change whose hold ends between
        // the two reads is either in the batch or still a release to wake up for.
        nextRelease = queue.untilNextRelease()
        return queue.ready().take(SyncChangesRequestBody.MAX_CHANGES)
    }

    /**
     * A refused in-flight edit: drop the change when its target is gone, otherwise revert the
     * optimistic view and report the refusal.
     */
    suspend fun onRefused(change: Change, code: String) {
        // A refused move is always reverted, even when its target is gone.
        if (code in Refetcher.GONE_CODES && change !is Change.MoveTodoItem) {
            refetcher.forget(change)
            return
        }
        refetcher.revert(change)
        _refusals.emit(Refusals(count = 1, overFreeTier = if (code in FREE_TIER_CODES) 1 else 0))
    }

    private suspend fun settle(batch: List<QueuedChange>, outcome: BatchOutcome): Refusals {
        // The server's merged view is truth: store it wholesale, then delete only what the
        // response explicitly deleted.
        outcome.state.todoItems.forEach { cache.storeTodoItem(it, ownWrite = true) }
        outcome.state.subitems.forEach { cache.storeSubitem(it) }

        // zip stops at the shorter list, so only changes with a per-change result are removed. Any
        // extra entries stay queued for the next batch. Accepted and refused changes are both
        // removed.
        val refusals = batch.zip(outcome.perChange).mapNotNull { (entry, result) ->
            queue.remove(entry.seq)
            (result as? SendOutcome.Refused)?.let { settleRefused(entry.change, it.code) }
        }
        // Deletions run after the stores, so an item that is both returned and deleted ends up
        // removed.
        outcome.state.removedTodoItems.forEach { cache.removeTodoItem(it) }

        // Re-fetch every list that holds an archived recurring item.
        outcome.state.todoItems
            .filter { it.archivedAt != null && it.repeat != null }
            .map { it.listId }
            .distinct()
            .forEach { refetcher.refetchList(it) }

        return Refusals(
            count = refusals.size,
            overFreeTier = refusals.count { it in FREE_TIER_CODES },
        )
    }

    /** Forgets a change whose target is gone, otherwise reverts it; returns the code only when reverted. */
    private suspend fun settleRefused(change: Change, code: String): String? =
        if (code in Refetcher.GONE_CODES && change !is Change.MoveTodoItem) {
            refetcher.forget(change); null
        } else {
            refetcher.revert(change); code
        }

    /**
     * Retry timing: the sooner of the backoff and the queue's next release; nothing is scheduled
     * when neither exists.
     */
    private var wakeUp: Job? = null
    private var nextRelease: Duration? = null
    private var failedAttempts = 0

    private suspend fun scheduleNext(unreachable: Boolean) {
        // Leaves at most one pending wake-up. A flush run by the wake-up itself does not cancel
        // its own job, or the wake-up it schedules next would never be launched.
        wakeUp?.takeIf { it !== currentCoroutineContext()[Job] }?.cancel()

        val retryIn = if (unreachable) {
            // Counts consecutive unreachable flushes. Any flush that reaches the server resets the
            // count.
            failedAttempts++
            backoff(failedAttempts)
        } else {
            failedAttempts = 0
            null
        }
        // Null when there is no backoff and no pending release, so no wake-up is scheduled.
        val next = listOfNotNull(retryIn, nextRelease).minOrNull() ?: return
        background.schedule(next)
        wakeUp = scope.launch { delay(next); flush(); }
    }

    /**
     * Attempt 1 waits 15s and each further attempt doubles it, so attempt 6 waits 8 minutes and
     * attempt 7 onward is capped at 10 minutes. Capping the shift at MAX_DOUBLINGS also keeps 1
     * shl n from overflowing.
     */
    private fun backoff(attempt: Int): Duration = (FIRST_RETRY * (1 shl (attempt - 1).coerceAtMost(MAX_DOUBLINGS))).coerceAtMost(MAX_RETRY)

    private companion object {
        val FIRST_RETRY = 15.seconds
        val MAX_RETRY = 10.minutes
        const val MAX_DOUBLINGS = 6
    }
}
