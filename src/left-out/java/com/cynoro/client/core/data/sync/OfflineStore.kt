package com.cynoro.client.core.data.sync

import com.cynoro.client.core.network.dto.SubitemResponseBody
import com.cynoro.client.core.network.dto.TodoItemResponseBody
import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow

/**
 * Local data facade: changes are submitted through [WriteGateway], and server snapshots are
 * written into the cache through [CacheWriter], after which the pending [ChangeQueue] is
 * re-applied over them.
 */
class OfflineStore(
    private val writes: WriteGateway,
    private val queue: ChangeQueue,
    private val cache: CacheWriter,
) {

    /** Submits [change] through the write gateway, optionally held for [holdFor]. */
    suspend fun submit(change: Change, holdFor: Duration? = null) {
        // A null holdFor is passed through unchanged, and this facade never touches the queue
        // directly on submit.
        writes.submit(change, holdFor)
    }

    /**
     * Cancels a queued completion of the task; the result is whether the queue cancelled it.
     */
    suspend fun takeBackCompletion(todoItemId: String): Boolean =
        queue.cancelArchive(todoItemId)

    /**
     * Replaces a list's cached items with the server snapshot, then re-applies the pending queue.
     */
    suspend fun replaceList(listId: String, items: List<TodoItemResponseBody>) {
        // The snapshot must be written first; re-applying before it would let the snapshot
        // overwrite the pending overlay.
        cache.replaceList(listId, items)
        // The server snapshot doesn't know about pending local changes yet — re-apply the queue.
        cache.reapply(queue.all())
    }

    /** [replaceList]' counterpart for one task's subitems. */
    suspend fun replaceSubitems(todoItemId: String, subitems: List<SubitemResponseBody>) {
        // Same order as replaceList: write the snapshot, then overlay the queue on top.
        cache.replaceSubitems(todoItemId, subitems)
        // The server snapshot doesn't know about pending local changes yet — re-apply the current
        // queue's overlay.
        cache.reapply(queue.all())
    }

    /**
     * Writes individually-fetched tasks into the local store. Unlike [replaceList] /
     * [replaceSubitems] this stores each given item on its own, then re-applies the pending
     * queue (see [CacheWriter.reapply]).
     */
    suspend fun storeTodoItems(items: List<TodoItemResponseBody>) {
        // The queue is re-applied once after all items are stored, not per item; an empty list
        // still triggers the reapply.
        items.forEach { cache.storeTodoItem(it) }
        // The server snapshot doesn't know about pending local changes — re-apply the queue,
        // same as replaceList.
        cache.reapply(queue.all())
    }

    /**
     * Subscribes to the queue's set of archived task ids.
     */
    fun observeCompleting(): Flow<Set<String>> = queue.observeArchived()

    /** Subscribes to the queue's set of completions that can still be undone. */
    fun observeUndoableCompletions(): Flow<Set<String>> = queue.observeUndoable()
}
