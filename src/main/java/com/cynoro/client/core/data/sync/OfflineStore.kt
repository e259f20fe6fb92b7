package com.cynoro.client.core.data.sync

import com.cynoro.client.core.network.dto.SubitemResponseBody
import com.cynoro.client.core.network.dto.TodoItemResponseBody
import kotlinx.coroutines.flow.Flow
import kotlin.time.Duration

// Front door to the offline-first local store: reads reconcile fetched data into the cache
// (re-applying queued changes on top), writes go through the write gateway, and the
// observe* streams expose pending completion state from the change queue.
class OfflineStore(
  private val writes: WriteGateway,
  private val queue: ChangeQueue,
  private val cache: CacheWriter,
  private val localWrites: LocalWrites,
) {
  // Submits a Change through the write gateway, optionally held open for `holdFor`.
  suspend fun submit(change: Change, holdFor: Duration? = null) = writes.submit(change, holdFor)

  // Cancels the queued archive of a todo item; returns whether the completion was taken back.
  suspend fun takeBackCompletion(todoItemId: String): Boolean = queue.cancelArchive(todoItemId)

  // Reconcile a freshly fetched list into the cache, replacing its rows unless a local write
  // touched them since the mark, and re-applying the queued changes on top.
  // Returns whether the reconcile was applied — false when every attempt was held back by a
  // local write; the caller then falls back to the cache.
  suspend fun refreshList(listId: String, fetch: suspend () -> List<TodoItemResponseBody>): Boolean =
    settle { mark ->
      val fetched = fetch()
      // False means a local write touched the list after the mark, so these fetched rows are
      // dropped rather than written over it.
      cache.replaceListUnlessTouched(listId, fetched, mark) { queue.all() }
    }

  // Reconcile a freshly fetched subitem list into the cache. Same behaviour as refreshList.
  suspend fun refreshSubitems(
    todoItemId: String,
    fetch: suspend () -> List<SubitemResponseBody>,
  ): Boolean = settle { mark ->
    val fetched = fetch()
    cache.replaceSubitemsUnlessTouched(todoItemId, fetched, mark) { queue.all() }
  }

  // Reconcile a snapshot into the cache together with its hash, unless a local write touched
  // the list since `mark`; queued changes are re-applied on top. Returns whether it was applied.
  suspend fun replaceListFromSnapshot(
    listId: String,
    items: List<TodoItemResponseBody>,
    hash: String,
    mark: LocalWrites.Mark,
  ): Boolean =
    cache.replaceListFromSnapshotUnlessTouched(listId, items, hash, mark) { queue.all() }

  // Runs `attempt` with a fresh local-write mark until it succeeds, at most REFRESH_RETRIES times.
  private suspend fun settle(attempt: suspend (LocalWrites.Mark) -> Boolean): Boolean {
    repeat(REFRESH_RETRIES) {
      // Each round calls `fetch` again, so the limit caps network calls as well as retries; steady
      // local writes cannot keep it looping.
      val mark = localWrites.mark()
      if (attempt(mark)) return true
    }
    // Reached only after all three attempts were held back; the cache keeps what the local writes
    // left.
    return false
  }

  // Stores each item in the cache, then re-applies the queued changes over them.
  suspend fun storeTodoItems(items: List<TodoItemResponseBody>) {
    items.forEach { item -> cache.storeTodoItem(item) }
    // Runs after every store, so queued local changes show on top of the fetched server state
    // instead of being overwritten by it.
    cache.reapply(queue.all())
  }

  // The ids with a queued archive, observed from the change queue.
  fun observeCompleting(): Flow<Set<String>> = queue.observeArchived()

  // The ids whose completion can still be taken back, observed from the change queue.
  fun observeUndoableCompletions(): Flow<Set<String>> = queue.observeUndoable()
}

// Attempts to settle a reconcile before giving up.
private const val REFRESH_RETRIES = 3
