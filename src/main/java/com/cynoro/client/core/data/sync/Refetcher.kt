package com.cynoro.client.core.data.sync

import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.dataResult
import com.cynoro.client.core.network.datasource.SubitemNetworkDataSource
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource

/**
 * Keeps the cache honest after a change that could not land.
 *
 * When a change fails its write diverges from what the cache already holds. Rather than guessing
 * the server state from the stale pre-change snapshot, this layer re-reads that one item — or, for
 * reorders, the whole list — and writes the outcome back. After that the cache reflects reality
 * without waiting for the next full refresh.
 *
 * Remote reads are captured as results rather than thrown: a failed refetch of a single item leaves
 * its cached state stale, and a failed list refetch gives up on that list.
 *
 * A full list replace is skipped if an item on the list was touched since the refetch started;
 * [refetchList] then tries again with a fresh snapshot, up to three attempts in total.
 */
class Refetcher(
    private val todoItems: TodoItemNetworkDataSource,
    private val subitems: SubitemNetworkDataSource,
    private val cache: CacheWriter,
    private val queue: ChangeQueue,
    private val writes: LocalWrites,
) {
    suspend fun revert(change: Change) {
        val item = dataResult { todoItems.getTodoItem(change.listId, change.todoItemId) }
        item.onSuccess { cache.storeTodoItem(it) }
        item.onFailure {
            if (it.isGone()) {
                cache.removeTodoItem(change.todoItemId)
            }
        }

        // Item-level changes stop here; a failed sibling fetch leaves cached subitems untouched.
        val subitemId = change.subitemId ?: return
        val refreshed = dataResult { subitems.getSubitems(change.listId, change.todoItemId) }
        refreshed.onSuccess { siblings ->
            siblings.forEach { cache.storeSubitem(it) }
            // A successful sibling list without this subitem means it no longer exists on the
            // server, so its cached copy is dropped.
            if (siblings.none { it.id == subitemId }) {
                cache.removeSubitem(subitemId)
            }
        }
    }

    /**
     * With a subitem id only that subitem is dropped; its parent item stays cached.
     */
    suspend fun forget(change: Change) {
        val subitemId = change.subitemId
        if (subitemId != null) {
            cache.removeSubitem(subitemId)
        } else {
            cache.removeTodoItem(change.todoItemId)
        }
    }

    suspend fun refetchList(listId: String) {
        // Up to three attempts; a failed fetch ends the refetch at once.
        repeat(LocalWrites.ATTEMPTS) {
            // Taken before the fetch, so a local write landing while the request is in flight
            // counts as a touch and blocks the replace.
            val startRevision = writes.mark()
            val items = dataResult { todoItems.getTodoItems(listId) }.getOrNull() ?: return
            // Preserve edits that touched an item since the refetch started: the refetched
            // snapshot predates them, so the replace is skipped and another attempt is made.
            if (cache.replaceListUnlessTouched(listId, items, mark = startRevision) { queue.all() }) return
        }
    }

    /**
     * Only a rejection with one of these codes counts; network failures and other rejections leave
     * the cached item as it was.
     */
    private fun Throwable.isGone(): Boolean =
        this is DataError.Rejected && code in GONE_CODES

    companion object {
        // If the server says the target is gone, undoing the change is pointless — drop it instead.
        val GONE_CODES = setOf("TODO_ITEM_NOT_FOUND", "SUBITEM_NOT_FOUND", "LIST_NOT_FOUND")
    }
}
