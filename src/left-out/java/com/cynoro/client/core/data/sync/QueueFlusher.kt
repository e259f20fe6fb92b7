/*
 * Sends ready queued changes to the server in batches of at most BATCH_LIMIT, one flush at a time
 * under a mutex. Each answered batch writes the returned state into the cache, and each refused
 * change is either forgotten or reverted. After the loop, flush layers the changes still queued
 * back over the cache and reports the number of reverts on refusals. It then plans the next
 * wake-up for the earlier of a backoff retry, used only when the server was unreachable, and the
 * queue's next release.
 */
package com.cynoro.client.core.data.sync

import com.cynoro.client.core.data.error.DataError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Sends the queued changes to the server in batches and settles each answer into the cache. */
class QueueFlusher(
    private val queue: ChangeQueue,
    private val sender: ChangeSender,
    private val cache: CacheWriter,
    private val refetcher: Refetcher,
    private val scope: CoroutineScope,
    private val background: BackgroundSyncScheduler,
) : ChangeSync {
    private val lock = Mutex()
    /**
     * The extra buffer lets emit return at once while up to eight counts wait for slow collectors.
     */
    private val _refusals = MutableSharedFlow<Int>(extraBufferCapacity = REFUSALS_BUFFER)
    override val refusals: Flow<Int> = _refusals.asSharedFlow()
    private var wakeUp: Job? = null
    /**
     * This counts unreachable flushes in a row and feeds backoff; a flush that reaches the server
     * resets it to zero.
     */
    private var failedAttempts = 0

    override fun observePendingCount(): Flow<Int> = queue.observeCount()

    fun requestFlush() {
        scope.launch { flush() }
    }

    /**
     * The mutex makes overlapping callers, such as requestFlush and a wake-up, run one after
     * another.
     */
    override suspend fun flush(): Result<Unit> = lock.withLock {
        var unreachable = false
        var refused = 0
        var batch = nextBatch()
        while (batch.isNotEmpty() && !unreachable) {
            val outcome = sender.sendBatch(batch)
            // An unreachable batch is not settled, so its changes stay queued and the loop stops.
            unreachable = outcome.unreachable
            if (!unreachable) refused += settle(batch, outcome)
            batch = nextBatch()
        }
        // Layer what still waits in the queue back over the cache.
        cache.reapply(queue.all())
        if (refused > 0) {
            _refusals.emit(refused)
        }
        scheduleNext(unreachable)
        if (unreachable) {
            Result.failure(DataError.Offline(IllegalStateException("Server unreachable")))
        } else {
            Result.success(Unit)
        }
    }

    private suspend fun nextBatch(): List<QueuedChange> = queue.ready().take(BATCH_LIMIT)

    /** Undoes a single change the server refused; changes whose subject is gone are forgotten instead. */
    suspend fun onRefused(change: Change, code: String) {
        if (code in Refetcher.GONE_CODES) {
            refetcher.forget(change)
        } else {
            refetcher.revert(change)
            _refusals.emit(1)
        }
    }

    private suspend fun settle(batch: List<QueuedChange>, outcome: BatchOutcome): Int {
        outcome.state.todoItems.forEach { cache.storeTodoItem(it, listChanged = true) }
        outcome.state.subitems.forEach { cache.storeSubitem(it) }
        var refused = 0
        // Pairing is by position, so any queued change without a matching result is neither
        // removed nor settled.
        batch.zip(outcome.perChange).forEach { (queued, result) ->
            queue.remove(queued.seq)
            if (result is SendOutcome.Refused) {
                if (result.code in Refetcher.GONE_CODES) {
                    refetcher.forget(queued.change)
                } else {
                    refetcher.revert(queued.change)
                    refused++
                }
            }
        }
        outcome.state.removedTodoItems.forEach { cache.removeTodoItem(it) }
        // Each list that holds an archived item with a repeat is refetched once.
        outcome.state.todoItems
            .filter { it.archivedAt != null && it.repeat != null }
            .map { it.listId }
            .distinct()
            .forEach { refetcher.refetchList(it) }
        return refused
    }

    private suspend fun scheduleNext(unreachable: Boolean) {
        wakeUp?.cancel()
        // For example, attempts 1, 2 and 3 wait 15, 30 and 60 seconds. Attempt 6 waits 8 minutes,
        // and attempt 7 onward is capped at 10 minutes.
        val retryIn = if (unreachable) backoff(++failedAttempts) else null.also { failedAttempts = 0 }
        val releaseIn = queue.untilNextRelease()
        // If there is neither a retry nor a release time, no wake-up is planned, because the old
        // one was already cancelled.
        val wakeIn = listOfNotNull(retryIn, releaseIn).minOrNull() ?: return
        background.schedule(wakeIn)
        wakeUp = scope.launch {
            delay(wakeIn)
            // Clearing this first keeps the nested scheduleNext from cancelling the coroutine that
            // is running this flush.
            wakeUp = null
            flush()
        }
    }

    private fun backoff(attempt: Int): Duration = minOf(
        FIRST_RETRY * (1 shl (attempt - 1).coerceAtMost(MAX_DOUBLINGS)),
        MAX_RETRY,
    )

    private companion object {
        /** Most queued changes sent in one request. */
        private const val BATCH_LIMIT = 100
        /** Refusal counts held for collectors that have not caught up yet. */
        private const val REFUSALS_BUFFER = 8

        val FIRST_RETRY = 15.toDuration(DurationUnit.SECONDS)
        val MAX_RETRY = 10.toDuration(DurationUnit.MINUTES)
        const val MAX_DOUBLINGS = 6
    }
}
