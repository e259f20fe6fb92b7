package com.cynoro.client.core.data.sync

import com.cynoro.client.core.network.ServerClock
import com.cynoro.client.core.network.dto.SubitemResponseBody
import com.cynoro.client.core.network.dto.TodoItemResponseBody
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * Applies every change to the local cache first, then either sends it
 * straight away or puts it on the queue.
 *
 * A change that is held back, or whose item still has queued work, is
 * enqueued and a flush is requested. Any other change is sent at once and
 * the server's answer decides what happens next: an accepted change stores
 * the returned state in the cache, an unreachable server queues the change,
 * and a refusal is handed to the flusher.
 */
class WriteGateway(
    private val queue: ChangeQueue,
    private val sender: ChangeSender,
    private val cache: CacheWriter,
    private val flusher: QueueFlusher,
    private val clock: ServerClock,
) {
    suspend fun submit(
        change: Change,
        holdFor: Duration? = null,
    ) {
        val now = clock.now()
        // The cache changes before any send or enqueue, so the edit shows locally even if it is
        // later queued or refused.
        cache.applyLocally(change, now)

        // For example, a 30-second hold read at server time T means not before T + 30s.
        val notBefore = holdFor?.let { now + it }
        // Sends directly only when nothing for this item is already queued, so the item's changes
        // keep their order.
        if (notBefore != null || queue.hasPendingFor(change.todoItemId)) {

            // Queue behind any pending work for the item, or until the hold
            // has passed.
            queue.enqueue(change, now, notBefore)
            flusher.requestFlush()
            return
        }

        // Only an unreachable server puts the change on the queue; a refusal
        // goes to the flusher.
        when (val outcome = sender.sendOne(change, now)) {
            is SendOutcome.Accepted -> {
                outcome.state.todoItems.forEach { cache.storeTodoItem(it, true) }
                outcome.state.subitems.forEach { cache.storeSubitem(it) }
                outcome.state.removedTodoItems.forEach { cache.removeTodoItem(it) }
                outcome.state.removedSubitems.forEach { cache.removeSubitem(it) }
            }
            SendOutcome.Unreachable -> {
                // No hold here, so the next flush may retry it at once.
                queue.enqueue(change, now)
                flusher.requestFlush()
            }
            is SendOutcome.Refused -> {
                flusher.onRefused(change, outcome.code)
            }
        }
    }
}
