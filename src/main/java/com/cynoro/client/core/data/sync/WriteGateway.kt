package com.cynoro.client.core.data.sync

import com.cynoro.client.core.network.ServerClock
import kotlin.time.Duration

/**
 * The single write gateway. Every state-changing interaction funnels here:
 *
 * 1. Optimistic local apply first ([CacheWriter.applyLocally]), so reads
 *    reflect the change from the instant the user acts.
 * 2. A change referencing a TODO Item is re-pointed at the TODO Item's
 *    current list (current list wins), or dropped when it is a move that
 *    already targets that list.
 * 3. Every Change carries the changed-at time taken from the [ServerClock].
 * 4. A held change, or one whose TODO Item still has queued Changes, is
 *    enqueued instead of sent, so it replays behind them.
 * 5. Otherwise it is sent immediately: an accepted send writes the returned
 *    state back into the cache; UNREACHABLE enqueues and hands off to the
 *    [QueueFlusher]; REFUSED surfaces through [QueueFlusher.onRefused] and
 *    never enters the queue.
 */
class WriteGateway(
    private val queue: ChangeQueue,
    private val sender: ChangeSender,
    private val cache: CacheWriter,
    private val flusher: QueueFlusher,
    private val clock: ServerClock,
) {

    suspend fun submit(submitted: Change, holdFor: Duration? = null) : Unit {
        // A dropped no-op move returns before touching the cache or queue.
        val change = inItsCurrentList(submitted) ?: return
        val now = clock.now()
        // The local apply runs before any send or enqueue and is kept even when the send is later
        // refused.
        cache.applyLocally(change, now)
        // For example, holdFor of 5 seconds makes notBefore equal now plus 5 seconds.
        val notBefore = holdFor?.let { now.plus(it) }
        if (notBefore != null) {
            queue.enqueue(change, now, notBefore)
            flusher.requestFlush()
            return
        }
        if (queue.hasPendingFor(change.todoItemId)) {
            queue.enqueue(change, now, notBefore)
            flusher.requestFlush()
            return
        }
        when (val result = sender.sendOne(change, now)) {
            is SendOutcome.Accepted -> {
                result.state.todoItems.forEach { cache.storeTodoItem(it, ownWrite = true) }
                result.state.subitems.forEach { cache.storeSubitem(it) }
                result.state.removedTodoItems.forEach { cache.removeTodoItem(it) }
                result.state.removedSubitems.forEach { cache.removeSubitem(it) }
            }
            SendOutcome.Unreachable -> {
                queue.enqueue(change, now)
                flusher.requestFlush()
            }
            is SendOutcome.Refused -> flusher.onRefused(change, result.code)
        }
    }

    /** Changes for a TODO Item that lives in another list are re-pointed at
     *  its current list; moves already targeting the current list are no-ops
     *  and are dropped instead of submitted. */
    private suspend fun inItsCurrentList(change: Change): Change? {
        val current = if (change is Change.CreateTodoItem) null
        else cache.listIdOf(change.todoItemId)
        return when {
            change is Change.MoveTodoItem && change.targetListId == current -> null
            current != null && current != change.listId -> change.withListId(current)
            else -> change
        }
    }
}
